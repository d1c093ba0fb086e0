/*
 * Drives the desktop widget and the tray menu against a real main window loaded from a fixed XML
 * file of six items. The widget is read back by finding its shell by title and joining the second
 * column of its table rows. Each assertion therefore compares an ordered, comma-separated list of
 * texts. Display and sort settings are changed in the shared settings store, and the widget is
 * closed and reopened so it is rebuilt from them. Other tests check that edits in the main tree, a
 * File Load and tray commands reach the widget.
 */
package to_do_o.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.GregorianCalendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.Before;
import org.junit.Test;

import to_do_o.core.settings.SettingsStoreSingleton;
import to_do_o.gui.shell.DesktopWidget;
import to_do_o.gui.shell.SWTMainShell;
import to_do_o.gui.tree.ToDoItem;

/**
 * The desktop widget's rows and the tray menu, with the real main window.
 */
public class DesktopWidgetAndTrayTest extends to_do_o.GuiTestSupport {

	/**
	 * GregorianCalendar counts months from zero, so 2 is March and 1 is February. Items 1 and 6
	 * fall on the same day, with 6 at 18:00. Item 4 is done, and red item 6 sits under green item
	 * 5, so filtering by color and done state can be seen together.
	 */
	private static final String XML = "<?xml version='1.0' encoding='utf8' ?><root max_id=\"6\">"
			+ "<to-do id=\"1\" color=\"red\" date=\"" + new GregorianCalendar(2024, 2, 7).getTimeInMillis() + "\">Pay rent</to-do>"
			+ "<to-do id=\"2\" color=\"red\" date=\"" + new GregorianCalendar(2024, 1, 1).getTimeInMillis() + "\">Buy milk</to-do>"
			+ "<to-do id=\"3\" color=\"yellow\" date=\"" + new GregorianCalendar(2024, 4, 1).getTimeInMillis() + "\">Call Bob</to-do>"
			+ "<to-do id=\"4\" color=\"red\" done=\"true\">Done thing</to-do>"
			+ "<to-do id=\"5\" color=\"green\">Water plants<to-do id=\"6\" color=\"red\" date=\""
			+ new GregorianCalendar(2024, 2, 7, 18, 0).getTimeInMillis() + "\">Find can</to-do></to-do></root>";

	private SWTMainShell main;
	private DesktopWidget widget;

	@Before
	public void openMainShell() throws IOException {
		// With dates off, row texts carry no date prefix and compare as plain item texts.
		SettingsStoreSingleton.getInstance().set("DrawDates", "false");
		writeDefaultXml(XML);
		main = new SWTMainShell(display);
		widget = new DesktopWidget(display, main.getToDoTree());
	}

	/**
	 * Scans all shells of the display by title instead of using the widget field, so only an open,
	 * undisposed widget window counts; with none open the result is an empty string.
	 */
	private static String rows() {
		StringBuilder rows = new StringBuilder();
		for (Shell shell : display.getShells())
			if (!shell.isDisposed() && "To-Do-O Desktop Widget".equals(shell.getText()))
				for (TableItem row : find(shell, Table.class, null).getItems())
					rows.append(row.getText(1)).append(", ");
		return rows.toString();
	}

	private String rowsSortedBy(String sortBy) {
		// The sort order is read when the widget opens, so it must be closed and reopened for the
		// new setting to show.
		SettingsStoreSingleton.getInstance().set("DesktopWidgetSortBy", sortBy);
		widget.close();
		widget.open();
		return rows();
	}

