package to_do_o.core.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import to_do_o.core.config.SWTConstants;
import to_do_o.core.io.FileNotFoundException;

/**
 * This class allows saving and loading the tree structures to the file system.
 */
public final class SWTToDoDocument extends ToDoDocument {
	
	/**
	 * Loads the document from the default XML file.
	 * @see ToDoDocument#loadFromRecordStore()
	 */
	public final void loadFromRecordStore() {
		// A missing default file is only printed, leaving the document empty.
		try {
			this.loadFromFile(SWTConstants.DEFAULT_XML_FILE);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the document from the given file path.
	 * @see ToDoDocument#loadFromFile(String)
	 */
	public final void loadFromFile(String filePath) throws to_do_o.core.io.FileNotFoundException {
		
		// Uses java.io instead of Java ME file connections; the path is a plain file path.
		try {
			File file = new File(filePath);
			
			InputStream in = new FileInputStream(file);
			loadFromInputStream(in);
			in.close();
			
			// A file without max_id gets ids assigned in document order and is rewritten right
			// away, so later loads find max_id.
			if (this.getMaxId() < 0) {
				recursivelyCreateIds(root);
				this.saveToFile(filePath);
			}
			
		} catch (IOException e) {
			// The java.io exception is converted so callers only deal with the project's own
			// FileNotFoundException type.
			if(e instanceof java.io.FileNotFoundException)
				throw new to_do_o.core.io.FileNotFoundException(e.getMessage());
			else e.printStackTrace();
		}
		
	}

	/**
	 * Saves the document to the given file path, creating missing directories.
	 * @see ToDoDocument#saveToFile(String)
	 */
	public final void saveToFile(String filePath) throws IOException {
		// FileOutputStream overwrites existing content, so no truncation is needed.
		File file = new File(filePath);
		if (!file.exists()) {
			// The absolute form has a parent also for a bare file name.
			File fPath = file.getAbsoluteFile().getParentFile();
			fPath.mkdirs();
			file.createNewFile();
		}
		
		OutputStream out = new FileOutputStream(file);
		saveToOutputStream(out);
		out.close();
	}
	
	/**
	 * Saves the document to the default XML file.
	 * @see ToDoDocument#saveToRecordStore()
	 */
	public final void saveToRecordStore() {
		try {
			saveToFile(SWTConstants.DEFAULT_XML_FILE);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
