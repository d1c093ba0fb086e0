package to_do_o.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

import to_do_o.core.settings.SettingsStoreSingleton;
import to_do_o.gui.shell.DesktopWidget;
import to_do_o.gui.shell.MainShell;

/**
 * The tray icon, when "ShowTray" is set and the desktop has a tray: its menu shows the main
 * window again, opens the desktop widget and exits. It also hands the desktop widget the main
 * window's current tree, again each time the main window replaces its tree.
 */
public final class ToDoOTray {

	private final Display display;
	private final MainShell mainShell;
	private final DesktopWidget desktopWidget;
	private TrayItem trayItem;
	/** The tray item's menu; null without a tray item. */
	Menu menu;

	public ToDoOTray(Display display, MainShell mainShell, DesktopWidget desktopWidget) {
		this.display = display;
		this.mainShell = mainShell;
		this.desktopWidget = desktopWidget;
		// This runs even without a tray, so the desktop widget always gets the tree.
		handTreeToDesktopWidget();

		Tray tray = display.getSystemTray();
		// Without a tray there is no tray item and no menu, and isDisposed() reports true.
		if (tray == null || !SettingsStoreSingleton.getInstance().getBoolean("ShowTray"))
			return;
		trayItem = new TrayItem(tray, SWT.NONE);
		trayItem.setImage(IconProvider.getIconImage("/icons/small_icon.png"));
		trayItem.setToolTipText("To-Do-O");
		// The menu belongs to a hidden shell of its own, so it outlives the main window.
		menu = new Menu(new Shell(display), SWT.POP_UP);
		addMenuItem("Show Main Window", new Listener() {
			public final void handleEvent(Event event) {
				showMainShell();
			}
		});
		addMenuItem("Desktop Widget", new Listener() {
			public final void handleEvent(Event event) {
				ToDoOTray.this.desktopWidget.open();
			}
		});
		new MenuItem(menu, SWT.SEPARATOR);
		addMenuItem("Exit", new Listener() {
			public final void handleEvent(Event event) {
				exit();
			}
		});
		// MenuDetect is the platform's context-menu gesture on the icon.
		trayItem.addListener(SWT.MenuDetect, new Listener() {
			public final void handleEvent(Event event) {
				menu.setVisible(true);
			}
		});
	}

	private void addMenuItem(String text, Listener listener) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(text);
		item.addListener(SWT.Selection, listener);
	}

	/**
	 * Gives the desktop widget the main window's tree and rebuilds it; when that tree is
	 * disposed, the tree that replaces it is handed on after the replacement is loaded.
	 */
	private void handTreeToDesktopWidget() {
		desktopWidget.setToDoTree(mainShell.getToDoTree());
		Event rebuild = new Event();
		rebuild.type = SWT.Modify;
		// A Modify event built here, not sent by any widget.
		desktopWidget.handleEvent(rebuild);
		mainShell.getToDoTree().addListener(SWT.Dispose, new Listener() {
			public final void handleEvent(Event event) {
				// The handover is deferred until after the current dispose event, so the replacing
				// tree can be loaded first.
				display.asyncExec(new Runnable() {
					public final void run() {
						// A closed main window has no tree; showMainShell() hands one on after
						// reopening.
						if (!mainShell.isDisposed())
							handTreeToDesktopWidget();
					}
				});
			}
		});
	}

	private void showMainShell() {
		// Only a closed window is reopened; an open one is left as it is.
		if (mainShell.isDisposed()) {
			mainShell.openShell();
			handTreeToDesktopWidget();
		}
	}

	/** Closes the main window (which may ask to save), then the widget and the tray. */
	private void exit() {
		if (!mainShell.isDisposed())
			mainShell.closeShell();
		// This is checked again because the window may still be open after closeShell(). In that
		// case nothing else is closed.
		if (mainShell.isDisposed()) {
			desktopWidget.close();
			// trayItem is set here, since exit() is reached only from the menu, which exists only
			// with a tray item.
			trayItem.dispose();
		}
	}

	public boolean isDisposed() {
		return trayItem == null || trayItem.isDisposed();
	}

	/**
	 * @return true for "true" in any case, as settings store booleans
	 */
	public static boolean getBooleanValue(String value) {
		// This matches "true" in any case; null and anything else give false.
		return Boolean.parseBoolean(value);
	}
}
