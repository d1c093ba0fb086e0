package to_do_o.core.config;

import java.util.HashMap;
import java.util.Hashtable;

import to_do_o.core.Constants;

public class SWTConstants extends Constants {
	public static final boolean IS_WINDOWS = OS.startsWith("Windows");
	/**
	 * Hildon means Linux on an arm architecture; the equals call fails if os.arch is unset.
	 */
	public static final boolean IS_HILDON = OS.startsWith("Linux")
			&& System.getProperty("os.arch").equals("arm");
	public static final String LINE_SEPARATOR = System
			.getProperty("line.separator");
  
	private static String USER_HOME = System.getProperty("user.home");
	private static String FILE_SEPARATOR = Constants.FILE_SEPARATOR;
	
	/** The path where To-do-Oo files, such as properties etc. are staying. */
	public static final String TODO_O_HOME = USER_HOME + FILE_SEPARATOR + "to-do-o";
	/** The default XML file for To-do-Oo. */
	public static final String DEFAULT_XML_FILE = TODO_O_HOME + FILE_SEPARATOR +
				"default.xml";
	/** The properties file for To-do-Oo settings. */
	public static final String PROPERTIES_FILE = TODO_O_HOME + FILE_SEPARATOR +
				"to-do-o.properties";
	/** The file for incoming XML data. */
	public static final String INCOMING_XML_FILE = TODO_O_HOME + FILE_SEPARATOR +
				"incoming.xml";
	/** The file containing the merged XML data. */
	public static final String MERGED_XML_FILE = TODO_O_HOME + FILE_SEPARATOR +
				"merged.xml";
	
	/** The path of the keystore file. */
	public static final String KEYSTORE_FILE = TODO_O_HOME + FILE_SEPARATOR +
				"keystore";
	/** The path of the truststore file. */
	public static final String TRUSTSTORE_FILE = TODO_O_HOME + FILE_SEPARATOR +
				"truststore";
	private static boolean SETTINGS_INITIALIZED = false;
	
	/**
	 * Adds desktop keys to the base table from Constants once; the flag guards against putting
	 * them again, but entries changed by callers are not reset.
	 */
	public static Hashtable<String, String> getDefaultSettings() {
		if (defaultSettings == null) {
			// Filling the inherited static table here ensures the puts below never hit a null
			// table.
			Constants.getDefaultSettings();
		}
		
		if (!SETTINGS_INITIALIZED) {
			defaultSettings.put("QuitToTray", String.valueOf(false));
			defaultSettings.put("ShowTray", String.valueOf(true));
			defaultSettings.put("HideMainShellOnStart", String.valueOf(false));
			defaultSettings.put("ShowDesktopWidgetOnStart", String.valueOf(false));
			defaultSettings.put("DesktopWidgetAlwaysOnTop", String.valueOf(true));
			
			defaultSettings.put("DesktopWidgetWidth", String.valueOf(200));
			defaultSettings.put("DesktopWidgetHeight", String.valueOf(130));
			defaultSettings.put("DesktopWidgetX", String.valueOf(30));
			defaultSettings.put("DesktopWidgetY", String.valueOf(30));
			defaultSettings.put("DesktopWidgetDisplayedColors", "red,");
			defaultSettings.put("DesktopWidgetSortBy", "None");

			// "MainShelltWidth" and "MainShelltHeight" are the real key names; readers must use
			// the same spelling.
			defaultSettings.put("MainShelltWidth", String.valueOf(640));
			defaultSettings.put("MainShelltHeight", String.valueOf(480));
			defaultSettings.put("MainShellX", String.valueOf(40));
			defaultSettings.put("MainShellY", String.valueOf(40));
			defaultSettings.put("EnableDragAndDrop", String.valueOf(true));
			defaultSettings.put("AutoBreakLines", String.valueOf(false));
			// The sync client asks for a waiting copy at this address; 127.0.0.1 finds one on the
			// same machine.
			defaultSettings.put("SyncAddress", "255.255.255.255");
			
			SETTINGS_INITIALIZED = true;
		}
			
		return defaultSettings;
	}

	/**
	 * Higher numbers mean higher priority: red 3 down to blue 0, with a null color ranking like
	 * blue.
	 */
	public static final HashMap<String, Integer> COLOR_ORDER = new HashMap<String, Integer>();
	static {
		// The computed path is not kept, so these two lines have no lasting effect.
		String packagePath = SWTConstants.class.getPackage().getName();
		packagePath = packagePath.replace(".", FILE_SEPARATOR) + FILE_SEPARATOR + "log4j.properties";
		
		COLOR_ORDER.put("red",3);
		COLOR_ORDER.put("yellow",2);
		COLOR_ORDER.put("green",1);
		COLOR_ORDER.put("blue",0);
		// HashMap accepts a null key, so lookups for an element without a color return 0.
		COLOR_ORDER.put(null, 0);
	}
}
