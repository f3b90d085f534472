package labs.xpro.callrecorder;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the recordings of the home folder: every file but the .txt notes, and folders.
 */
public class VoiceNotesFilefilter implements FileFilter
{
	public boolean accept(File file)
	{
		return file.isDirectory() || !file.getName().endsWith(VoiceNoteItem.TEXT_FILE_EXTENSION);
	}
}
