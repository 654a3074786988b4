package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A TextStream read as UTF-8 text. A leading byte order mark is skipped.
 */
public final class Utf8Reader extends TextStream {
	/**
	 * Runs after super() has read the stream; TextReader keeps only the encoding.
	 */
	private TextReader reader = new TextReader(this, "UTF-8");

	/** True if the text starts with the UTF-8 byte order mark. */
	private boolean bom;

	/** See TextStream. A null stream gives an empty text without a byte order mark. */
	public Utf8Reader(int bufferSize, InputStream in, boolean unused) throws IOException {
		super(bufferSize, in, unused);
		// Bytes past size are zero, so a text shorter than three bytes never matches, as long as
		// the array has three bytes.
		bom = buffer[0] == (byte) 0xef && buffer[1] == (byte) 0xbb && buffer[2] == (byte) 0xbf;
		if (bom) {
			// readChar then starts after the mark.
			position = 3;
		}
	}

	/** Returns true if the text started with the UTF-8 byte order mark. */
	public boolean hasBom() {
		return bom;
	}

	/** Returns the next character, or 0xffff at the end. */
	public char readChar() throws IOException {
		return reader.nextChar();
	}
}
