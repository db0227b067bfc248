/*
 * Exercises the Bluetooth link under Robolectric. The activity is launched and BlueToothInit is
 * invoked by reflection, then the tests check whether it asks to turn Bluetooth on, lists bonded
 * or discovered devices in a picker, retries a failed connection and finally exchanges frames with
 * the peer through the shadow socket's streams. Engine calls come back as log lines through
 * engine(), and waitFor covers work the link does on another thread.
 */
package jp.co.ixbebex.gxLib;

import static java.util.Arrays.asList;
import static jp.co.ixbebex.gxLib.gxLibActivityTest.engine;
import static jp.co.ixbebex.gxLib.gxLibActivityTest.launch;
import static jp.co.ixbebex.gxLib.gxLibActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Robolectric's Bluetooth shadows stand in for the radio and the peer. */
@RunWith(RobolectricTestRunner.class)
public class gxBlueToothTest
{
	/** BLUETOOTH_ENABLE keeps onCreate from calling it. */
	static void blueToothInit(gxLibActivity activity)
	{
		// Called by name through reflection, so renaming BlueToothInit breaks this helper only
		// when a test runs.
		ReflectionHelpers.callInstanceMethod(activity, "BlueToothInit");
	}

	static BluetoothDevice device(String address, String name)
	{
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		// The name goes on the shadow because the picker lists devices by name; a device made
		// without this helper has none.
		shadowOf(device).setName(name);
		return device;
	}

	@Test
	public void linkStartsOnceBluetoothIsTurnedOnAndCarriesFramesBothWays() throws Exception
	{
		gxLibActivity activity = launch().get();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice pad = device("00:11:22:33:44:55", "Pad");
		shadowOf(adapter).setBondedDevices(new HashSet<>(asList(pad)));

		blueToothInit(activity);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		// Turning the shadow adapter on before delivering RESULT_OK makes the result look like an
		// accepted enable request.
		shadowOf(adapter).setEnabled(true);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);

		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[]{ "Pad" }, shadowOf(picker).getItems());
		// Opening and closing a socket first makes the link's own connect attempt fail, so picking
		// the pad brings up another dialog instead of a live link.
		pad.createRfcommSocketToServiceRecord(gxBlueTooth.BLUETOOTH_UUID).close();	// the pad is out of reach
		shadowOf(picker).clickOnItem(0);
		// Runs the main looper until some dialog other than the picker is the latest, since the
		// failed attempt finishes outside the test thread.
		waitFor(() -> { ShadowLooper.idleMainLooper(); return ShadowAlertDialog.getLatestAlertDialog() != picker; });
		ShadowBluetoothDevice.reset();	// the next socket reaches it
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		BluetoothSocket socket = pad.createRfcommSocketToServiceRecord(gxBlueTooth.BLUETOOTH_UUID);
		OutputStream peerOut = shadowOf(socket).getInputStreamFeeder();
		InputStream peerIn = shadowOf(socket).getOutputStreamSink();
		InputStream linkIn = socket.getInputStream();
		// The first bytes start with GY instead of GX and the second end with BX instead of BT.
		// Each is written alone and drained by the link before the next, and neither appears in
		// the engine log checked at the end.
		byte[][] notFrames = { { 'G', 'Y', 3, 'a', 'b', 'c', 'B', 'T' }, { 'G', 'X', 3, 'a', 'b', 'c', 'B', 'X' } };
		for( byte[] notFrame : notFrames )
		{
			peerOut.write(notFrame);
			waitFor(() -> { try { return linkIn.available() == 0; } catch( Exception e ) { return false; } });
		}
		// A valid frame: GX, a count of 3, the three payload bytes and BT.
		peerOut.write(new byte[]{ 'G', 'X', 3, 'a', 'b', 'c', 'B', 'T' });

		waitFor(() -> { try { return peerIn.available() >= 12; } catch( Exception e ) { return false; } });
		byte[] frame = new byte[12];
		assertEquals(12, peerIn.read(frame));
		// The reply holds GX, 4 and a zero byte, the payload followed by a zero, BT and two zero
		// bytes; the 4 matches the four bytes 97 98 99 0 the engine received.
		assertArrayEquals(new byte[]{ 'G', 'X', 4, 0, 'a', 'b', 'c', 0, 'B', 'T', 0, 0 }, frame);

		peerOut.write(new byte[]{ 'G', 'X', 2, 'd', 'e', 'B', 'T' });
		waitFor(() -> { try { return peerIn.available() >= 11; } catch( Exception e ) { return false; } });
		frame = new byte[11];
		assertEquals(11, peerIn.read(frame));
		// Same shape for two payload bytes: 3 and 0, then d, e and a zero, then BT, 0 and 0.
		assertArrayEquals(new byte[]{ 'G', 'X', 3, 0, 'd', 'e', 0, 'B', 'T', 0, 0 }, frame);
		// Each frame reaches the engine as SetBTData with its payload plus a trailing zero, and is
		// followed by GetBTData of the same size.
		assertEquals(asList("SetBTData 4 97 98 99 0", "GetBTData 4", "SetBTData 3 100 101 0", "GetBTData 3"), engine());
	}

	@Test
	public void initDoesNothingWithoutAnAdapterAndShowsBondedDevicesWhenOn()
	{
		gxLibActivity activity = launch().get();
		// With Bluetooth unsupported, init neither requests enabling nor shows a picker.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		blueToothInit(activity);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Already on with a bonded device, the picker opens at once and discovery is never
		// started.
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(new HashSet<>(asList(device("00:11:22:33:44:55", "Pad"))));
		blueToothInit(activity);
		assertArrayEquals(new CharSequence[]{ "Pad" }, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		assertFalse(adapter.isDiscovering());
	}

	@Test
	public void discoveryListsOnlyNamedDevicesWhenNoneIsBonded()
	{
		gxLibActivity activity = launch().get();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Collections.emptySet());

		blueToothInit(activity);
		// With nothing bonded, init starts discovery and the picker waits until discovery
		// finishes.
		assertTrue(adapter.isDiscovering());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The second device has no name set, so the picker shows only the first.
		for( BluetoothDevice found : asList(device("00:11:22:33:44:66", "Stick"), adapter.getRemoteDevice("00:11:22:33:44:77")) )
		{
			activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		}
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		ShadowLooper.idleMainLooper();

		assertArrayEquals(new CharSequence[]{ "Stick" }, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		assertFalse(adapter.isDiscovering());
	}

	@Test
	public void retryConnectRecordsOkAndCancel()
	{
		gxBlueTooth blueTooth = new gxBlueTooth();
		blueTooth.SetHandle(launch().get());

		blueTooth.RetryConnect();
		// The positive button stores 1 and the negative button -1 in m_RetryConnect, once the main
		// looper has run the click.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, blueTooth.m_RetryConnect);

		blueTooth.RetryConnect();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(-1, blueTooth.m_RetryConnect);
	}
}
