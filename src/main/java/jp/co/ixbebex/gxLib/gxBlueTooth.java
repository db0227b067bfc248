/*
 * Connects to one chosen Bluetooth device over an RFCOMM socket and relays framed bytes between it
 * and the native layer, which it reaches through gxLibActivity. The hosting activity calls
 * SetHandle and then Init. It then either lists bonded devices or collects discovered ones through
 * AddDeviceList and MakeDeviceList, and shows a picker whose choice lands in m_SelectedMachineID.
 * Start launches a worker that waits for that choice, connects, and then polls the native side for
 * outgoing data while a second thread reads incoming frames. The UI thread and both worker threads
 * share the selection, the streams and m_Seq, which is why the selection and m_Seq are volatile.
 */
package jp.co.ixbebex.gxLib;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class gxBlueTooth extends Activity
{
	private BluetoothAdapter mBluetoothAdapter = null;

	/**
	 * Staging arrays filled during discovery; they are static and fixed at 128 slots, so a 129th
	 * AddDeviceList call throws ArrayIndexOutOfBoundsException.
	 */
	private static String [] _BTDeviceNameArray = new String[128];
	private static BluetoothDevice [] _BTDeviceArray = new BluetoothDevice[128];
	/**
	 * Exact-size lists behind the picker: index i of the name array labels index i of the device
	 * array, and the picker's choice indexes both.
	 */
	private static String[] m_BTDeviceNameArray;
    private BluetoothDevice []m_BTDeviceArray;

	private BluetoothDevice 	m_BTDevice;
	/**
	 * Index into m_BTDeviceArray picked in the dialog, or -1 while none is picked; it is written
	 * on the UI thread and polled by the connect thread.
	 */
	private volatile int		m_SelectedMachineID = -1;
	private boolean				m_bEnableBlueTooth = false;

	private BluetoothSocket 	mmSocket;
	private BluetoothServerSocket mmServSocket;
	private OutputStream 		mmOutStream;
	private InputStream 		mmInStream;
	public static final UUID 	BLUETOOTH_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Latest outgoing frame, replaced by IsDataExist and copied out by Connect before each write.
	 */
	private byte []       		m_ByteData = new byte[64];

	int 						mDeviceCnt = 0;
	int 						_DeviceCnt = 0;
	int 						m_RetryConnect = 0;

	/**
	 * State of the send loop: values below 1000 keep it running, 800 marks a completed write, and
	 * 1000, set by a failed write or by the receive thread, ends the connection.
	 */
	private volatile int		m_Seq = 0;
	
	Activity 					m_Activity;

	private BluetoothSocket 	clientSocket;

	gxBlueTooth()
	{
		m_bEnableBlueTooth = false;
	}
	public void SetHandle( Activity activity )
	{
		m_Activity = activity;
	}
	/**
	 * Returns -1 when the device has no Bluetooth adapter, 0 when the adapter is turned off and 1
	 * when it is on; the caller switches on these three values.
	 */
	public int Init()
	{
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(mBluetoothAdapter == null)
		{
			System.out.println("BlueTooth機能がない");
		}
		else if(!mBluetoothAdapter.isEnabled())
		{
			System.out.println("BlueToothが無効である");
			return 0;
		}
		else
		{
			return 1;
		}
		return -1;
	}
	public void Start()
	{
		// The flag is set before the worker starts, so Connect waits only for a device choice.
		m_bEnableBlueTooth = true;
		Runnable sendTask = new BTMainThread();
        new Thread(sendTask).start();
	}
	public void AddDeviceList(BluetoothDevice foundDevice)
	{
		// Appends at _DeviceCnt without checking for earlier entries, so a device reported more
		// than once gets more than one slot.
		_BTDeviceNameArray[_DeviceCnt] = foundDevice.getName();
		_BTDeviceArray[_DeviceCnt] = foundDevice;
		_DeviceCnt++;
	}
	
	/**
	 * Copies the first _DeviceCnt discovered devices into the picker arrays; call it after
	 * discovery ends and before SelectPairingMachine.
	 */
	public void MakeDeviceList()
	{
		m_BTDeviceNameArray = new String[_DeviceCnt];
		m_BTDeviceArray = new BluetoothDevice[_DeviceCnt];

    	mDeviceCnt = _DeviceCnt;
        for(int ii  = 0;ii < mDeviceCnt;ii++){
        	m_BTDeviceNameArray[ii] = _BTDeviceNameArray[ii];
            m_BTDeviceArray[ii] = _BTDeviceArray[ii];
        }
	}
	public void SetEnable()
	{
		m_bEnableBlueTooth = true;
	}
	
	/**
	 * If bonded devices exist, it lists them, opens the picker at once and returns true. If there
	 * are none, it starts discovery and returns false so the caller can collect results. Any scan
	 * already running is cancelled first in both cases.
	 */
	public boolean IsExistPairedMachine()
	{
        Set<BluetoothDevice> pairedDevice = mBluetoothAdapter.getBondedDevices();
    	mDeviceCnt = 0;
        if(pairedDevice.size() > 0){
            m_BTDeviceNameArray = new String[pairedDevice.size()];
            m_BTDeviceArray = new BluetoothDevice[pairedDevice.size()];

            for(BluetoothDevice deviceLoop: pairedDevice){
            	m_BTDeviceNameArray[mDeviceCnt] = deviceLoop.getName();
                m_BTDeviceArray[mDeviceCnt] = deviceLoop;
            	mDeviceCnt++;
            }
            DiscoveryCancel();
            SelectPairingMachine("機器選択");
            return true;
        }
        else{
            DiscoveryCancel();
            mBluetoothAdapter.startDiscovery();
        	System.out.println("ペアリングできる機器を探しに行く");
        }
        return false;
	}
	public void DiscoveryCancel()
	{
		if(mBluetoothAdapter.isDiscovering())
		{
			mBluetoothAdapter.cancelDiscovery();
		}
	}
	
	public void SelectPairingMachine(String caption)
	{
	    // The dialog must be built on the UI thread, which is why Connect posts it through
	    // runOnUiThread. Tapping an item sets m_SelectedMachineID and so releases the wait in
	    // Connect.
	    new AlertDialog.Builder(m_Activity)
	      .setTitle(caption)
	      .setItems(
	    	m_BTDeviceNameArray,
	        new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int which) {
	        	  m_SelectedMachineID = which;
	          }
	        }

	      )
	      .show();	
	}
	
	public void RetryConnect()
	{
    	// Resets to 0 before the dialog opens; OK then sets 1 and Cancel sets -1.
    	m_RetryConnect = 0;
	    new AlertDialog.Builder(m_Activity)
	      .setTitle("Connect")
	      .setMessage("もう一度コネクトしますか？")
	      .setPositiveButton("OK",
	        new DialogInterface.OnClickListener(){
	          public void onClick(DialogInterface dialog, int which){
	        	  m_RetryConnect = 1;
	          }
	        })
	      .setNegativeButton("Cancel",
	        new DialogInterface.OnClickListener(){
	          public void onClick(DialogInterface dialog, int which){
	        	  m_RetryConnect = -1;
	          }
	        })
	      .show();	
	}
	
    class BTMainThread implements Runnable
    {    	
        private BluetoothGatt mBleGatt;

    	@Override
		public void run() {
			boolean bLoop = true;
			// Each pass waits one second before calling Connect again, whatever Connect returned.
			while(bLoop)
			{
				if(Connect()){
					bLoop = true;
				}
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
			}
		}

        /**
         * Starts service discovery once the link is up, and closes and clears mBleGatt when the
         * link drops.
         */
        private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
            {
                if(newState == BluetoothProfile.STATE_CONNECTED)
                {
                    gatt.discoverServices();
                }
                else if(newState == BluetoothProfile.STATE_DISCONNECTED)
                {
                    if(mBleGatt != null) 
                    {
                        mBleGatt.close();
                        mBleGatt = null;
                    }
                }
            }
        };
        private boolean Connect()
        {
			// wait until enabled and a device has been picked
			while(m_bEnableBlueTooth != true || m_SelectedMachineID == -1)
			{
	    		try{
	        		Thread.sleep(100);
	    		}
	    		catch(InterruptedException e){

	    		}
			}
			m_BTDevice = m_BTDeviceArray[m_SelectedMachineID];

			try
			{
				// If socket creation throws, Connect returns false without clearing the choice, so
				// the next pass retries the same device.
				mmSocket = m_BTDevice.createRfcommSocketToServiceRecord(BLUETOOTH_UUID);
			}
			catch(IOException e)
			{
				return false;
			};
			// A failed connect drops the pick and shows the picker again; the next Connect
			// makes a new socket for the device picked then.
			try
			{
				mmSocket.connect();
			}
			catch(IOException e)
			{
				m_SelectedMachineID = -1;
				m_Activity.runOnUiThread(new Runnable(){ public void run(){ SelectPairingMachine("機器選択"); } });
				return false;
			}

			OutputStream tmpOut = null;
			InputStream  tmpIn  = null;
			try
	 		{
			    tmpIn  = mmSocket.getInputStream();				
				tmpOut = mmSocket.getOutputStream();
			}
			catch( IOException e )
			{
			}

			mmOutStream = tmpOut;
			mmInStream =  tmpIn;

	        // The receive thread starts before m_Seq is reset to 0. If a read fails, it sets m_Seq
	        // to 1000, which ends the send loop below.
	        Runnable receiveTask = new ReceiveData();
	        new Thread(receiveTask).start();
			m_Seq = 0;
	 		while( m_Seq < 1000)
			{
				// Drains pending native packets: IsDataExist stores each one in m_ByteData and a
				// copy is written to the socket. The value 800 keeps the loop alive while
				// recording a write, whereas 1000 ends it.
				while( IsDataExist() )
				{
					byte []data = new byte[m_ByteData.length];

					System.arraycopy( m_ByteData, 0, data, 0, m_ByteData.length );
					try
					{
						mmOutStream.write(data);
						m_Seq = 800;
					}
				    catch (IOException e)
				    {
						m_Seq = 1000;
				    }					
				}

				try
	    		{
	        		// Polls roughly every 16 ms while there is nothing to send.
	        		Thread.sleep(16);
	    		}
	    		catch(InterruptedException e){
	    			
				}
			}			
			try {
				// Closing the socket also makes a read blocked in the receive thread throw, which
				// ends that thread.
				mmSocket.close();
			} catch (IOException e) {
				
			}
			return true;

   		}

	}
    /**
     * Reads up to 256 bytes per call. A chunk is accepted only if it starts with 'G','X', then a
     * length byte L, then payload bytes 3 to L+2, with 'B','T' at L+3 and L+4. For L = 2 the
     * payload is data[3..4] and the trailer sits at 5 and 6. The payload, plus a trailing zero,
     * goes to the native side.
     */
    class ReceiveData implements Runnable
    {    	
    	@Override
		public void run() {
			
			boolean bLoop = true;
			while(bLoop)
			{
				byte []data = new byte[256];
				try
		        {
					mmInStream.read(data);					
		            if( data[0] == 'G' && data[1] == 'X' )
					{
		            	// Masking reads the length as 0 to 255 rather than as a signed byte.
		            	int length = data[2] & 0xFF;
						// Requires L+4 < 256, so payloads over 251 bytes are dropped; each read is
						// judged on its own, so a frame split across two reads is not accepted.
						if( length + 3 + 1 < data.length && data[length+3+0] == 'B' && data[length+3+1] == 'T' )
						{
							byte [] RecvData = new byte[length + 1];
							System.arraycopy( data, 3, RecvData, 0, length );
							RecvData[length] = 0;
							gxLibActivity.GetInstance().SetGXBTData(RecvData);
						}
					}
		        }
			    catch (IOException e)
			    {
					// A read failure ends this thread and, through m_Seq, the send loop too.
					bLoop = false;
					m_Seq = 1000;
			    	break;
			    }					
			}
		}
    }
    // frame layout: 'G' 'X' length 0 payload 'B' 'T'
    public boolean IsDataExist()
    {
    	boolean ret = false;
    	byte []data;
    	// Returns false when the native side gives null; otherwise it wraps the bytes in a frame,
    	// stores it in m_ByteData and returns true.
    	data = gxLibActivity.GetInstance().GetGXBTData();
    	if( data != null )
    	{
    		int length = data.length;

            int  nDataLength = length + 2 + 4 + 2;
            byte [] SendData = new byte[nDataLength];
            int  nDataPos = 0;
            SendData[nDataPos++] = 'G';
            SendData[nDataPos++] = 'X';
            // The length takes one byte, so only its low 8 bits are kept: a 300-byte payload is
            // sent with length 44.
            SendData[nDataPos++] = (byte)length;
            SendData[nDataPos++] = 0;
            for( int ii = 0;ii < length;ii++)
            {
            	SendData[nDataPos++] = data[ii];
            }
            SendData[nDataPos++] = 'B';
            SendData[nDataPos++] = 'T';

        	m_ByteData = SendData;
    		ret = true;
    	}
    	return ret;
    }
}
