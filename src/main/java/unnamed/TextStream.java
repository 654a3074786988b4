package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a whole input stream into memory for random access. The bytes, their count and the read
 * position are static, so they are shared by all instances and the newest one replaces them.
 */
class TextStream {
	/** The stream's bytes; the array is at least the buffer size long, so it may have slack. */
	static byte[] buffer;

	/** Read position in buffer. */
	static int position;

	/** Number of bytes read from the stream. */
	static int size;

	/** The stream read, null if there was none. */
	private InputStream in;

	/**
	 * Reads all of in, growing the buffer by doubling. A null stream gives an empty text.
	 * @param bufferSize initial buffer size
	 * @param in stream to read, may be null
	 * @param unused not used
	 */
	public TextStream(int bufferSize, InputStream in, boolean unused) throws IOException {
		this.in = in;
		// Replaces the shared static state, so every earlier instance now reads this stream's
		// bytes from position 0.
		buffer = new byte[bufferSize];
		position = 0;
		size = 0;

		if (in != null) {
			int n;
			// The loop ends when read returns -1. bufferSize must be at least 1: a read of 0 bytes
			// returns 0 and ends the loop with nothing read.
			while ((n = in.read(buffer, size, buffer.length - size)) > 0) {
				size += n;
				// Doubling as soon as the array is full keeps room for the next read, e.g. 4, 8,
				// 16 bytes.
				if (size == buffer.length) {
					byte[] bigger = new byte[size * 2];
					System.arraycopy(buffer, 0, bigger, 0, size);
					buffer = bigger;
				}
			}
		}
	}

	/** Returns the number of bytes left after the read position. */
	public int available() {
		return size - position;
	}

	/** Returns the read position. */
	public int getPosition() {
		return position;
	}

	/**
	 * Searches for bytes from the read position on. If found, the position is left just past
	 * them; otherwise it is left near the end.
	 * @return true if found
	 */
	static boolean find(byte[] bytes) {
		// An empty pattern matches at once and leaves the position unchanged. When nothing is
		// found, a search that started below size - bytes.length + 1 ends there.
		for (; position + bytes.length <= size; position++) {
			int i = 0;
			while (i < bytes.length && buffer[position + i] == bytes[i]) {
				i++;
			}
			if (i == bytes.length) {
				position += i;
				return true;
			}
		}
		return false;
	}

	/** Closes the stream. */
	public void close() throws IOException {
		if (in != null) {
			in.close();
		}
	}
}
