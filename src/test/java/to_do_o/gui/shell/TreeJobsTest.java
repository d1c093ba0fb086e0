/*
 * Drives the New, Item and Tools menus of a real main window opened on a five-item XML file. Tree
 * items are selected through choose, so the window's selection listeners run, and dialogs are
 * answered with queued answers. Outcomes are read from the item objects, their tree items and
 * images, and the menu entries' enabled state. The XML written by saving to the default file is
 * checked as well.
 */
package to_do_o.gui.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.Before;
import org.junit.Test;

import to_do_o.GuiTestSupport;
import to_do_o.core.config.SWTConstants;
import to_do_o.core.settings.SettingsStoreSingleton;
import to_do_o.gui.IconProvider;
import to_do_o.gui.tree.AbstractItem;
import to_do_o.gui.tree.ToDoItem;

/**
 * The New, Item and Tools menus through the real main window, its dialogs and tree.
 */
public class TreeJobsTest extends GuiTestSupport {

	/**
	 * Month 2 is March, because GregorianCalendar counts months from zero.
	 */
	private static final long MARCH_7 = new GregorianCalendar(2024, 2, 7).getTimeInMillis();
	/**
	 * Ids are not in document order: the note is 2 while its earlier sibling is 3. Checks on ids
	 * therefore show that items keep their own ids, and max_id 5 means new entries start at 6.
	 */
	private static final String XML = "<?xml version='1.0' encoding='utf8' ?><root max_id=\"5\">"
			+ "<to-do id=\"1\" color=\"red\">Buy milk<to-do id=\"3\" done=\"true\">Find shop</to-do>"
			+ "<note id=\"2\">The fresh one</note></to-do><to-do id=\"4\" color=\"green\" done=\"true\">Call Bob</to-do>"
			+ "<to-do id=\"5\" date=\"" + MARCH_7 + "\">Pay rent</to-do></root>";

	private SWTMainShell main;

	@Before
	public void openMainShell() throws IOException {
		writeDefaultXml(XML);
		main = new SWTMainShell(display);
	}

	private AbstractItem item(int... path) {
		AbstractItem item = null;
		for (int index : path)
			item = main.getToDoTree().getChildItems(item)[index];
		return item;
	}

	private String[] texts(AbstractItem parent) {
		AbstractItem[] items = main.getToDoTree().getChildItems(parent);
		String[] texts = new String[items.length];
		for (int i = 0; i < items.length; i++)
			texts[i] = items[i].getText();
		return texts;
	}

	private void choose(AbstractItem item) {
		// Setting the selection in code sends no event, so a Selection event is fired by hand for
		// the listeners that update the menus.
		main.getToDoTree().getTree().setSelection(item.getTreeItem());
		Event event = new Event();
		event.item = item.getTreeItem();
		main.getToDoTree().getTree().notifyListeners(SWT.Selection, event);
	}

	private void menu(String... path) {
		select(main.shell.getMenuBar(), path);
	}

	/**
	 * Searches top-level menus and their direct entries only, returning null when nothing matches.
	 */
	private MenuItem entry(String menu, String text) {
		for (MenuItem top : main.shell.getMenuBar().getItems())
			if (top.getText().equals(menu))
				for (MenuItem item : top.getMenu().getItems())
					if (item.getText().equals(text))
						return item;
		return null;
	}

	private String savedXml() throws IOException {
		main.getToDoTree().saveTreeToRecordStore();
		return read(SWTConstants.DEFAULT_XML_FILE);
	}

	@Test
	public void newMainEntryGoesTopOrBottomWithFreshIds() throws IOException {
		// New top-level entries go first by default and last with TreeItemPlacement Bottom. Cancel
		// and an empty text add nothing and use no id, so First takes 6, Last takes 7, and max_id
		// ends at 7.
		answer("OK", "First");
		menu("New", "Main To-Do Entry");
		SettingsStoreSingleton.getInstance().set("TreeItemPlacement", "Bottom");
		answer("OK", "Last");
		menu("New", "Main To-Do Entry");
		answer("Cancel", null);
		menu("New", "Main To-Do Entry");
		answer("OK", "");
		menu("New", "Main To-Do Entry");

		assertEquals("[First, Buy milk, Call Bob, Pay rent, Last]", Arrays.toString(texts(null)));
		assertTrue(main.shell.getText().endsWith(" *"));
		String xml = savedXml();
		assertTrue(xml.contains("max_id=\"7\""));
		assertTrue(xml.contains("<root max_id=\"7\"><to-do id=\"6\">First</to-do><to-do id=\"1\""));
		assertTrue(xml.contains("<to-do id=\"7\">Last</to-do></root>"));
	}

