/*
 * Stand-in for the BASIC runtime's TextFile: a small working replacement with only the members
 * that AutoRun calls, reading and writing real text files.
 */
package com.mintoris.basiccore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class TextFile
{
	private BufferedReader reader;
	private FileWriter writer;
	
	public static boolean exists(String path)
	{
		return new File(path).exists();
	}
	
	/**
	 * Opens path for reading with mode "r", else for writing, replacing what it held.
	 */
	public void open(String path, String mode)
	{
		try
		{
			if (mode.equals("r"))
				reader = new BufferedReader(new FileReader(path));
			else
				writer = new FileWriter(path);
		}
		catch (Exception e)
		{}
	}
	
	/**
	 * Returns null at the end of the file or when it can't be read.
	 */
	public String readLine()
	{
		try
		{
			return reader.readLine();
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public void write(String text)
	{
		try
		{
			writer.write(text);
		}
		catch (Exception e)
		{}
	}
	
	public void close()
	{
		try
		{
			if (reader != null)
				reader.close();
			if (writer != null)
				writer.close();
		}
		catch (Exception e)
		{}
	}
}
