package labs.xpro.callrecorder;

/**
 * The app's logging front: forwards to android.util.Log only when App.PRINT_LOGCAT is set.
 */
public class Log
{
	public static void v(String tag, String message)
	{
		if (App.PRINT_LOGCAT)
		{
			android.util.Log.v(tag,message);
		}
	}

	public static void e(String tag, String message)
	{
		if (App.PRINT_LOGCAT)
		{
			android.util.Log.e(tag,message);
		}
	}

	public static void w(String tag, String message)
	{
		if (App.PRINT_LOGCAT)
		{
			android.util.Log.w(tag,message);
		}
	}

	public static void exception(Throwable t)
	{
		if (App.PRINT_LOGCAT)
		{
			android.util.Log.e(App.TAG,t.getMessage(),t);
		}
	}
}
