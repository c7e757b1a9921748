package com.brivorio.android.lepton;

/**
 * Growable array of floats parsed from text separated by whitespace or commas, such as the
 * character data of a sequence element. The SAX parser may split the text anywhere, so a number
 * cut at the end of one chunk is kept and completed by the next. It is stored at once as well,
 * so floats always holds every value seen so far, even without a closing separator.
 */
public class FloatArray
{
	public float[] floats;

	private int count = 0;                                  // values completed by a separator
	private StringBuilder token = new StringBuilder();      // number not yet closed by a separator

	public FloatArray(String text, int capacity)
	{
		// The capacity is at least 1, so the doubling in store always grows the array.
		floats = new float[Math.max(capacity, 1)];
		addCharacters(text.toCharArray(), 0, text.length());
	}

	public void addCharacters(char[] ch, int start, int length)
	{
		for (int j = start; j < start + length; j++)
		{
			char c = ch[j];
			if (Character.isWhitespace(c) || c == ',')
			{
				if (token.length() > 0)
				{
					store(count++);
					token.setLength(0);
				}
			}
			else token.append(c);
		}
		// The cut number is stored at count without advancing it, and the next chunk rewrites it.
		// e.g. "1.5 2" then "5 3" first puts 2 at index 1, then 25.
		if (token.length() > 0)
		{
			// a cut number like "1e" or "-" is not a float yet; the next chunk completes it
			try { store(count); } catch (NumberFormatException e) { }
		}
	}

	private void store(int index)
	{
		if (index >= floats.length)
		{
			float[] f = new float[floats.length * 2];
			System.arraycopy(floats, 0, f, 0, floats.length);
			floats = f;
		}
		// A malformed token that is closed by a separator throws out of addCharacters.
		floats[index] = Float.parseFloat(token.toString());
	}
}
