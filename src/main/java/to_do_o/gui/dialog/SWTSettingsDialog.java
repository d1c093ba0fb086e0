package to_do_o.gui.dialog;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;

/**
 * The settings dialog of the desktop: the common rows plus the tray, desktop widget and tree
 * settings.
 */
public final class SWTSettingsDialog extends SettingsDialog {

	public SWTSettingsDialog(Shell parent) {
		super(parent);
	}

	@Override
	protected void addContentHook() {
		addSeparator();
		// This row is made first so the ShowTray row below can be given its button.
		Button quitToTray = addBooleanButton("Keep running in the tray:", "QuitToTray", "ShowTray", null);
		addBooleanButton("Show tray icon:", "ShowTray", null, quitToTray);
		addSeparator();
		// Hiding the main window at start needs the desktop widget shown at start.
		Button hideMainShell = addBooleanButton("Hide main window on start:", "HideMainShellOnStart",
				"ShowDesktopWidgetOnStart", null);
		// This is paired with the row above as ShowTray is with QuitToTray.
		addBooleanButton("Show desktop widget on start:", "ShowDesktopWidgetOnStart", null, hideMainShell);
		addBooleanButton("Desktop widget always on top:", "DesktopWidgetAlwaysOnTop", null, null);
		// Each choice is a list of colours, each followed by a comma.
		addDropDownCombo("Desktop widget shows:", "DesktopWidgetDisplayedColors",
				new String[] {"red,", "red,yellow,", "red,yellow,green,", "red,yellow,green,blue,"});
		addDropDownCombo("Sort desktop widget by:", "DesktopWidgetSortBy", new String[] {"None", "Text", "Color",
				"Date", "Color+Text", "Color+Date", "Date+Text", "Color+Date+Text"});
		addSeparator();
		// The labels say these take effect the next time a tree is loaded.
		addBooleanButton("Drag and drop (next load):", "EnableDragAndDrop", null, null);
		addBooleanButton("Break long lines (next load):", "AutoBreakLines", null, null);
	}
}
