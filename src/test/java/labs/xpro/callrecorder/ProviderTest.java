package labs.xpro.callrecorder;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import labs.xpro.callrecorder.content.Provider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest
{
	ContentResolver resolver=RuntimeEnvironment.getApplication().getContentResolver();

	static ContentValues recording(String path, long date)
	{
		ContentValues values=new ContentValues();
		values.put("file_path",path);
		values.put("date",date);
		return values;
	}

	static String path(Cursor cursor)
	{
		return cursor.getString(cursor.getColumnIndex("file_path"));
	}

	@Test
	public void insertQueryUpdateDeleteAndNotify()
	{
		final ArrayList<Uri> notified=new ArrayList<Uri>();
		resolver.registerContentObserver(Provider.VOICE_NOTES_URI,true,new ContentObserver(null)
		{
			public void onChange(boolean selfChange, Uri uri)
			{
				notified.add(uri);
			}
		});

		Uri first=resolver.insert(Provider.VOICE_NOTES_URI,recording("/a.wav",1000));
		assertEquals(2,resolver.bulkInsert(Provider.VOICE_NOTES_URI,
				new ContentValues[]{recording("/b.wav",3000),recording("/c.wav",2000)}));

		Cursor all=resolver.query(Provider.VOICE_NOTES_URI,null,null,null,"date DESC");
		assertEquals(3,all.getCount());
		all.moveToFirst();
		assertEquals("/b.wav",path(all));
		Cursor byId=resolver.query(first,null,null,null,null);
		assertEquals(1,byId.getCount());
		byId.moveToFirst();
		assertEquals("/a.wav",path(byId));
		assertEquals(1,resolver.query(Provider.VOICE_NOTES_URI,null,"file_path=?",new String[]{"/c.wav"},null).getCount());

		ContentValues tags=new ContentValues();
		tags.put("user_tags","budget");
		assertEquals(1,resolver.update(Provider.VOICE_NOTES_URI,tags,"file_path=?",new String[]{"/c.wav"}));
		Cursor updated=resolver.query(Provider.VOICE_NOTES_URI,null,"user_tags=?",new String[]{"budget"},null);
		updated.moveToFirst();
		assertEquals("/c.wav",path(updated));

		assertEquals(1,resolver.delete(Provider.VOICE_NOTES_URI,"file_path=?",new String[]{"/a.wav"}));
		assertEquals(2,resolver.query(Provider.VOICE_NOTES_URI,null,null,null,null).getCount());

		assertTrue(notified.toString(),notified.contains(first));
		assertEquals(notified.toString(),5,notified.size());
	}

	@Test
	public void anIdInThePathUpdatesAndDeletesOnlyThatRow()
	{
		Uri first=resolver.insert(Provider.VOICE_NOTES_URI,recording("/a.wav",1000));
		resolver.insert(Provider.VOICE_NOTES_URI,recording("/b.wav",2000));

		ContentValues tags=new ContentValues();
		tags.put("user_tags","budget");
		assertEquals(1,resolver.update(first,tags,null,null));
		Cursor tagged=resolver.query(Provider.VOICE_NOTES_URI,null,"user_tags=?",new String[]{"budget"},null);
		assertEquals(1,tagged.getCount());
		tagged.moveToFirst();
		assertEquals("/a.wav",path(tagged));

		assertEquals(1,resolver.delete(first,null,null));
		Cursor left=resolver.query(Provider.VOICE_NOTES_URI,null,null,null,null);
		assertEquals(1,left.getCount());
		left.moveToFirst();
		assertEquals("/b.wav",path(left));
	}

	@Test
	public void otherUrisChangeNothing()
	{
		Uri other=Uri.withAppendedPath(Provider.CONTENT_URI,"other");
		assertNull(resolver.insert(other,recording("/a.wav",1000)));
		assertEquals(-1,resolver.update(other,recording("/b.wav",1000),null,null));
		assertEquals(0,resolver.update(Provider.VOICE_NOTES_URI,recording("/b.wav",1000),"file_path=?",new String[]{"/none"}));
		assertEquals(0,resolver.delete(other,null,null));
		assertEquals(0,resolver.query(Provider.VOICE_NOTES_URI,null,null,null,null).getCount());
	}
}
