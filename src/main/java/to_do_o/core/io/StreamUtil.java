package to_do_o.core.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class copies streams into other streams or into files.
 */
public final class StreamUtil {

	private StreamUtil() {
	}

	/**
	 * Copies all bytes of the input into the output, flushes the output and closes the input. The output
	 * stays open, e.g. for the socket it belongs to.
	 * 
	 * @param in
	 *            the stream to read.
	 * @param out
	 *            the stream to write.
	 * @throws IOException
	 *             Raised while reading or writing.
	 */
	public static void writeInputStreamToOutputStream(InputStream in, OutputStream out) throws IOException {
		copy(in, out);
		// The output is flushed but not closed, so a socket's stream stays usable after the copy.
		out.flush();
		in.close();
	}

	/**
	 * Writes all bytes of the input into the file, making its folder, and closes the file and the input.
	 * 
	 * @param in
	 *            the stream to read.
	 * @param path
	 *            the path of the file to write.
	 * @throws IOException
	 *             Raised while reading or writing.
	 */
	public static void writeInputStreamToFile(InputStream in, String path) throws IOException {
		File file = new File(path).getAbsoluteFile();
		// The path is made absolute first, so a bare file name still has a parent folder to make.
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		copy(in, out);
		out.close();
		in.close();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Only the bytes read each time are written, so a short last read of 100 bytes writes 100.
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
}
