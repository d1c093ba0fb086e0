package to_do_o.core.io;

import java.io.IOException;

/**
 * Thrown when a to-do file does not exist; an IOException, so callers may catch both together.
 */
public class FileNotFoundException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * This shares its simple name with java.io.FileNotFoundException; the import decides which one
	 * a file uses.
	 */
	public FileNotFoundException(String message) {
		super(message);
	}
}
