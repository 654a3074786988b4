package unnamed;

import java.io.IOException;
import java.io.OutputStream;

final class BitWriter
{
	OutputStream out;
	byte[] buffer;
	int bufferIndex;
	int bitsLeft;
	
	public BitWriter(OutputStream out) {
		this.out = out;
		this.buffer = new byte[256];
		this.bufferIndex = 0;
		this.bitsLeft = 8;
	}

	public final void writeBits(int value, int numBits) throws IOException
	{
		do
		{
			// Flush a full block of 255 bytes.
			if ( ( (bufferIndex == 254) && (bitsLeft == 0)) || (bufferIndex > 254)) {
				out.write(255);
				out.write(buffer, 0, 255);
				
				buffer[0] = 0;
				bufferIndex = 0;
				bitsLeft = 8;
			}
			
			if (numBits <= bitsLeft) {
				// Remaining bits fit into the current byte.
				buffer[bufferIndex] |= (value & ( (1 << numBits) - 1)) << (8 - bitsLeft);
				bitsLeft -= numBits;
				numBits = 0;
			} else {
				// Fill the current byte and continue with the next one.
				buffer[bufferIndex] |= (value & ( (1 << bitsLeft) - 1)) << (8 - bitsLeft);
				value >>= bitsLeft;
				numBits -= bitsLeft;
				// The next byte is cleared before use because bits are ORed into it.
				buffer[++bufferIndex] = 0;
				bitsLeft = 8;
			}

		} while (numBits != 0);
	}
}
