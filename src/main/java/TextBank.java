/**
 * Text banks: numbered lists of strings, loaded from an index chunk (u16 count, then each entry's
 * end offset as u16) and a data chunk of ISO-8859-1 bytes. Banks 0 to 3.
 */
public class TextBank
{
	private static String[][] banks = new String[4][];

	public static void load(int bank, byte[] index, byte[] data)
	{
		if(bank < 0 || bank >= banks.length)
			return;
		// Cleared first, so a load that returns early leaves the bank empty rather than the old
		// one.
		banks[bank] = null;
		if(index == null || index.length < 2)
			return;
		int count = index[0] & 0xff | (index[1] & 0xff) << 8;
		String[] texts = new String[count];
		int start = 0;
		// Entry i runs from the previous end to its own: ends 3 and 7 give data[0..3) and
		// data[3..7).
		for(int i = 0; i < count && 2 * i + 3 < index.length; i++)
		{
			int end = index[2 * i + 2] & 0xff | (index[2 * i + 3] & 0xff) << 8;
			// An end past the data stops the load; later entries stay null and getText() returns
			// empty text for them.
			if(data == null || end > data.length)
				break;
			// A backwards end yields an empty entry.
			if(end < start)
				end = start;
			char[] chars = new char[end - start];
			for(int j = 0; j < chars.length; j++)
				chars[j] = (char) (data[start + j] & 0xff);
			texts[i] = new String(chars);
			start = end;
		}
		banks[bank] = texts;
	}

	public static void unload(int bank)
	{
		if(bank >= 0 && bank < banks.length)
			banks[bank] = null;
	}

	/**
	 * The text, or "" if the bank or entry is missing.
	 */
	public static String getText(int bank, int index)
	{
		if(bank < 0 || bank >= banks.length || banks[bank] == null)
			return "";
		String[] texts = banks[bank];
		if(index < 0 || index >= texts.length || texts[index] == null)
			return "";
		return texts[index];
	}
}
