package unnamed;

import java.io.IOException;

/**
 * Reads characters forwards and backwards from the bytes of TextStream, in UTF-8 or in
 * windows-1251. Both directions return 0xffff when there is nothing more to read.
 */
final class TextReader {
	/** True for UTF-8, false for windows-1251. */
	private boolean utf8;

	/**
	 * @param source stream to read; its bytes are reached through TextStream's static fields
	 * @param encoding "UTF-8" or "windows-1251"
	 */
	TextReader(TextStream source, String encoding) {
		// Any name other than "UTF-8" is read as windows-1251.
		utf8 = encoding.equals("UTF-8");
	}

	/**
	 * Returns the character at the read position and moves past it. UTF-8 sequences of up to
	 * three bytes are decoded. In windows-1251 only the letters 0xc0..0xff are mapped, to
	 * U+0410..U+044F; other bytes are kept as they are.
	 */
	public char nextChar() throws IOException {
		if (TextStream.position >= TextStream.size) {
			return 0xffff;
		}

		byte[] b = TextStream.buffer;
		int c = b[TextStream.position++] & 0xff;

		if (!utf8) {
			// Maps 0xc0..0xff onto U+0410..U+044F: 0xc0 + 848 = 1040 = 0x410.
			return (char) (c >= 0xc0 ? c + 848 : c);
		}

		// Lead bytes from 0xe0 take two continuation bytes, and those from 0xc0 take one. Bytes
		// below 0xc0 come back unchanged.
		if (c >= 0xe0) {
			c = (c & 0x0f) << 12 | (b[TextStream.position++] & 0x3f) << 6 | b[TextStream.position++] & 0x3f;
		} else if (c >= 0xc0) {
			c = (c & 0x1f) << 6 | b[TextStream.position++] & 0x3f;
		}
		return (char) c;
	}

	/**
	 * Moves back one character and returns it; the read position is left at its start. In UTF-8
	 * continuation bytes (10xxxxxx) are stepped over to reach the first byte.
	 */
	public char previousChar() throws IOException {
		if (TextStream.position <= 0) {
			return 0xffff;
		}

		TextStream.position--;
		if (utf8) {
			while (TextStream.position > 0 && (TextStream.buffer[TextStream.position] & 0xc0) == 0x80) {
				TextStream.position--;
			}
		}

		// nextChar does the decoding, then the position goes back to the character's start.
		int start = TextStream.position;
		char c = nextChar();
		TextStream.position = start;
		return c;
	}
}
