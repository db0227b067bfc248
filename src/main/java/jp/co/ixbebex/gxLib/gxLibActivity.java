/*
 * Hosts the native engine: it makes a gxLibView the whole screen, fixes landscape, hides the
 * system bars and forwards touch, key and controller-axis events to gxBridge. The most recently
 * created instance is kept in s_pInstance, so static helpers and gxBlueTooth can reach assets, the
 * package name, the vibrator and the Bluetooth data exchange. Screen options wait in static fields
 * and are sent to native code by UpdateSequence whenever m_bOptionUpdate is set. Sensors and
 * Bluetooth are set up only when SENSOR_ENABLE and BLUETOOTH_ENABLE are true; both are false here,
 * so onCreate sets up neither.
 */
package jp.co.ixbebex.gxLib;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.OutputStream;

public class gxLibActivity extends Activity
{
	static final boolean		SENSOR_ENABLE = false;
	static final boolean		BLUETOOTH_ENABLE = false;

    /**
     * Set in onCreate and never cleared, so GetInstance returns null before the first onCreate,
     * and the static helpers then throw NullPointerException.
     */
    static gxLibActivity s_pInstance = null;

    gxLibView 					mView;
    static AssetManager 		am;

    gxSensorManager 			m_SensorManager;

    /**
     * Option fields read by UpdateSequence. OptionPause, OptionStep and OptionDebug are one-shot
     * requests that are reset to 0 after each send, while Option3DView and OptionWaitVSync
     * persist.
     */
    static int		  			OptionScreenLock = 2;
    static int		  			Option3DView = 0;
    static int		  			OptionWaitVSync = 1;
    static int					OptionPause = 0;
    static int					OptionStep = 0;
    static int					OptionDebug = 0;
    
    /**
     * When true, the next UpdateSequence call sends the options; onCreate sets it, so the first
     * call after creation always sends them.
     */
    static boolean				m_bOptionUpdate = false;
	static gxLibActivity GetInstance()
    {
		return s_pInstance;
    }
    
    gxBlueTooth m_BTManager = null;
    /**
     * m_RecvData is one fixed 256-byte buffer reused for every incoming packet; m_SendData holds a
     * new copy of the last outgoing packet, or null.
     */
    public byte[] m_SendData = new byte[256];
    public byte[] m_RecvData = new byte[256];
 	final int REQUEST_ENABLE_BLUETOOTH = 0;
    private gxBlueTooth 			m_pBlueTooth;
	BroadcastReceiver 				mReceiver;

    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        s_pInstance = this;
        
        mView = new gxLibView(getApplication());

