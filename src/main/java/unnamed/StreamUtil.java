package unnamed;

import java.io.IOException;
import java.io.OutputStream;

final class StreamUtil
{
	/**
	 * Returns the number of bits needed to store values up to size - 1
	 * (at least 1), or 0 if size is 0.
	 */
	public static byte bitsNeeded(int size)
	{
		// Example: size 5 gives 3 bits for values 0 to 4, and size 1 gives 1 bit.
		if (size-- == 0) return 0;
		
		byte bits = 1;

		while ( (size >>= 1) != 0) {
			bits++;
		}

		return bits;
	}

	public static void writeShort(OutputStream out, short word) throws IOException
	{
		// The low byte is written first.
		out.write(word & 255);
		out.write( (word >> 8) & 255);
	}
}