	@Test
	public void newSubEntriesGoBelowTheSelectionAndNeedOne() throws IOException {
		// Sub entries go under the selected item: first by default, last with ItemPlacement
		// Bottom.
		choose(item(0));
		answer("OK", "Ask Ann");
		menu("New", "Sub", "To-Do");
		SettingsStoreSingleton.getInstance().set("ItemPlacement", "Bottom");
		answer("OK", "Skimmed");
		menu("New", "Sub", "Note");

		assertEquals("[Ask Ann, Find shop, The fresh one, Skimmed]", Arrays.toString(texts(item(0))));
		assertTrue(savedXml().contains(">Buy milk<to-do id=\"6\">Ask Ann</to-do><to-do id=\"3\""));
		// The file was just written by savedXml, so reading it again is enough.
		assertTrue(read(SWTConstants.DEFAULT_XML_FILE).contains("<note id=\"7\">Skimmed</note></to-do>"));

		main.getToDoTree().getTree().deselectAll();
		// With nothing selected no dialog opens, so the queued Cancel is never used and only two
		// answers are counted.
		answer("Cancel", null);
		menu("New", "Sub", "To-Do");
		assertEquals(2, answered);
	}

	@Test
	public void editChangesTheText() throws IOException {
		choose(item(1));
		answer("OK", "Call Bob twice");
		menu("Item", "Edit");
		// An empty text leaves the current text in place.
		answer("OK", "");
		menu("Item", "Edit");
		assertEquals("Call Bob twice", item(1).getText());
		// The done attribute is kept when the text changes.
		assertTrue(savedXml().contains("done=\"true\">Call Bob twice</to-do>"));
	}

	@Test
	public void setIconChangesIconAndColor() throws IOException {
		choose(item(2));
		// The answer names the color. assertSame checks that the tree item shows the very Image
		// that IconProvider returns for that path.
		answer("yellow", null);
		menu("Item", "Set Icon");
		assertEquals("yellow", ((ToDoItem) item(2)).getIconColor());
		assertSame(IconProvider.getIconImage("/icons/to-do_yellow.png"), item(2).getTreeItem().getImage());
		assertTrue(savedXml().contains("color=\"yellow\">Pay rent"));
	}

	@Test
	public void dateShowsWithTheRealMonthAndCanBeDeleted() throws IOException {
		// The date is drawn before the text in year-month-day form, so the zero-based month 2
		// shows as 03.
		assertEquals("2024-03-07 Pay rent", item(2).getTreeItem().getText());
		choose(item(2));
		// the dialog opens on the item's date
		answer("OK", null);
		menu("Item", "Date", "Set Date");
		assertEquals(MARCH_7, ((ToDoItem) item(2)).getDate().getTime());

		// Deleting the date also removes the date attribute from the saved XML.
		menu("Item", "Date", "Delete Date");
		assertEquals("Pay rent", item(2).getTreeItem().getText());
		assertFalse(savedXml().contains("date="));

		// With DrawDates false, setting a date leaves the displayed text without a date prefix.
		SettingsStoreSingleton.getInstance().set("DrawDates", "false");
		((ToDoItem) item(2)).setDate(new Date(MARCH_7));
		assertEquals("Pay rent", item(2).getTreeItem().getText());
	}

	@Test
	public void markDoneAndToDoAskWhileConfirmAllActionsIsOn() throws IOException {
		SettingsStoreSingleton.getInstance().set("ConfirmAllActions", "true");
		choose(item(2));
		// While ConfirmAllActions is on, answering No leaves the item open.
		answer("No", null);
		menu("Item", "Mark Done");
		assertFalse(((ToDoItem) item(2)).isDone());
		answer("Yes", null);
		menu("Item", "Mark Done");
		assertTrue(((ToDoItem) item(2)).isDone());
		// A done item with no color attribute shows the blue done icon.
		assertSame(IconProvider.getIconImage("/icons/to-do_done_blue.png"), item(2).getTreeItem().getImage());
		assertTrue(savedXml().contains("done=\"true\">Pay rent"));

		answer("Yes", null);
		menu("Item", "Mark To-Do");
		// Mark To-Do writes done="false" instead of dropping the attribute.
		assertTrue(savedXml().contains("done=\"false\">Pay rent"));
	}

