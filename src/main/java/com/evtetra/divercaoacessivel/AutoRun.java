/*
 * Unpacks an app's bundled data and hands control to the Run activity from basiccore. onCreate
 * compares the installed version code with the one saved in version.dat. It makes sure a
 * DivercaoAcessivel folder exists under the app's files directory, and copies the raw data
 * resource there as data.zip when that folder is new or the version rose. It then reads the raw
 * program resource line by line and passes the lines, folder names and flags to Run in one Bundle.
 * Storage failures show a dialog that closes the activity.
 */
package com.evtetra.divercaoacessivel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.mintoris.basiccore.Run;
import com.mintoris.basiccore.TextFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class AutoRun extends Activity
{
	/**
	 * Static so the static copyDataFile can reach it; onCreate assigns it before any helper that
	 * reads it runs.
	 */
	private static Resources resources;
	private boolean versionUpdated = false;
	
	/**
	 * While null, no subfolder is created, data.zip goes straight into the base folder and no
	 * data_dir_name key is sent.
	 */
	private static final String dataDirName = null;
	
	/**
	 * Any lookup failure yields 0, the same value a missing version file gives.
	 */
	private int getAppVersionCode()
	{
		int result = 0;
		try
		{
			result = getPackageManager().getPackageInfo("com.evtetra.divercaoacessivel", 0).versionCode;
		}
		catch (Exception e)
		{}
		
		return result;
	}
	
	private static boolean directoryExists(String directoryPath)
	{
		try
		{
			File f = new File(directoryPath);
			
			if (f.isDirectory())
				return true;
		}
		catch (Exception e)
		{}
		
		return false;
	}
	
	private String getVersionFilePath()
	{
		return(getFilesDir().getAbsolutePath() + "/version.dat");
	}
	
	/**
	 * mkdir creates only the last path element, so the parent must already exist. On failure the
	 * error dialog is shown here, which is why callers only set ok to false.
	 */
	private boolean createDirectory(String directoryPath)
	{
		try
		{
			File f = new File(directoryPath);
			
			if (f.isDirectory())
				return true;
			
			if (f.mkdir())
				return true;
		}
		catch (Exception e)
		{}
		
		showStorageError();
		
		return false;
	}
	
	/**
	 * The first line of version.dat is parsed as the saved code, and any parse failure gives 0, so
	 * the data counts as out of date. Example: the file holds "3" and the app code is 4, so 3 < 4
	 * and the data is copied again; with "4" and 4 the copy runs only if the folder was missing.
	 */
	private int readSavedVersion()
	{
		String path = getVersionFilePath();
		
		if (!TextFile.exists(path))
			return 0;
		
		TextFile versionFile;
	    String line;
	    
	    versionFile = new TextFile();
	    versionFile.open(path, "r");
	    
	    line = versionFile.readLine();
	    versionFile.close();
	    
	    try
	    {
	    	return Integer.parseInt(line);
	    }
		catch (Exception e)
		{}
	    
	    return 0;
	}
	
	private static boolean copyDataFile(String newFilePath)
	{
		File dest = new File(newFilePath); 
		
		// Both streams are closed by try-with-resources, whether the copy succeeds or throws.
		try (InputStream in = resources.openRawResource(R.raw.data);
			FileOutputStream out = new FileOutputStream(dest))
		{
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
			
			out.flush();
			// Forces the bytes to storage before reporting success, so data.zip is complete once
			// true is returned.
			out.getFD().sync();
			
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Returns null for an empty resource or any read error, and onCreate then starts nothing.
	 */
	private String[] readProgramLines()
	{
		List<String> lines = new ArrayList<String>();

		try (InputStream rawExefile = getBaseContext().getResources().openRawResource(R.raw.program))
		{
			BufferedReader rd = new BufferedReader(new InputStreamReader(rawExefile), 8192);

			String line = null;
			while ((line = rd.readLine()) != null)
			{
				lines.add(line);
			}

			if (lines.isEmpty())
				return null;
		}
		catch (Exception e)
		{
			return null;
		}

		return lines.toArray(new String[lines.size()]);
	}
	
	private void showStorageError()
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setCancelable(false);
        
        builder.setTitle(resources.getString(R.string.storage_problem));
        builder.setMessage(resources.getString(R.string.error_create_directory));
        
        builder.setPositiveButton(resources.getString(R.string.ok),
            new DialogInterface.OnClickListener()
            {
                public final void onClick(DialogInterface dialog, int id)
                {
                    // Finishing here ends the app, since onCreate does not launch Run once ok is
                    // false.
                    dialog.dismiss();
                    finish();
                }
            }
        );
        
        AlertDialog alert = builder.create();
        alert.show();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		resources = getResources();
		
		int appVersion = getAppVersionCode();
		
		// A missing or unparsable version file reads as 0, so a first install always counts as
		// updated. The new code is stored before the data copy runs and removed if the copy fails.
		if (readSavedVersion() < appVersion)
		{
			TextFile versionFile = new TextFile();
			versionFile.open(getVersionFilePath(), "w");
			
			versionFile.write(Integer.toString(appVersion));
			versionFile.close();
			
			versionUpdated = true;
		}
		else
			versionUpdated = false;
		
    	Intent intent = null;
    	Bundle bundle = new Bundle();
    	
    	String baseDirPath = getFilesDir().getAbsolutePath() + "/DivercaoAcessivel";
    	
    	// Checked before createDirectory, because afterwards the folder always exists and a fresh
    	// install could no longer be told apart.
    	boolean innerDirExists = directoryExists(baseDirPath);
    	boolean ok = true;
    	
    	if (!createDirectory(baseDirPath))
    		ok = false;
    	else
    	{
    		bundle.putString("base_dir_name", "DivercaoAcessivel");

    		if (dataDirName != null)
    		{
    			baseDirPath += "/" + dataDirName;
    			
	    		if (!createDirectory(baseDirPath))
	    			ok = false;
	    		else
	    			bundle.putString("data_dir_name", dataDirName);
    		}
			
    		if (ok)
    		{
				// Extract the bundled data on first run or after an app update
				if (!innerDirExists || versionUpdated)
				{
				    // With dataDirName null the target is the files directory plus
				    // /DivercaoAcessivel/data.zip. Because version.dat is gone after a failure,
				    // the next launch reads 0 and retries the copy.
				    if (!copyDataFile(baseDirPath + "/data.zip"))
				    {
				    	ok = false;
				    	new File(getVersionFilePath()).delete();
				    	showStorageError();
				    }
				    else
				    	bundle.putString("data_zip_name", "data.zip");
				}
    		}
    	}
    	
		String[] programLines;
		
    	if (ok && (programLines = readProgramLines()) != null)
    	{
    		bundle.putStringArray("icode", programLines);
    		
    		bundle.putBoolean("confirm_exit", false);
    		bundle.putBoolean("use_internal_storage", true);
    		
    		Run.initialize();
    		
    		intent = new Intent(this, Run.class);
    		intent.putExtra("com.mintoris.basic.EXECUTABLE", bundle);
    		
    		startActivity(intent);

    		// Removes this activity from the back stack, so Back from Run does not return to it.
    		finish();
    	}
	}
}
