package jp.co.ixbebex.gxLib;

import android.content.Context;
import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL view that runs the native engine. It is its own renderer, and its callbacks run on the GL
 * thread: the first surface starts the engine, each later one (GL rebuilds it after a resume)
 * resumes it, and every frame sends the options and sensors before stepping it.
 */
public class gxLibView extends GLSurfaceView implements GLSurfaceView.Renderer
{
	AssetManager	m_AssetManager;
	boolean			m_bInit = false;

	public gxLibView(Context context)
	{
		super(context);
		setRenderer(this);
	}

	public void SetAssetManager(AssetManager am)
	{
		m_AssetManager = am;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
	}

	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		if( !m_bInit )
		{
			m_bInit = true;
			gxBridge.init(width, height, m_AssetManager);
		}
		else
		{
			gxBridge.Resume(width, height, m_AssetManager);
		}
	}

	public void onDrawFrame(GL10 gl)
	{
		gxLibActivity activity = gxLibActivity.GetInstance();
		activity.UpdateSequence();

		gxSensorManager sensor = activity.m_SensorManager;
		if( sensor != null )
		{
			// Each array is read once: onSensorChanged swaps in a new one, so a reading stays whole.
			float[] vSen = new float[12];
			System.arraycopy(sensor.m_SensorMagne, 0, vSen, 0, 3);
			System.arraycopy(sensor.m_SensorAccel, 0, vSen, 3, 3);
			System.arraycopy(sensor.m_SensorGyro, 0, vSen, 6, 3);
			System.arraycopy(sensor.m_SensorOrient, 0, vSen, 9, 3);
			gxBridge.UpdateSensor(vSen);
		}
		gxBridge.step();
	}
}
