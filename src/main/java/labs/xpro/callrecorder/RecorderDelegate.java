package labs.xpro.callrecorder;

import android.os.Environment;

import java.io.File;

/**
 * Where the recordings live.
 */
public class RecorderDelegate
{
	/**
	 * The recordings' home folder on external storage, ending with a separator so file names can
	 * be appended.
	 */
	public static final String homeDirPath=Environment.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator + "CallRecorder" + File.separator;
}
