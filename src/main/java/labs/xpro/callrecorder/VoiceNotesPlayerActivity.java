package labs.xpro.callrecorder;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;

/**
 * Plays one recording; started by its action from VoiceNotesListActivity.
 */
public class VoiceNotesPlayerActivity extends Activity
{
	MediaPlayer mediaPlayer;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra(VoiceNotesListActivity.INTENT_EXTRA_VOICE_NOTE_TITLE));
		if (getIntent().getBooleanExtra("autoplay",false))
		{
			try
			{
				mediaPlayer=new MediaPlayer();
				mediaPlayer.setDataSource(getIntent().getStringExtra(VoiceNotesListActivity.INTENT_EXTRA_VOICE_NOTE_TAG));
				mediaPlayer.prepare();
				mediaPlayer.start();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (mediaPlayer!=null)
		{
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer=null;
		}
	}
}
