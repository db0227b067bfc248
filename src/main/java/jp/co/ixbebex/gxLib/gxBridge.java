/*
 * Declares the entry points of the native library gxLib, which is loaded once when this class is
 * first initialized. Input, sensor, screen-option and Bluetooth data go in through these calls,
 * and outgoing Bluetooth bytes come back from GetBTData.
 */
package jp.co.ixbebex.gxLib;

import android.content.res.AssetManager;

public class gxBridge {

    public static native void EventTouchOn(float ox, float oy, boolean bPress);
    public static native void EventInputKeyOn(int keyCode, boolean bPress);
    public static native void EventInputAnalogStickOn(float [] vKey);
    
	public static native void init(int width, int height, AssetManager am);
	public static native void Resume(int width, int height, AssetManager am);
	public static native void finish();
    public static native void step();
	public static native void save();
	public static native void UpdateSensor(float []vSen);
	public static native void UpdateScreenOption(int data[]);

	public static native void SetBTData(byte[] data, int nlength);
	public static native byte[] GetBTData();

	static {
        System.loadLibrary("gxLib");
    }


}
