package labs.xpro.callrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records each call: off hook starts a recording in the home folder, idle ends it and adds it to
 * the provider.
 */
public class CallStateReceiver extends BroadcastReceiver
{
	private static final String TAG=CallStateReceiver.class.getSimpleName();
	public static Context context;
	private static String number;
	private static String recordingPath;

	@Override
	public void onReceive(Context iContext, Intent intent)
	{
		context=iContext;
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction()))
		{
			number=intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			return;
		}
		if (intent.hasExtra(TelephonyManager.EXTRA_INCOMING_NUMBER))
		{
			number=intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		}
		String state=intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		Log.v(TAG,"Call state " + state + " with " + number);
		if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state) && recordingPath==null)
		{
			// The number comes before the first '_', where VoiceNoteItem.parseFromFileName reads it.
			recordingPath=RecorderDelegate.homeDirPath + VoiceNoteItem.EncodePhoneNumberForFS(number) + "_"
					+ new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date()) + ".wav";
			AudioRecorderDelegate.record(recordingPath);
		}
		else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state) && recordingPath!=null)
		{
			AudioRecorderDelegate.stop();
			VoiceNoteItem.insertNewToContentProvider(recordingPath);
			recordingPath=null;
			number=null;
		}
	}
}