	@Test
	public void markAllReachesChildrenNotYetExpanded() throws IOException {
		// Find shop was never expanded, yet both commands still reach it, and the selection stays
		// on Buy milk.
		choose(item(0));
		menu("Tools", "Mark All To-Do");
		assertTrue(savedXml().contains("done=\"false\">Buy milk<to-do id=\"3\" done=\"false\">Find shop"));
		menu("Tools", "Mark All Done");
		assertTrue(savedXml().contains("done=\"true\">Buy milk<to-do id=\"3\" done=\"true\">Find shop"));
		assertSame(item(0), main.getToDoTree().getSelection());
	}

	@Test
	public void cutAndCopyPasteBelowTheTarget() throws IOException {
		// Paste puts the entry first among the chosen item's children. The copy of Pay rent gets
		// the new id 6 while the original stays on the top level. The cut Call Bob keeps id 4 and
		// leaves the top level.
		choose(item(2));
		menu("Item", "Copy");
		choose(item(0));
		menu("Item", "Paste");
		choose(item(1));
		menu("Item", "Cut");
		choose(item(0));
		menu("Item", "Paste");

		assertEquals("[Buy milk, Pay rent]", Arrays.toString(texts(null)));
		assertEquals("[Call Bob, Pay rent, Find shop, The fresh one]", Arrays.toString(texts(item(0))));
		String xml = savedXml();
		assertTrue(xml.contains(">Buy milk<to-do id=\"4\" color=\"green\" done=\"true\">Call Bob</to-do><to-do id=\"6\" date="));
		// Call Bob appears once, so the cut removed it from its old place.
		assertEquals(1, xml.split(">Call Bob<").length - 1);

		// a cut item is not pasted below its own child
		choose(item(0));
		menu("Item", "Cut");
		choose(item(0, 2));
		menu("Item", "Paste");
		assertEquals(xml, savedXml());
	}

	@Test
	public void deleteAndDeleteDoneItems() throws IOException {
		SettingsStoreSingleton.getInstance().set("ConfirmAllActions", "true");
		choose(item(2));
		answer("Yes", null);
		// Delete removes Pay rent. Delete Done Items on Buy milk removes only its done child Find
		// shop and leaves the done top-level Call Bob. The All variant then removes done items
		// everywhere.
		menu("Item", "Delete");
		choose(item(0));
		answer("Yes", null);
		menu("Tools", "Delete Done Items");
		assertEquals("[Buy milk, Call Bob]", Arrays.toString(texts(null)));
		assertEquals("[The fresh one]", Arrays.toString(texts(item(0))));

		answer("Yes", null);
		menu("Tools", "Delete All Done Items");
		assertEquals("[Buy milk]", Arrays.toString(texts(null)));
		assertFalse(savedXml().contains("Call Bob"));
	}

	@Test
	public void moveDoneItemsToTheBottomOfTheirLevel() throws IOException {
		main.getToDoTree().getTree().deselectAll();
		// With nothing selected, the move works on the top level, and done Call Bob goes after Pay
		// rent.
		menu("Tools", "Move Done To Bottom");
		assertEquals("[Buy milk, Pay rent, Call Bob]", Arrays.toString(texts(null)));
		choose(item(0));
		// The All variant moves Buy milk's done child after the note, and ids stay as they were.
		menu("Tools", "Move All Done To Bottom");
		assertEquals("[The fresh one, Find shop]", Arrays.toString(texts(item(0))));
		assertTrue(savedXml().contains("<note id=\"2\">The fresh one</note><to-do id=\"3\" done=\"true\">Find shop</to-do></to-do>"
				+ "<to-do id=\"5\""));
	}

	@Test
	public void menuEntriesFollowTheSelection() {
		// Item (0, 1) is the note: Set Icon is disabled for it while Edit stays enabled.
		choose(item(0, 1));
		assertFalse(entry("Item", "Set Icon").getEnabled());
		assertTrue(entry("Item", "Edit").getEnabled());
		// Call Bob is done, so Mark Done is off and Mark To-Do is on.
		choose(item(1));
		assertFalse(entry("Item", "Mark Done").getEnabled());
		assertTrue(entry("Item", "Mark To-Do").getEnabled());
		menu("Item", "Clear Selection");
		assertFalse(entry("Item", "Edit").getEnabled());
		// Changing the selection does not mark the tree as changed.
		assertFalse(main.shell.getText().endsWith(" *"));
	}
}
