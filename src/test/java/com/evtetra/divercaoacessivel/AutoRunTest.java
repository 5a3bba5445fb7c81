/*
 * Robolectric tests that start AutoRun and check what it leaves in the app's files directory and
 * what it hands to Run. The file helpers read and write there, so a test can plant a saved
 * version, stale data or a blocking file before launching. launch() then builds the activity and
 * returns the bundle from the intent it started.
 */
package com.evtetra.divercaoacessivel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.mintoris.basiccore.Run;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AutoRunTest
{
	private static File file(String name)
	{
		// Names are resolved against the app files directory, so "DivercaoAcessivel/data.zip" is
		// the data file inside the base directory AutoRun uses.
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
	}
	
	private static byte[] bytes(String name) throws Exception
	{
		return Files.readAllBytes(file(name).toPath());
	}
	
	private static String text(String name) throws Exception
	{
		return new String(bytes(name));
	}
	
	private static void write(String name, String text) throws Exception
	{
		Files.write(file(name).toPath(), text.getBytes());
	}
	
	private static byte[] raw(int id) throws Exception
	{
		// Raw resources hold the expected content: data.zip must match R.raw.data byte for byte,
		// and icode comes from R.raw.program.
		return RuntimeEnvironment.getApplication().getResources().openRawResource(id).readAllBytes();
	}
	
	/**
	 * Launches AutoRun as the launcher does and returns the bundle that it hands to Run.
	 */
	private static Bundle launch()
	{
		// setup() runs create, start and resume, so AutoRun's launch work is finished before the
		// started intent is read.
		AutoRun autoRun = Robolectric.buildActivity(AutoRun.class).setup().get();
		Intent run = shadowOf(autoRun).getNextStartedActivity();
		
		assertEquals(Run.class.getName(), run.getComponent().getClassName());
		assertTrue(autoRun.isFinishing());
		return run.getBundleExtra("com.mintoris.basic.EXECUTABLE");
	}
	
	@Test
	public void firstLaunchStoresVersionCopiesDataAndStartsRun() throws Exception
	{
		Bundle executable = launch();
		
		assertEquals("1", text("version.dat"));
		assertArrayEquals(raw(R.raw.data), bytes("DivercaoAcessivel/data.zip"));
		// Each newline-separated line of the program resource must arrive as one element of the
		// icode array.
		assertArrayEquals(new String(raw(R.raw.program)).split("\n"), executable.getStringArray("icode"));
		assertEquals("DivercaoAcessivel", executable.getString("base_dir_name"));
		assertEquals("data.zip", executable.getString("data_zip_name"));
		// The default of true makes a missing key fail this check instead of passing as false.
		assertFalse(executable.getBoolean("confirm_exit", true));
		assertTrue(executable.getBoolean("use_internal_storage"));
	}
	
	@Test
	public void storageProblemShowsDialogAndOkClosesAutoRun() throws Exception
	{
		// A plain file already sits at the base directory's path, so the directory can't be
		// created and the storage-problem path is taken.
		assertTrue(file("DivercaoAcessivel").createNewFile());
		
		AutoRun autoRun = Robolectric.buildActivity(AutoRun.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		
		assertEquals(autoRun.getString(R.string.storage_problem), shadowOf(dialog).getTitle());
		assertEquals(autoRun.getString(R.string.error_create_directory), shadowOf(dialog).getMessage());
		assertFalse(shadowOf(dialog).isCancelable());
		assertNull(shadowOf(autoRun).getNextStartedActivity());
		
		assertEquals(autoRun.getString(R.string.ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the click's dismissal and finish run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		
		assertFalse(dialog.isShowing());
		assertTrue(autoRun.isFinishing());
	}
	
	@Test
	public void laterLaunchWithSameVersionLeavesDataAndVersion() throws Exception
	{
		launch();
		write("DivercaoAcessivel/data.zip", "earlier data");
		
		// With the saved version unchanged, the bundle carries no data_zip_name and the data file
		// written between launches survives.
		assertFalse(launch().containsKey("data_zip_name"));
		assertEquals("earlier data", text("DivercaoAcessivel/data.zip"));
		assertEquals("1", text("version.dat"));
	}
	
	@Test
	public void launchAfterUpdateRewritesVersionAndReplacesData() throws Exception
	{
		// No earlier launch created the base directory, so it is made here before data.zip can be
		// written into it.
		assertTrue(file("DivercaoAcessivel").mkdir());
		
		// A lower saved version, then one that can't be read
		for (String saved : new String[] {"0", "unreadable"})
		{
			write("version.dat", saved);
			write("DivercaoAcessivel/data.zip", "earlier data");
			
			assertEquals("data.zip", launch().getString("data_zip_name"));
			assertEquals("1", text("version.dat"));
			assertArrayEquals(raw(R.raw.data), bytes("DivercaoAcessivel/data.zip"));
		}
	}
}
