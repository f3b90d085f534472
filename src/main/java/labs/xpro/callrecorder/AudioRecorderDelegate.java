package labs.xpro.callrecorder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.ConditionVariable;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AudioRecorderDelegate
{
	public static final int audioEncoding=AudioFormat.ENCODING_PCM_16BIT;
	public static final int FREQUENCY=8000;
	public static final int GAIN=50;
	public static ConditionVariable conditionVariable=new ConditionVariable(true);
	public static volatile boolean isRecording=true;
	public static int channelConfiguration=AudioFormat.CHANNEL_IN_LEFT;
	private static final int BUFFER_SIZE_MULTIPLIER=2;
	/**
	 * Twice the platform minimum for 8 kHz 16-bit input, for headroom between reads.
	 */
	public static int bufferSize=AudioRecord.getMinBufferSize(FREQUENCY,channelConfiguration,audioEncoding)
			* BUFFER_SIZE_MULTIPLIER;

	/**
	 * Starts recording on a new thread and returns at once; the path is kept in the static
	 * fileName, which playBack also reads.
	 */
	@SuppressWarnings("ResultOfMethodCallIgnored")
	public static void record(String path)
	{
		fileName=path;
		new Thread()
		{
			public void run()
			{
				/*
				 * Prepare the output file, then record continuously
				 * into it until stopped.
				 */
				File f=new File(fileName);
				// delete if exists
				if (f.exists())
				{
					f.delete();
				}
				try
				{
					/*
					 * Make sure the parent directory exists
					 */
					File file=f.getParentFile();
					if (!file.exists())
					{
						file.mkdirs();
					}
					f.createNewFile();
				}
				catch (IOException e)
				{
					// Thrown on the recording thread outside the Throwable handler, so it ends
					// that thread and never reaches the caller of record.
					throw new IllegalStateException("IOException, failed to create " + f.toString()
							+ e.getMessage());
				}
				try
				{
					Log.e(TAG,"1");
					WaveFileWriter waveFileWriter=new WaveFileWriter(f.getAbsolutePath(),FREQUENCY,
							(short)16,(short)1);
					Log.e(TAG,"2");
					AudioRecord audioRecord=null;
					try
					{
						audioRecord=new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,FREQUENCY,
								channelConfiguration,audioEncoding,bufferSize);
					}
					catch (IllegalArgumentException e)
					{
						Log.exception(e);
						e.printStackTrace();
						try
						{
							// Retries with mono and a recomputed buffer; both fields are static,
							// so later recordings keep this fallback.
							channelConfiguration=AudioFormat.CHANNEL_CONFIGURATION_MONO;
							bufferSize=AudioRecord.getMinBufferSize(FREQUENCY,channelConfiguration,audioEncoding)
									* BUFFER_SIZE_MULTIPLIER;
							audioRecord=new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,FREQUENCY,
									channelConfiguration,audioEncoding,bufferSize);
						}
						catch (IllegalArgumentException ex)
						{
							// If this also fails, audioRecord stays null and startRecording
							// throws, which the Throwable handler below logs.
							Log.exception(ex);
							// No treatment here
						}
					}
					short audioSampleBuffer[]=new short[bufferSize];
					audioRecord.startRecording();
					int bufferReadResult;
					Log.e(TAG,"3 isRecording=" + isRecording);
					// At least one buffer is read even if stop was already called; the flag is
					// checked only after each buffer is written.
					do
					{
						bufferReadResult=audioRecord.read(audioSampleBuffer,0,bufferSize);
						short[] gainedSample=amplify(audioSampleBuffer);
						waveFileWriter.writeData(gainedSample,bufferReadResult);
						Log.e(AudioRecord.class.getSimpleName(),"Audio recorder read "
								+ bufferReadResult + " shorts");
					}
					while (isRecording);
					audioRecord.stop();
					audioRecord.release();
					waveFileWriter.close();
					// Resets the flag so the next record call keeps looping until stop is called
					// again.
					isRecording=true;
					Log.e(TAG,"4");
				}
				catch (Throwable t)
				{
					t.printStackTrace();
					Log.e(AudioRecord.class.getSimpleName(),"Recording Failed");
				}
			};
		}.start();
		Log.e(TAG,"-1");
	}

	/**
	 * Clamps to the short range; the int product cannot overflow, as 32767 * 50 = 1638350.
	 * Example: 1000 gives 50000, clamped to 32767.
	 */
	private static short amplify(short in)
	{
		int amplified=in * GAIN;
		if (amplified > 0)
		{
			if (amplified >= Short.MAX_VALUE)
			{
				amplified=Short.MAX_VALUE;
			}
		}
		else
		{
			if (amplified <= Short.MIN_VALUE)
			{
				amplified=Short.MIN_VALUE;
			}
		}
		return (short)amplified;
	}

	/**
	 * Amplifies in place and returns the same array; null is passed through.
	 */
	private static short[] amplify(short[] shorts)
	{
		if (shorts!=null)
		{
			for (int i=0;i < shorts.length;i++)
			{
				shorts[i]=amplify(shorts[i]);
			}
			return shorts;
		}
		return shorts;
	}

	public static String fileName;
	private static final String TAG=AudioRecorderDelegate.class.getSimpleName();

	public static void playBack()
	{
		/*
		 * Loading the sound file into an InputStream
		 */
		File file=new File(fileName);
		ArrayList<Short> shortArrayList=new ArrayList<Short>();
		try
		{
			InputStream inputStream=new FileInputStream(file);
			BufferedInputStream bufferedInputStream=new BufferedInputStream(inputStream);
			DataInputStream dataInputStream=new DataInputStream(bufferedInputStream);
			// The header is not sound: only the samples after it are played.
			dataInputStream.skipBytes(WaveFileWriter.HEADER_SIZE);
			while (dataInputStream.available() > 0)
			{
				// The WAV file holds little-endian samples; DataInputStream reads big-endian.
				shortArrayList.add(Short.reverseBytes(dataInputStream.readShort()));
			}
			int fileLength=shortArrayList.size();
			short[] shortArray=new short[fileLength];
			int j=0;
			for (int i=0;i < fileLength;i++)
			{
				int amplified=shortArrayList.get(i) * GAIN;
				short am;
				if (amplified > 0)
				{
					if (amplified >= Short.MAX_VALUE)
					{
						amplified=Short.MAX_VALUE;
					}
					am=(short)amplified;
				}
				else
				{
					if (amplified <= Short.MIN_VALUE)
					{
						amplified=Short.MIN_VALUE;
					}
					am=(short)amplified;
				}
				shortArray[j++]=am;
			}
			dataInputStream.close();
			/*
			 * Create a new AudioTrack object for streamed 16-bit mono
			 * playback at 8 kHz
			 */
			AudioTrack track=new AudioTrack(AudioManager.STREAM_MUSIC,FREQUENCY,AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT,fileLength,AudioTrack.MODE_STREAM);
			/*
			 * Start playback
			 */
			track.play();
			/*
			 * Write the samples to the track
			 */
			track.write(shortArray,0,fileLength);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			Log.e("AudioTrack","Playback Failed");
		}
	}

	/**
	 * Only clears the flag; the recording thread finishes its current read before stopping and
	 * closing the file.
	 */
	public static void stop()
	{
		isRecording=false;
	}
}
