package to_do_o.core.settings;

/**
 * Holds the one settings store of the program.
 */
public final class SettingsStoreSingleton {

	private static SettingsStore instance;

	private SettingsStoreSingleton() {
	}

	/**
	 * Synchronized, so concurrent first calls make only one store.
	 */
	public static synchronized SettingsStore getInstance() {
		if (instance == null)
			instance = new SettingsStore();
		return instance;
	}
}
