package to_do_o.core.settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import to_do_o.core.config.SWTConstants;

/**
 * Settings kept in SWTConstants.PROPERTIES_FILE; a key that is not stored there reads its value
 * from SWTConstants.getDefaultSettings().
 */
public final class SettingsStore {

	private final Properties properties = new Properties();

	/**
	 * Package-private: the store is made through SettingsStoreSingleton.
	 */
	SettingsStore() {
		// A missing or unreadable file leaves only the defaults.
		try {
			InputStream in = new FileInputStream(SWTConstants.PROPERTIES_FILE);
			properties.load(in);
			in.close();
		} catch (IOException e) {
			// nothing stored yet
		}
	}

	public String get(String key) {
		// A stored value wins over the default, and the defaults are asked again on each call.
		return properties.getProperty(key, SWTConstants.getDefaultSettings().get(key));
	}

	public boolean getBoolean(String key) {
		// Anything but "true" in any case, including a missing value, reads false.
		return Boolean.parseBoolean(get(key));
	}

	public int getInt(String key) {
		// A missing or non-numeric value throws NumberFormatException.
		return Integer.parseInt(get(key));
	}

	public void set(String key, String value) {
		// The value stays in memory only until storeSettings().
		properties.setProperty(key, value);
	}

	/**
	 * Writes all stored settings to the properties file, making its folder first.
	 */
	public void storeSettings() {
		File file = new File(SWTConstants.PROPERTIES_FILE);
		file.getParentFile().mkdirs();
		try {
			OutputStream out = new FileOutputStream(file);
			properties.store(out, "To-Do-O settings");
			out.close();
		} catch (IOException e) {
			// Write errors are printed, not thrown, and the values in memory stay as set.
			e.printStackTrace();
		}
	}
}
