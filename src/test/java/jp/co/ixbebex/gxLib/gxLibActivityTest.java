/*
 * Drives gxLibActivity and its GL view through Robolectric and checks what reaches the native
 * engine, read back in order from log lines under the gxLib tag. launch, engine and waitFor are
 * shared with gxBlueToothTest. The tests play the GL thread by calling onSurfaceChanged and
 * onDrawFrame directly, and feed touches, keys, joystick motion and sensor events through the
 * activity. Sensors are off at launch, so only the sensor test builds a gxSensorManager by hand.
 */
package jp.co.ixbebex.gxLib;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.io.FileInputStream;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class gxLibActivityTest
{
	/** Launches the app as the launcher does, through the manifest's MAIN/LAUNCHER activity. */
	static ActivityController<gxLibActivity> launch()
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Fails early if the manifest's launcher entry names a class other than gxLibActivity.
		assertEquals(gxLibActivity.class.getName(), intent.getComponent().getClassName());
		// setup runs create, start and resume, so every test begins with a resumed activity.
		return Robolectric.buildActivity(gxLibActivity.class, intent).setup();
	}

	/** What reached the engine stand-in, in order. */
	static List<String> engine()
	{
		// Only the messages are kept, so assertions compare plain strings in call order.
		return ShadowLog.getLogsForTag("gxLib").stream().map(item -> item.msg).collect(Collectors.toList());
	}

	/** Waits up to ten seconds for another thread's work. */
	static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		// The condition is checked before each sleep, so one that already holds returns at once.
		while( !done.getAsBoolean() )
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	@Test
	public void launchOpensTheGlViewFullScreenAndWritesTheVersion() throws Exception
	{
		gxLibActivity activity = launch().get();

		assertEquals("gxLib", activity.getTitle().toString());
		assertSame(activity.mView, shadowOf(activity).getContentView());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		try( FileInputStream in = new FileInputStream(activity.getFileStreamPath("app_version.dat")) )
		{
			// The version file sits in the app's private files and must hold exactly 1.0.0 with no
			// line ending.
			assertEquals("1.0.0", new String(in.readAllBytes()));
		}
	}

	@Test
	public void framesStartTheEngineSendTheOptionsOnceAndResumeOnALaterSurface()
	{
		// Set before launch, so the options sent on the first frame come from a landscape
		// configuration.
		RuntimeEnvironment.setQualifiers("+land");
		gxLibView view = launch().get().mView;

		view.onSurfaceChanged(null, 800, 480);
		view.onDrawFrame(null);
		view.onDrawFrame(null);
		// A second surface change, as after a resume, must resume the engine rather than start it
		// again.
		view.onSurfaceChanged(null, 800, 480);

		// The options line comes once, between init and the first step, though two frames are
		// drawn; no UpdateSensor line appears because no sensor manager is set.
		assertEquals(asList("init 800 480", "UpdateScreenOption 1 0 1 0 0 0 0 0", "step", "step", "Resume 800 480"), engine());
	}

	@Test
	public void pauseSavesAndDestroyFinishes()
	{
		ActivityController<gxLibActivity> controller = launch();

		controller.pause();
		assertEquals(asList("save"), engine());
		// The first pause saved; resuming adds nothing, the second pause saves again and destroy
		// ends with finish.
		controller.resume().pause().stop().destroy();
		assertEquals(asList("save", "save", "finish"), engine());
	}

	@Test
	public void touchSendsPressedOnDownAndMoveAndReleasedOnUpAndCancel()
	{
		gxLibActivity activity = launch().get();

		for( int action : new int[]{ MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP,
				MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_OUTSIDE } )
		{
			activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 12, 34.5f, 0));
		}

		// Down and move send 1, up and cancel send 0, and ACTION_OUTSIDE sends nothing, so five
		// events give four lines.
		assertEquals(asList("EventTouchOn 12.0 34.5 1", "EventTouchOn 12.0 34.5 1",
				"EventTouchOn 12.0 34.5 0", "EventTouchOn 12.0 34.5 0"), engine());
	}

	@Test
	public void keysReachTheEngineVolumeStepsByATenthAndBackOpensTheOptions()
	{
		gxLibActivity activity = launch().get();
		AudioManager audio = activity.getSystemService(AudioManager.class);
		shadowOf(audio).setStreamMaxVolume(30);

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		// The key code passes through unchanged (KEYCODE_A is 29), with 1 for down and 0 for up.
		assertEquals(asList("EventInputKeyOn 29 1", "EventInputKeyOn 29 0"), engine());

		// With a maximum of 30 a step is 3: 10 goes to 13 and 13 back to 10, while 29 stops at 30
		// and 2 stops at 0.
		int[][] presses = {	// key, volume before, volume after
			{ KeyEvent.KEYCODE_VOLUME_UP, 10, 13 }, { KeyEvent.KEYCODE_VOLUME_UP, 29, 30 },
			{ KeyEvent.KEYCODE_VOLUME_DOWN, 13, 10 }, { KeyEvent.KEYCODE_VOLUME_DOWN, 2, 0 } };
		for( int[] press : presses )
		{
			shadowOf(audio).setStreamVolume(press[1]);
			activity.onKeyDown(press[0], new KeyEvent(KeyEvent.ACTION_DOWN, press[0]));
			assertEquals(press[2], audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		}

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(options.isShowing());
		// Back opens an options dialog with a single item and leaves the activity running.
		assertEquals(1, shadowOf(options).getItems().length);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void gamepadSendsItsEightAxesInOrder()
	{
		gxLibActivity activity = launch().get();
		int[] axes = { MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
				MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER };
		MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		for( int ii = 0; ii < axes.length; ii++ )
		{
			// Axis ii gets (ii + 1) / 8, so the expected line runs from 0.125 to 1.0 in the order
			// listed.
			coords.setAxisValue(axes[ii], (ii + 1) / 8f);
		}

		// One pointer carrying all eight axis values, sent with the joystick source.
		activity.dispatchGenericMotionEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 1,
				new MotionEvent.PointerProperties[]{ pointer }, new MotionEvent.PointerCoords[]{ coords },
				0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0));

		assertEquals(asList("EventInputAnalogStickOn 0.125 0.25 0.375 0.5 0.625 0.75 0.875 1.0"), engine());
	}

	@Test
	public void engineCallsIntoJavaVibrateAndAnswer()
	{
		gxLibActivity activity = launch().get();

		// The engine's static entry points find the activity on their own, and the vibration lasts
		// 83 ms.
		gxLibActivity.ReqVibration();

		assertEquals(83, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
		assertEquals("jp.co.ixbebex.gxLib", gxLibActivity.GetPackageName());
		assertSame(activity.getAssets(), gxLibActivity.GetAssetManager());
	}

	@Test
	public void sensorReadingsReachTheEngineEachFrameAndStopWhilePaused()
	{
		ActivityController<gxLibActivity> controller = launch();
		gxLibActivity activity = controller.get();
		SensorManager sensors = activity.getSystemService(SensorManager.class);
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		// The sensors are added before gxSensorManager is built, because events sent right
		// afterwards reach it with no resume in between.
		shadowOf(sensors).addSensor(accel);
		shadowOf(sensors).addSensor(gyro);
		activity.m_SensorManager = new gxSensorManager( activity );	// as onCreate does with SENSOR_ENABLE on

		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accel).setValues(new float[]{ 1, 2, 3 }).setTimestamp(1L).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(gyro).setValues(new float[]{ 4, 5, 6 }).setTimestamp(1L).build());
		activity.mView.onDrawFrame(null);

		// Index 1 comes after the options line the first frame sends. The twelve values run
		// magnetic, accelerometer, gyroscope, orientation, and the two sensors that never fired
		// stay at zero.
		assertEquals("UpdateSensor 0.0 0.0 0.0 1.0 2.0 3.0 4.0 5.0 6.0 0.0 0.0 0.0", engine().get(1));

		controller.pause();
		// Pause unregisters the listener and resume registers it again, checked here for the
		// gyroscope.
		assertFalse(shadowOf(sensors).hasListener(activity.m_SensorManager));
		controller.resume();
		assertTrue(shadowOf(sensors).hasListener(activity.m_SensorManager, gyro));
	}
}
