package labs.xpro.callrecorder;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import labs.xpro.callrecorder.content.Provider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows=CallRecordingTest.WrittenTrack.class)
public class CallRecordingTest
{
	/** Keeps the samples that AudioTrack.write(short[]) hands to the native layer. */
	@Implements(AudioTrack.class)
	public static class WrittenTrack extends ShadowAudioTrack
	{
		static short[] written;

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking)
		{
			written=Arrays.copyOfRange(data,offset,offset + size);
			return size;
		}
	}

	static final short[] SOURCE={100,-100,1000,-1000,7};
	Context app;

	@Before
	public void setUp()
	{
		app=RuntimeEnvironment.getApplication();
		ListScreenTest.cleanHome();
	}

	static short amplified(int sample)
	{
		return (short)Math.max(Short.MIN_VALUE,Math.min(Short.MAX_VALUE,sample * AudioRecorderDelegate.GAIN));
	}

	void broadcast(Intent intent)
	{
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent phoneState(String state)
	{
		return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE,state);
	}

	@Test
	public void outgoingCallIsRecordedToWaveAndListed() throws Exception
	{
		final AudioRecord[] recorder=new AudioRecord[1];
		ShadowAudioRecord.setSourceProvider(record -> {
			recorder[0]=record;
			return new ShadowAudioRecord.AudioRecordSource()
			{
				public int readInShortArray(short[] data, int offset, int size, boolean blocking)
				{
					for (int i=0;i < size;i++)
					{
						data[offset + i]=SOURCE[i % SOURCE.length];
					}
					return size;
				}
			};
		});
		broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER,"+1*212#"));
		broadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
		File[] files=new File(RecorderDelegate.homeDirPath).listFiles();
		for (int i=0;i < 500 && (files.length==0 || files[0].length() <= 44);i++, files=new File(RecorderDelegate.homeDirPath).listFiles())
		{
			Thread.sleep(10);
		}
		broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
		for (int i=0;i < 500 && !AudioRecorderDelegate.isRecording;i++)
		{
			Thread.sleep(10);
		}

		assertEquals(1,files.length);
		assertEquals(AudioRecord.STATE_UNINITIALIZED,recorder[0].getState());
		File wav=files[0];
		assertTrue(wav.getName(),wav.getName().matches("PLUS1STAR212POUND_.*\\.wav"));
		ByteBuffer bytes=ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		int dataSize=bytes.capacity() - 44;
		assertTrue(dataSize > 0 && dataSize % 2==0);
		assertEquals("RIFF",new String(bytes.array(),0,4));
		assertEquals(36 + dataSize,bytes.getInt(4));
		assertEquals("WAVEfmt ",new String(bytes.array(),8,8));
		assertEquals(16,bytes.getInt(16));
		assertEquals(1,bytes.getShort(20));
		assertEquals(1,bytes.getShort(22));
		assertEquals(8000,bytes.getInt(24));
		assertEquals(16000,bytes.getInt(28));
		assertEquals(2,bytes.getShort(32));
		assertEquals(16,bytes.getShort(34));
		assertEquals("data",new String(bytes.array(),36,4));
		assertEquals(dataSize,bytes.getInt(40));
		for (int j=0;j < dataSize / 2;j++)
		{
			int index=j % AudioRecorderDelegate.bufferSize;
			assertEquals(amplified(SOURCE[index % SOURCE.length]),bytes.getShort(44 + 2 * j));
		}

		Cursor row=app.getContentResolver().query(Provider.VOICE_NOTES_URI,null,null,null,null);
		assertEquals(1,row.getCount());
		row.moveToFirst();
		assertEquals(wav.getAbsolutePath(),row.getString(row.getColumnIndex("file_path")));
		assertEquals("+1*212#",row.getString(row.getColumnIndex("number")));
	}

	@Test
	public void playBackWritesTheRecordedSamplesAmplified() throws Exception
	{
		String path=RecorderDelegate.homeDirPath + "5550100_take.wav";
		new File(RecorderDelegate.homeDirPath).mkdirs();
		short[] samples={10,-20,300,-700,32000,-1};
		WaveFileWriter writer=new WaveFileWriter(path,8000,(short)16,(short)1);
		writer.writeData(samples,samples.length);
		writer.close();
		AudioRecorderDelegate.fileName=path;
		WrittenTrack.written=null;

		AudioRecorderDelegate.playBack();

		short[] expected=new short[samples.length];
		for (int i=0;i < samples.length;i++)
		{
			expected[i]=amplified(samples[i]);
		}
		assertArrayEquals(expected,WrittenTrack.written);
	}
}
