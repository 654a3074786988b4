package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

/** The text readers under the help viewer and the strings table: both encodings, both ways. */
public class TextReaderTest {

	/**
	 * Both readers return this value past either end of the text.
	 */
	private static final char END = 0xffff;

	private static TextReader open(String encoding, int... bytes) throws IOException {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++) {
			// The cast keeps the low 8 bits, so 0xc3 is stored as -61.
			b[i] = (byte) bytes[i];
		}
		// A buffer smaller than the text makes the stream grow it.
		return new TextReader(new TextStream(4, new ByteArrayInputStream(b), false), encoding);
	}

	private static void assertReadsBothWays(TextReader r, String text) throws IOException {
		// At the start, nothing lies behind the reader.
		assertEquals(END, r.previousChar());
		for (char c : text.toCharArray()) {
			assertEquals(c, r.nextChar());
		}
		assertEquals(END, r.nextChar());
		// Reading past the end keeps giving END.
		assertEquals(END, r.nextChar());
		for (int i = text.length() - 1; i >= 0; i--) {
			assertEquals(text.charAt(i), r.previousChar());
		}
		// Walking back over every character brings the shared stream position back to 0.
		assertEquals(0, TextStream.position);
		assertEquals(END, r.previousChar());
	}

	/**
	 * A buffer of 4 bytes makes the stream grow while it reads. Multi-byte characters must also be
	 * stepped over backwards.
	 */
	@Test
	public void utf8AndWindows1251ReadForwardsAndBackwards() throws IOException {
		// A, é (2 bytes), Ж (2 bytes), € (3 bytes), z
		assertReadsBothWays(open("UTF-8", 'A', 0xc3, 0xa9, 0xd0, 0x96, 0xe2, 0x82, 0xac, 'z'), "A\u00e9\u0416\u20acz");
		// А and я are the ends of the mapped letters; other bytes stay as they are.
		assertReadsBothWays(open("windows-1251", 0xc0, 'b', 0xff, '\n'), "\u0410b\u044f\n");
	}

	@Test
	public void utf8ReaderSkipsByteOrderMark() throws IOException {
		// The UTF-8 byte order mark EF BB BF is skipped. After 'N' only the '\n' is left.
		Utf8Reader bom = new Utf8Reader(2048, new ByteArrayInputStream(new byte[] {(byte) 0xef, (byte) 0xbb, (byte) 0xbf, 'N', '\n'}), false);
		assertTrue(bom.hasBom());
		assertEquals('N', bom.readChar());
		assertEquals(1, bom.available());

		Utf8Reader plain = new Utf8Reader(2048, new ByteArrayInputStream(new byte[] {(byte) 0xd0, (byte) 0x96}), false);
		assertFalse(plain.hasBom());
		assertEquals('\u0416', plain.readChar());

		// With no stream there is no mark, and the first read already gives END.
		Utf8Reader none = new Utf8Reader(2048, null, false);
		assertFalse(none.hasBom());
		assertEquals(END, none.readChar());
	}
}
