package labs.xpro.callrecorder;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes 16-bit PCM samples into a RIFF/WAVE file: a 44-byte header, then little-endian data.
 */
public class WaveFileWriter
{
	static final int HEADER_SIZE=44;
	private final RandomAccessFile file;
	private int dataSize=0;

	public WaveFileWriter(String path, int sampleRate, short bitsPerSample, short channels) throws IOException
	{
		file=new RandomAccessFile(path,"rw");
		file.setLength(0);
		int blockAlign=channels * bitsPerSample / 8;
		file.writeBytes("RIFF");
		writeInt(HEADER_SIZE - 8);
		file.writeBytes("WAVEfmt ");
		writeInt(16);
		writeShort((short)1);
		writeShort(channels);
		writeInt(sampleRate);
		writeInt(sampleRate * blockAlign);
		writeShort((short)blockAlign);
		writeShort(bitsPerSample);
		file.writeBytes("data");
		writeInt(0);
	}

	/**
	 * Appends the first count samples.
	 */
	public void writeData(short[] data, int count) throws IOException
	{
		byte[] bytes=new byte[count * 2];
		for (int i=0;i < count;i++)
		{
			bytes[2 * i]=(byte)data[i];
			bytes[2 * i + 1]=(byte)(data[i] >> 8);
		}
		file.write(bytes);
		dataSize+=bytes.length;
	}

	/**
	 * Writes the final RIFF and data chunk sizes into the header and closes the file.
	 */
	public void close() throws IOException
	{
		file.seek(4);
		writeInt(HEADER_SIZE - 8 + dataSize);
		file.seek(40);
		writeInt(dataSize);
		file.close();
	}

	private void writeInt(int value) throws IOException
	{
		file.writeInt(Integer.reverseBytes(value));
	}

	private void writeShort(short value) throws IOException
	{
		file.writeShort(Short.reverseBytes(value));
	}
}