        setContentView(mView);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // Allows either landscape direction, following the user's rotation setting.
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE );
        // Immersive sticky mode exists from KitKat on; older versions fall back to the fullscreen
        // window flag, which hides only the status bar.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
        {
	        getWindow().getDecorView().setSystemUiVisibility(
	                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	                | View.SYSTEM_UI_FLAG_FULLSCREEN
	                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
	                );
        }
        else
        {
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        
        am = this.getAssets();
        mView.SetAssetManager( am );
    	{
    		OutputStream out = null;
    		try
    		{
    		    // Writes a fixed version string to app_version.dat in the app's files directory.
    		    // Any failure is printed, the stream is closed and startup continues.
    		    out = getApplicationContext().openFileOutput("app_version.dat", Context.MODE_WORLD_READABLE);
    		    String version;
        		version = "1.0.0";
    			out.write(version.getBytes(), 0, version.getBytes().length);
    			out.close();
	        } catch (Exception e) {
	            System.out.println("exception");
	            if( out != null ){try{out.close();}catch(Exception e2){}}	            
	        }
    	}
        m_bOptionUpdate = true;

        if( SENSOR_ENABLE )
        {
        	m_SensorManager = new gxSensorManager( this );
        }
        if( BLUETOOTH_ENABLE )
        {
        	BlueToothInit();
        }
    }
    
    public void UpdateSequence()
    {
    	if( m_bOptionUpdate )
    	{
    		m_bOptionUpdate = false;

    		// Builds an 8-slot array: slot 0 is 1 in landscape and 0 in portrait or any other
    		// orientation, slots 1 to 5 copy the option fields, and slots 6 and 7 stay 0. In
    		// landscape with the default values it sends 1,0,1,0,0,0,0,0.
    		Configuration config = getResources().getConfiguration();
            int Option[] = new int[8];
            for( int ii = 0;ii < Option.length;ii++ )
            {
            	Option[ii] = 0;
            }

            if(config.orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
    	    	 Option[0] = 1;
    	    }
            else if(config.orientation == Configuration.ORIENTATION_PORTRAIT)
            {
            	Option[0] = 0;
    	    }
    		Option[1] = Option3DView;
	    	Option[2] = OptionWaitVSync;
	    	Option[3] = OptionPause;
	    	Option[4] = OptionStep;
	    	Option[5] = OptionDebug;
 	    	
	    	gxBridge.UpdateScreenOption(Option);

	    	OptionPause = 0;
	    	OptionStep = 0;
	    	OptionDebug = 0;
    	}    	
    }
    public void SetGXBTData(byte[] data)
    {
    	// Copies the payload into the shared 256-byte buffer and passes its real length, so bytes
    	// past data.length hold leftovers from earlier packets; a payload over 256 bytes throws
    	// ArrayIndexOutOfBoundsException. It is called from the Bluetooth receive thread.
    	for( int ii = 0;ii < data.length;ii++)
    	{
    		m_RecvData[ii] = data[ii];
    	}
    	gxBridge.SetBTData(m_RecvData,data.length);
    }
    public byte[] GetGXBTData()
    {
    	byte[] retval = null;
    	// Returns a copy of what gxBridge.GetBTData gives, or null when that is null; m_SendData
    	// is replaced on each call, so each caller gets its own array.
    	byte[] data = gxBridge.GetBTData();
    	if(data == null)
    	{
    		m_SendData = null;
    	}
    	else
    	{
    		m_SendData = new byte[data.length];
	    	for( int ii = 0 ; ii < data.length; ii++)
	    	{
	    		m_SendData[ii] = data[ii];
	    	}
	    	retval = m_SendData;
    	}
    	return retval;
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        mView.onPause();
        // Native state is saved on every pause, before the sensors stop.
        gxBridge.save();
        // m_SensorManager stays null unless SENSOR_ENABLE is true, in which case this step is
        // skipped.
        if( m_SensorManager != null )
        {
        	m_SensorManager.m_Manager.unregisterListener( m_SensorManager );
        }
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        mView.onResume();
        if( m_SensorManager != null )
        {
        	m_SensorManager.restoreSensors();
        }
    }
    @Override
    protected void onStop()
    {
    	super.onStop();
    }
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	gxBridge.finish();
  	}

 
  	@Override
    public boolean onTouchEvent(MotionEvent event)
     {
		// Only the first pointer's coordinates are read, so a second finger is never reported
		// separately.
		float pointX = event.getX();
		float pointY = event.getY();

		Log.d("TouchEvent","X:"+pointX+",Y:"+pointY);
        // Down and move report a press, up and cancel report a release, and other actions, such as
        // a second pointer touching, are ignored; the event is always consumed.
        switch(event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
            	gxBridge.EventTouchOn(pointX,pointY,true);
                break;
            case MotionEvent.ACTION_UP:
            	gxBridge.EventTouchOn(pointX,pointY,false);
                break;
            case MotionEvent.ACTION_MOVE:
            	gxBridge.EventTouchOn(pointX,pointY,true);
                break;
            case MotionEvent.ACTION_CANCEL:
            	gxBridge.EventTouchOn(pointX,pointY,false);
                break;
            default:
                break;
        }
        return true;
    }
    
    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event)
    {
    	Log.v("KeyDown","KeyCode="+keyCode);
    	// Every key reaches native code first, volume and Back included.
    	gxBridge.EventInputKeyOn(keyCode,true);
    	if( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN )
    	{   
    		AudioManager audioManager = (AudioManager)  getSystemService( AUDIO_SERVICE );
    		int maxVolume = audioManager.getStreamMaxVolume(
    				AudioManager.STREAM_MUSIC);
    		int volume = audioManager.getStreamVolume(
    				AudioManager.STREAM_MUSIC );
    		   
    		   // Steps by a tenth of the maximum, rounded down, and by at least 1. With a maximum
    		   // of 15 each press moves 1.
    		   volume = volume - Math.max( 1, maxVolume/10 );
    		   if( volume <= 0 )
    		   {
    			   volume = 0;
    		   }
    		   audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
    		                  volume, AudioManager.FLAG_SHOW_UI);
    	}
    	else if( keyCode == KeyEvent.KEYCODE_VOLUME_UP )
    	{
    		AudioManager audioManager = (AudioManager)  getSystemService(AUDIO_SERVICE);
    		int maxVolume = audioManager.getStreamMaxVolume(
    				AudioManager.STREAM_MUSIC);
    		int volume = audioManager.getStreamVolume(
    				AudioManager.STREAM_MUSIC );
    		   
    		   // Uses the same step as volume down, clamped at the maximum: with a maximum of 15
    		   // and the volume at 15, it stays at 15.
    		   volume = volume + Math.max( 1, maxVolume/10 );
    		   if( volume >= maxVolume )
    		   {
    			   volume = maxVolume;
    		   }
    		   audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
    		                  volume, AudioManager.FLAG_SHOW_UI);
    	}
    	else if( keyCode == KeyEvent.KEYCODE_BACK )
    	{
    		// Returning true below consumes Back as well, so Back opens this menu instead of
    		// closing the activity.
    		OptionMenu();
    	}
        return true;
    }
    @Override
    public boolean onKeyUp(int keyCode,KeyEvent event)
    {
    	Log.v("KeyUp","KeyCode="+keyCode);
    	gxBridge.EventInputKeyOn(keyCode,false);
    	return true;
    }
    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
    	// Fixed slot order: 0 X, 1 Y, 2 Z, 3 RZ, 4 and 5 the hat, 6 and 7 the triggers; any axis
    	// the device lacks reads as 0.
    	float []vAxis = new float[8];
    	vAxis[0] = event.getAxisValue(MotionEvent.AXIS_X);
    	vAxis[1] = event.getAxisValue(MotionEvent.AXIS_Y);
    	vAxis[2] = event.getAxisValue(MotionEvent.AXIS_Z);

    	vAxis[3] = event.getAxisValue(MotionEvent.AXIS_RZ);

    	vAxis[4] = event.getAxisValue(MotionEvent.AXIS_HAT_X);
    	vAxis[5] = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
    	vAxis[6] = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
    	vAxis[7] = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);

        gxBridge.EventInputAnalogStickOn(vAxis);

    	// Unlike the touch and key handlers, this passes the event on to the default handling.
    	return super.onGenericMotionEvent(event);
    }
    
    public static Object GetAssetManager()
    {
    	// These static helpers reach the current instance through GetInstance, so they work only
    	// after onCreate has run.
    	return GetInstance().getAssets();
    }

    public static String GetPackageName()
    {
		return GetInstance().getPackageName();
    }
    
    public static void ReqVibration()
    {
    	// Requests a fixed 83 ms vibration.
    	GetInstance().Vibration( 83 );
    }

	public void Vibration(int msec)
	{
		Vibrator vib;
        vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vib.vibrate(msec);
    }

    private void BlueToothInit()
    {
    	m_pBlueTooth = new gxBlueTooth();
    	m_pBlueTooth.SetHandle( this );
    	
		// Init's result picks the path: -1 (no adapter) does nothing, 1 (on) goes straight to
		// choosing a device and starting the worker, and 0 (off) asks the user to turn Bluetooth
		// on and continues in onActivityResult.
		final int startBlueTooth = m_pBlueTooth.Init();
		switch(startBlueTooth)
		{
			case -1:
			{
				break;
			}
			case 1:
			{
				m_pBlueTooth.SetEnable();
				// With no bonded devices, IsExistPairedMachine has started discovery and the
				// receiver collects the results; Start runs in both cases, and its worker waits
				// for a pick.
				if( !(m_pBlueTooth.IsExistPairedMachine()))
				{
					searchBluetoothDevice();
				}
				m_pBlueTooth.Start();

				break;
			}
			case 0:
			{
				Intent btOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(btOn, REQUEST_ENABLE_BLUETOOTH);
				
				break;
			}
			default:
			{
				break;
			}
		}
    }
	@Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data)
    {
		if( requestCode == REQUEST_ENABLE_BLUETOOTH )
		{
			// Follows the same path as Init returning 1; a refusal leaves Bluetooth unused.
			if( resultCode == RESULT_OK )
			{
				m_pBlueTooth.SetEnable();
				if( !(m_pBlueTooth.IsExistPairedMachine()))
				{
					searchBluetoothDevice();
				}
				m_pBlueTooth.Start();
			}
		}
    }
    private void searchBluetoothDevice()
    {
		// Collects named, unbonded devices as they are found or renamed; when discovery ends, it
		// unregisters itself, fixes the list and shows the picker.
		mReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();

	            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
	            {

	            }
	            if (BluetoothDevice.ACTION_FOUND.equals(action))
	            {
	                BluetoothDevice foundDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	                // Devices without a name are skipped here, but the name-change branch can add
	                // them; that branch checks neither for a null name nor for an earlier entry.
	                if (foundDevice.getName() != null && foundDevice.getBondState() != BluetoothDevice.BOND_BONDED)
	                {
	                	m_pBlueTooth.AddDeviceList(foundDevice);
	                }
	            }
	            if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action))
	            {
                    BluetoothDevice foundDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (foundDevice.getBondState() != BluetoothDevice.BOND_BONDED)
                    {
                		m_pBlueTooth.AddDeviceList(foundDevice);
                    }
	            }

	            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
	            {
	            	m_pBlueTooth.DiscoveryCancel();
	                // The receiver unregisters itself, so another round of discovery needs
	                // searchBluetoothDevice to be called again.
	                if (mReceiver != null)
	                unregisterReceiver(mReceiver);
		        	m_pBlueTooth.MakeDeviceList();
		        	m_pBlueTooth.SelectPairingMachine("ペアリングする機器を選択してください");
	            }
	        }
	    };

	    IntentFilter filter = new IntentFilter();
	    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
	    filter.addAction(BluetoothDevice.ACTION_FOUND);
	    filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
	    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	    registerReceiver(mReceiver, filter);
    }
    /**
     * Shows a dialog with a single checkbox whose state is kept only in flag_items; the confirm
     * button just closes it.
     */
    private void OptionMenu()
    {
        String[] str_items = {
            "zipパス「examplepass.」",
        };
        final boolean[] flag_items = {
            false,
        };
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle("ソースコード公開中！");

        alertDialogBuilder.setMultiChoiceItems(str_items, flag_items,new DialogInterface.OnMultiChoiceClickListener(){
          public void onClick(DialogInterface dialog, int which, boolean isChecked) {
              flag_items[which] = isChecked;
          }
        }
        );
        alertDialogBuilder.setPositiveButton("決定",new DialogInterface.OnClickListener(){
          public void onClick(DialogInterface dialog, int which) {

          }
        }
        );
        alertDialogBuilder.show();
    }
}
