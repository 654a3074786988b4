/*
 * Extends the platform stream connection with file operations: opening plain or data streams for
 * reading and writing, querying size, listing entries and checking existence.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.StreamConnection;

/** A stream connection to a file. */
public interface FileConnection2 extends StreamConnection {
	public InputStream openInputStream();

	public DataInputStream openDataInputStream();

	public OutputStream openOutputStream();

	public DataOutputStream openDataOutputStream();

	public long getFileSize();

	/**
	 * Returns a raw Enumeration, so callers must cast each element to use it.
	 */
	public Enumeration listFiles();

	public boolean exists();
}
