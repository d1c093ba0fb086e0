/*
 * Derives platform facts and file paths from system properties, and lazily builds a shared table
 * of default settings kept as strings; SWTConstants adds its own keys to the same table.
 */
package to_do_o.core;

import java.util.Hashtable;

public class Constants {
	public static final String OS = System.getProperty("os.name");
	public static final boolean EMBEDDED = !(OS.startsWith("Linux") || OS.startsWith("Windows") || OS.startsWith("Mac"));
	
	/**
	 * This property is null outside Java ME; DEFAULT_FILE then lies in user.home.
	 */
	private static String DEFAULT_PATH = System.getProperty("fileconn.dir.memorycard");
	/**
	 * Reads file.separator directly because FILE_SEPARATOR is declared further down and would
	 * still be null when this initializer runs; e.g. user.home "/home/u" gives
	 * "/home/u/to_do_o.xml".
	 */
	private static String DEFAULT_FILE = (DEFAULT_PATH != null ? DEFAULT_PATH : (System
			.getProperty("user.home") + System.getProperty("file.separator"))) + "to_do_o.xml";
	
	public static final String FILE_SEPARATOR = System.getProperty("file.separator");
	
	static {
		String syncFile = (DEFAULT_PATH != null ? DEFAULT_PATH : (System
				.getProperty("user.home") + FILE_SEPARATOR))
				+ "to_do_o_sync.xml";
	}

	protected static Hashtable defaultSettings;

	public static final String LINE_SEPARATOR = System
			.getProperty("line.separator");
	
	/**
	 * Fills the table once, on the first call; every later call returns that same table, so a
	 * value a caller changes is seen everywhere, e.g. ItemMoveDelay holds "1", not an int.
	 */
	public static Hashtable getDefaultSettings() {
		if (defaultSettings == null) {
			defaultSettings = new Hashtable();
			defaultSettings.put("ItemPlacement", "Top");
			defaultSettings.put("TreeItemPlacement", "Top");
			defaultSettings.put("ItemMoveDelay", String.valueOf(1));
			defaultSettings.put("FileName", DEFAULT_FILE);
			defaultSettings.put("SaveOnClose", String.valueOf(true));
			defaultSettings.put("ConfirmAllActions", String.valueOf(true));
			defaultSettings.put("DrawDates", String.valueOf(true));
		}
		return defaultSettings;
	}

}
