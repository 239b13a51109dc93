package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.rms.RecordStore;

/**
 * Texts, the save record and palette changes of PNG data.
 */
public final class Storage
{
	/** The texts of lang.dat, one a line; strings is the same array */
	public static String[] texts;
	/**
	 * The same array as texts, under the other name.
	 */
	public static String[] strings;

	public static void loadTexts(String name)
	{
		try
		{
			// One entry per line of the UTF-8 text.
			Tokenizer lines = new Tokenizer(new String(ResourceManager.getInstance().getData(name), "UTF-8"), '\n');
			texts = new String[lines.count];
			for(int i = 0; i < texts.length; i++)
			{
				texts[i] = lines.nextToken();
			}
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		// On a decoding error, texts keeps its earlier value.
		strings = texts;
	}

	/**
	 * Replaces every occurrence of from in s with to
	 */
	public static String replace(String s, String from, String to)
	{
		StringBuffer buffer = new StringBuffer();
		int start = 0;
		int index;
		while((index = s.indexOf(from, start)) >= 0)
		{
			buffer.append(s.substring(start, index)).append(to);
			// Scanning resumes after each match, so text brought in by to is never replaced again.
			start = index + from.length();
		}
		return buffer.append(s.substring(start)).toString();
	}

	/**
	 * Returns the string in record 1 of the record store named key, or "" where there is none
	 */
	public static String load(String key)
	{
		try
		{
			// true creates a missing store, so a first run reads "".
			RecordStore store = RecordStore.openRecordStore(key, true);
			String value = "";
			// Record ids start at 1, so the first record added is record 1.
			if(store.getNumRecords() > 0)
			{
				value = new String(store.getRecord(1), "UTF-8");
			}
			store.closeRecordStore();
			return value;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return "";
		}
	}

	public static void save(String key, String value)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(key, true);
			byte[] data = value.getBytes("UTF-8");
			// Overwrites the one record, so this code keeps only one.
			if(store.getNumRecords() > 0)
			{
				store.setRecord(1, data, 0, data.length);
			}
			else
			{
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites palette entries of the PNG data in place. Each row is { index, r, g, b }; the
	 * CRC of the PLTE chunk is computed again.
	 */
	public static void recolor(byte[] png, short[][] rows)
	{
		// Chunks follow the 8-byte signature: length, type, data, CRC
		int offset = 8;
		// A chunk needs its 8 bytes of length and type.
		while(offset + 8 <= png.length)
		{
			int length = ((png[offset] & 0xff) << 24) | ((png[offset + 1] & 0xff) << 16)
				| ((png[offset + 2] & 0xff) << 8) | (png[offset + 3] & 0xff);
			if(png[offset + 4] == 'P' && png[offset + 5] == 'L' && png[offset + 6] == 'T' && png[offset + 7] == 'E')
			{
				int data = offset + 8;
				for(int i = 0; i < rows.length; i++)
				{
					// Entries are 3 bytes, r, g and b; index 5 starts 15 bytes into the data.
					int entry = data + rows[i][0] * 3;
					png[entry] = (byte)rows[i][1];
					png[entry + 1] = (byte)rows[i][2];
					png[entry + 2] = (byte)rows[i][3];
				}

				// CRC-32 of the chunk type and data
				int crc = 0xffffffff;
				for(int i = offset + 4; i < data + length; i++)
				{
					crc ^= png[i] & 0xff;
					for(int k = 0; k < 8; k++)
					{
						// Bitwise CRC-32 with the reflected polynomial. -(crc & 1) is all ones
						// when the low bit is set.
						crc = (crc >>> 1) ^ (0xedb88320 & -(crc & 1));
					}
				}
				crc = ~crc;
				for(int k = 0; k < 4; k++)
				{
					// Stored big-endian right after the data.
					png[data + length + k] = (byte)(crc >>> (24 - (k << 3)));
				}
				// Only the first PLTE chunk is changed. Without one, nothing changes.
				return;
			}
			// 4 length, 4 type and 4 CRC bytes besides the data.
			offset += 12 + length;
		}
	}
}
