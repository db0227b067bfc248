package jp.co.ixbebex.gxLib;

public final class R
{
	public static final class mipmap
	{
		public static final int ic_launcher  = 0x7f010000;
	}

	public static final class string
	{
		public static final int gxLib_activity = 0x7f020000;
	}
}