	@Test
	public void widgetShowsOpenItemsOfTheChosenColorsSorted() {
		// Only open red and yellow items show: Done thing is done and Water plants is green, yet
		// its red child Find can still appears.
		SettingsStoreSingleton.getInstance().set("DesktopWidgetDisplayedColors", "red,yellow,");
		assertEquals("Pay rent, Buy milk, Call Bob, Find can, ", rowsSortedBy("None"));
		assertEquals("Buy milk, Call Bob, Find can, Pay rent, ", rowsSortedBy("Text"));
		// Red rows come first in tree order, and yellow Call Bob comes last.
		assertEquals("Pay rent, Buy milk, Find can, Call Bob, ", rowsSortedBy("Color"));
		// later days first; Pay rent and Find can share a day
		assertEquals("Call Bob, Pay rent, Find can, Buy milk, ", rowsSortedBy("Date"));
		assertEquals("Buy milk, Find can, Pay rent, Call Bob, ", rowsSortedBy("Color+Text"));
		// Red rows by day, later first: Pay rent and Find can on March 7, then Buy milk in
		// February, with the only yellow row last.
		assertEquals("Pay rent, Find can, Buy milk, Call Bob, ", rowsSortedBy("Color+Date"));
		// Date+Text breaks the March 7 tie by text, so Find can now comes before Pay rent.
		assertEquals("Call Bob, Find can, Pay rent, Buy milk, ", rowsSortedBy("Date+Text"));
		assertEquals("Find can, Pay rent, Buy milk, Call Bob, ", rowsSortedBy("Color+Date+Text"));

		SettingsStoreSingleton.getInstance().set("DesktopWidgetDisplayedColors", "red,");
		assertEquals("Pay rent, Buy milk, Find can, ", rowsSortedBy("None"));
		// The first row of a red item is painted with the system dark red background.
		for (Shell shell : display.getShells())
			if ("To-Do-O Desktop Widget".equals(shell.getText()))
				assertEquals(display.getSystemColor(SWT.COLOR_DARK_RED),
						find(shell, Table.class, null).getItem(0).getBackground(0));
	}

	@Test
	public void widgetFollowsTheMainTreeAlsoAfterLoad() throws Exception {
		new ToDoOTray(display, main, widget);
		widget.open();
		// Call Bob, the third top-level item, is yellow and absent until it is turned red; the
		// widget picks that up without being reopened.
		assertEquals("Pay rent, Buy milk, Find can, ", rows());
		((ToDoItem) main.getToDoTree().getChildItems(null)[2]).setIconColor("red");
		assertEquals("Pay rent, Buy milk, Call Bob, Find can, ", rows());
		// the open sub-item of a done item that moves stays in the widget
		((ToDoItem) main.getToDoTree().getChildItems(null)[4]).markDone(true);
		// With no selection, Move Done To Bottom works on the top level, moving the now-done Water
		// plants down.
		main.getToDoTree().getTree().deselectAll();
		select(main.getToDoTree().getTree().getShell().getMenuBar(), "Tools", "Move Done To Bottom");
		assertEquals("Pay rent, Buy milk, Call Bob, Find can, ", rows());

		writeDefaultXml(XML.replace("Buy milk", "Buy bread"));
		select(main.getToDoTree().getTree().getShell().getMenuBar(), "File", "Load");
		// Loading goes through the menu and the display is pumped so the widget can rebuild; the
		// new text proves its rows come from the reloaded tree.
		pump(100);
		assertEquals("Pay rent, Buy bread, Find can, ", rows());
	}

	@Test
	public void trayMenuShowsTheWindowOpensTheWidgetAndExits() {
		SettingsStoreSingleton.getInstance().set("ShowTray", "true");
		ToDoOTray tray = new ToDoOTray(display, main, widget);
		// An unsaved entry makes closing ask; the queued Yes saves it, so Sort mail is in the file
		// the reopened window loads.
		main.getToDoTree().createTreeEntry("Sort mail", "to-do");
		answer("Yes", null);
		main.closeShell();
		assertTrue(main.isDisposed());
		select(tray.menu, "Show Main Window");
		assertFalse(main.isDisposed());
		select(tray.menu, "Desktop Widget");
		assertEquals("Pay rent, Buy milk, Find can, ", rows());
		((ToDoItem) main.getToDoTree().getChildItems(null)[3]).setIconColor("red");
		assertEquals("Pay rent, Buy milk, Call Bob, Find can, ", rows());
		// the reopened window counts changes from its own start
		assertEquals("To-Do-O *", main.getToDoTree().getTree().getShell().getText());

		// The color change makes Exit ask again; No closes without saving, and the window, widget
		// and tray all end disposed.
		answer("No", null);
		select(tray.menu, "Exit");
		assertTrue(main.isDisposed() && widget.isDisposed() && tray.isDisposed());
	}
}
