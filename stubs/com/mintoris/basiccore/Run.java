/*
 * Stand-in for the BASIC runtime engine's Run activity, which is not rebuilt here: AutoRun can
 * initialize and start it, and it runs no program.
 */
package com.mintoris.basiccore;

import android.app.Activity;

public class Run extends Activity
{
	public static void initialize()
	{}
}
