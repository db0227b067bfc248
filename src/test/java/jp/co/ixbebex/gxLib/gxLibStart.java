/*
 * Runs a short session and asserts nothing: after launch it starts the engine with a 1280 by 720
 * surface and draws three frames. It then pauses, resumes, gives a new surface and draws one more
 * frame before shutting down, and prints the engine calls at the end.
 */
package jp.co.ixbebex.gxLib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches the app under Robolectric as the launcher does, plays the GL thread's part
 * and prints what reached the engine stand-in. Run it with -Dtest=gxLibStart.
 */
@RunWith(RobolectricTestRunner.class)
public class gxLibStart
{
	@Test
	public void start() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The activity class comes from the launcher intent, so this runs whatever the manifest
		// marks as main.
		Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> app = Robolectric.buildActivity(main, launcher).setup();

		gxLibView view = gxLibActivity.GetInstance().mView;
		view.onSurfaceChanged(null, 1280, 720);
		for( int frame = 0; frame < 3; frame++ )
		{
			view.onDrawFrame(null);
		}
		app.pause().resume();
		// A new surface after the resume takes the Resume path, since the view is already
		// initialised.
		view.onSurfaceChanged(null, 1280, 720);
		view.onDrawFrame(null);
		app.pause().stop().destroy();

		for( ShadowLog.LogItem line : ShadowLog.getLogsForTag("gxLib") )
		{
			System.out.println("gxLib: " + line.msg);
		}
	}
}
