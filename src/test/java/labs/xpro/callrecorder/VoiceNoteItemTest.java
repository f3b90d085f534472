/*
 * Tests VoiceNoteItem against recordings made by ListScreenTest helpers. It covers parsing numbers
 * and durations from file names and round trips of text and duration through the content provider
 * and the text file. It also checks display formatting and how missing files and missing provider
 * rows are reported. The last checks cover the recordings file filter and App's context fallback
 * and market intent.
 */
package labs.xpro.callrecorder;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class VoiceNoteItemTest
{
	/**
	 * The application context, set again before every test.
	 */
	Context app;

	@Before
	public void setUp()
	{
		app=RuntimeEnvironment.getApplication();
		// Every test starts from whatever ListScreenTest.cleanHome leaves in the home directory.
		ListScreenTest.cleanHome();
	}

	@Test
	public void notesDurationSizeAndNumberOfAStoredRecording() throws Exception
	{
		String path=ListScreenTest.recording("+1*212#",5,true);
		VoiceNoteItem item=VoiceNoteItem.parseFromFileName(path);
		assertEquals("+1*212#",item.number);
		assertEquals(125,item.duration);
		// Example: '+' becomes PLUS, '*' becomes STAR and '#' becomes POUND, while digits are
		// kept.
		assertEquals("PLUS1STAR212POUND",VoiceNoteItem.EncodePhoneNumberForFS(item.number));
		assertEquals("+1*212#",VoiceNoteItem.getPhoneNumberFromFileName(new File(path).getName()));

		// With the last argument true, this recording has a provider row; the recording in
		// missingFilesAndRowsAreReported has none, so the lookup there returns null.
		VoiceNoteItem stored=VoiceNoteItem.getFromProvider(path,app);
		assertTrue(stored.saveText("Call back Monday",app));
		// The text is read back through a fresh provider lookup, not through the object that saved
		// it.
		assertEquals("Call back Monday",VoiceNoteItem.getFromProvider(path,app).getText(app));
		assertTrue(stored.saveTextToFile("From the file"));
		// The text is written through one instance and read through another, so it must go through
		// the file on disk.
		assertEquals("From the file",item.getTextFromFile());

		stored.updateDurationToContentProvider(42,app);
		VoiceNoteItem updated=VoiceNoteItem.getFromProvider(path,app);
		assertEquals(42,updated.duration);
		// 42 seconds displays as 00:42.
		assertEquals("00:42",updated.getDisplayableDuration());
		assertEquals("15 KB",updated.getDisplayableFileSize());
		// A ten-digit number is shown in 3-3-4 groups joined by dashes.
		assertEquals("212-555-0123",VoiceNoteItem.parseFromFileName(ListScreenTest.recording("2125550123",1,false))
				.getDisplayablePhoneNumber());
	}

	@Test
	public void missingFilesAndRowsAreReported() throws Exception
	{
		try
		{
			// Parsing a name with no file behind it must throw FileNotFoundException; fail() runs
			// only if no exception is thrown.
			VoiceNoteItem.parseFromFileName(RecorderDelegate.homeDirPath + "5550100_gone.wav");
			fail();
		}
		catch (FileNotFoundException expected)
		{
		}
		String path=ListScreenTest.recording("5550100",5,false);
		assertNull(VoiceNoteItem.getFromProvider(path,app));
		VoiceNoteItem item=VoiceNoteItem.parseFromFileName(path);
		// Without a provider row, both setSubject and renameFileName return false, and the
		// recording keeps its original name.
		assertEquals(false,item.setSubject("none",app));
		assertEquals(false,item.renameFileName("renamed.wav",app));
		assertTrue(new File(path).exists());
	}

	@Test
	public void displayableSizeUsesWholeUnits() throws Exception
	{
		String path=ListScreenTest.recording("5550100",5,false);
		VoiceNoteItem item=VoiceNoteItem.parseFromFileName(path);
		RandomAccessFile file=new RandomAccessFile(path,"rw");
		long[] sizes={900,2048,1572864};
		String[] shown={"900 B","2 KB","1 MB"};
		for (int i=0;i < sizes.length;i++)
		{
			// The file is resized under an already parsed item, so the size is read from disk each
			// time. For example, 1572864 bytes is 1.5 MB but shows as 1 MB, so the fraction is
			// dropped.
			file.setLength(sizes[i]);
			assertEquals(shown[i],item.getDisplayableFileSize());
		}
		file.close();
		assertTrue(new VoiceNotesFilefilter().accept(new File(path)));
		// A recording's text sidecar, its path plus TEXT_FILE_EXTENSION, is not accepted as a
		// recording.
		assertEquals(false,new VoiceNotesFilefilter().accept(new File(path + VoiceNoteItem.TEXT_FILE_EXTENSION)));
	}

	@Test
	public void appContextFallsBackOnTheReceiversAndOpensTheMarket() throws Exception
	{
		assertSame(app,App.getContext());
		Field instance=App.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Clearing App's private static instance by reflection makes getContext fall back to
		// CallStateReceiver.context.
		instance.set(null,null);
		CallStateReceiver.context=new ContextWrapper(app);
		assertSame(CallStateReceiver.context,App.getContext());

		Intent market=App.getIntentToShowAppInMarket();
		assertEquals(Intent.ACTION_VIEW,market.getAction());
		assertEquals("market://search?q=pname:labs.xpro.callrecorder",market.getDataString());
	}
}
