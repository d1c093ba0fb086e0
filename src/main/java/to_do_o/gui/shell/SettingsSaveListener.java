package to_do_o.gui.shell;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

import to_do_o.core.settings.SettingsStore;
import to_do_o.core.settings.SettingsStoreSingleton;

/**
 * The class <code>SettingsSaveListener</code> is used to store the settings of
 * the desktop widget upon its disposal.
 * 
 * @see DisposeListener
 */
final class SettingsSaveListener implements DisposeListener {

	private DesktopWidget owner;

	/**
	 * Class constructor specifying the owner {@link DesktopWidget} object.
	 * 
	 * @param owner The owner {@link DesktopWidget} object.
	 */
	SettingsSaveListener(DesktopWidget owner) {
		this.owner = owner;
	}

	/**
	 * Runs while the shell is being disposed, so its size and location can still be read.
	 */
	public final void widgetDisposed(DisposeEvent event) {
		SettingsStore settings = SettingsStoreSingleton.getInstance();
		settings.set("DesktopWidgetWidth", String.valueOf(owner.shell
				.getSize().x));
		settings.set("DesktopWidgetHeight", String.valueOf(owner.shell
				.getSize().y));
		settings.set("DesktopWidgetX", String.valueOf(owner.shell
				.getLocation().x));
		settings.set("DesktopWidgetY", String.valueOf(owner.shell
				.getLocation().y));
		settings.storeSettings();
	}
}
