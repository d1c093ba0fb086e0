/*
 * Exercises the main window's File menu, exit prompt, settings and about dialogs and saved window
 * bounds. Each test opens a real main shell on a prepared XML file and selects menu entries.
 * Dialog answers are queued beforehand through answer and whenOpen. The file dialog is filled by
 * posting keystrokes from a repeating timer. Results are checked in the window title, where a
 * trailing asterisk marks unsaved changes, in the tree and in the files written to disk.
 */
package to_do_o.gui.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import to_do_o.GuiTestSupport;
import to_do_o.core.config.SWTConstants;
import to_do_o.core.settings.SettingsStoreSingleton;

/**
 * The File menu, the exit prompt, the settings and about dialogs and the window's place, through
 * the real main window.
 */
public class FileJobsTest extends GuiTestSupport {

	private static final String XML = "<?xml version='1.0' encoding='utf8' ?><root max_id=\"2\">"
			+ "<to-do id=\"1\">Buy milk</to-do><to-do id=\"2\">Call Bob</to-do></root>";

	/**
	 * A null xml leaves the default file as it stands, so a test can reopen what an earlier window
	 * saved.
	 */
	private SWTMainShell open(String xml) throws IOException {
		if (xml != null)
			writeDefaultXml(xml);
		return new SWTMainShell(display);
	}

	private static void change(SWTMainShell main) {
		// One new entry is enough to mark the tree as changed.
		main.getToDoTree().createTreeEntry("Pay rent", "to-do");
	}

	private static Properties storedSettings() throws IOException {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(SWTConstants.PROPERTIES_FILE)) {
			properties.load(in);
		}
		return properties;
	}

	@Test
	public void saveWritesTheFileAndLoadReadsIt() throws IOException {
		SWTMainShell main = open(XML);
		change(main);
		assertEquals("To-Do-O *", main.shell.getText());
		select(main.shell.getMenuBar(), "File", "Save");
		assertEquals("To-Do-O", main.shell.getText());
		// The new entry takes the next id after max_id 2.
		assertTrue(read(SWTConstants.DEFAULT_XML_FILE).contains("<to-do id=\"3\">Pay rent</to-do>"));

		writeDefaultXml(XML.replace("Call Bob", "Call Ann"));
		select(main.shell.getMenuBar(), "File", "Load");
		// Load replaces the tree instead of adding to it, so there are still two items.
		assertEquals(2, main.getToDoTree().getTree().getItemCount());
		assertEquals("Call Ann", main.getToDoTree().getTree().getItem(1).getText());
		assertEquals("File", main.shell.getMenuBar().getItem(0).getText());
	}

	/**
	 * Types the path into the file dialog that the menu entry opens, as the user would, and
	 * confirms it; types again every 1.5 s until the dialog has closed.
	 */
	private static void typeIntoFileDialog(SWTMainShell main, final String path, String... menu) {
		// The one-element array lets the timer read a flag that the outer method clears once
		// select returns. While the file dialog is open, the timer is what types into it.
		final boolean[] open = {true};
		display.timerExec(1500, new Runnable() {
			public void run() {
				if (!open[0])
					return;
				// Rescheduling before typing keeps retrying every 1.5 s, in case the dialog did
				// not take the keys yet.
				display.timerExec(1500, this);
				// Ctrl+L opens the file chooser's location field.
				post(SWT.KeyDown, '\0', SWT.CTRL);
				post(SWT.KeyDown, 'l', 'l');
				post(SWT.KeyUp, 'l', 'l');
				post(SWT.KeyUp, '\0', SWT.CTRL);
				for (char c : (path + "\r").toCharArray()) {
					// The carriage return goes with SWT.CR as key code so that it confirms the
					// path; every other character is its own key code.
					post(SWT.KeyDown, c, c == '\r' ? SWT.CR : c);
					post(SWT.KeyUp, c, c == '\r' ? SWT.CR : c);
				}
			}
		});
		select(main.shell.getMenuBar(), menu);
		open[0] = false;
	}

	private static void post(int type, char character, int keyCode) {
		Event key = new Event();
		key.type = type;
		key.character = character;
		key.keyCode = keyCode;
		// Display.post puts the event into the platform's input queue as if it were typed.
		display.post(key);
	}

	@Test
	public void exportAndImportThroughTheFileDialog() throws IOException {
		SWTMainShell main = open(XML);
		String exported = new File(SWTConstants.TODO_O_HOME, "exported.xml").getAbsolutePath();
		new File(exported).delete();
		typeIntoFileDialog(main, exported, "File", "Export");
		// The export writes exactly the text of the saved default file.
		assertEquals(read(SWTConstants.DEFAULT_XML_FILE), read(exported));
		// a bare file name is written in the working folder
		File bare = new File("exported-by-test.xml");
		try {
			main.getToDoTree().saveTreeToXMLFile(bare.getName());
			assertEquals(read(exported), read(bare.getPath()));
		} finally {
			bare.delete();
		}

		writeDefaultXml(XML.replace("Call Bob", "Call Ann"));
		typeIntoFileDialog(main, SWTConstants.DEFAULT_XML_FILE, "File", "Import");
		assertEquals("Call Ann", main.getToDoTree().getTree().getItem(1).getText());
		// After an Import the title shows unsaved changes.
		assertEquals("To-Do-O *", main.shell.getText());
	}

	@Test
	public void fileWithoutMaxIdGetsIdsInDocumentOrder() throws IOException {
		// Elements without ids are numbered in document order: the note inside Buy milk takes 2
		// before Call Bob takes 3, and max_id becomes 3. Opening the window rewrites the file,
		// which is why it can be read right away.
		open("<root><to-do>Buy milk<note>fresh</note></to-do><to-do>Call Bob</to-do></root>");
		assertTrue(read(SWTConstants.DEFAULT_XML_FILE).contains("<root max_id=\"3\"><to-do id=\"1\">Buy milk"
				+ "<note id=\"2\">fresh</note></to-do><to-do id=\"3\">Call Bob</to-do></root>"));
	}

	@Test
	public void missingFileStartsAnEmptyTree() throws IOException {
		SWTMainShell main = open(null);
		assertEquals(0, main.getToDoTree().getTree().getItemCount());
		change(main);
		select(main.shell.getMenuBar(), "File", "Save");
		// With no file present, numbering starts at id 1.
		assertTrue(read(SWTConstants.DEFAULT_XML_FILE).contains("<root max_id=\"1\"><to-do id=\"1\">Pay rent"));
	}

	@Test
	public void exitAsksToSaveChanges() throws IOException {
		SWTMainShell main = open(XML);
		change(main);
		// Cancel keeps the window open, and the No answered next closes it without saving.
		answer("Cancel", null);
		main.closeShell();
		assertFalse(main.isDisposed());
		answer("No", null);
		main.closeShell();
		assertTrue(main.isDisposed());
		assertFalse(read(SWTConstants.DEFAULT_XML_FILE).contains("Pay rent"));

		main = open(null);
		change(main);
		answer("Yes", null);
		main.closeShell();
		assertTrue(main.isDisposed());
		assertTrue(read(SWTConstants.DEFAULT_XML_FILE).contains("Pay rent"));
		// Each of the three queued answers was used by one prompt.
		assertEquals(3, answered);
	}

	/** Toggles the boolean row of that label in the settings dialog, then clicks the button. */
	private void toggleSetting(final String label, final String button) {
		whenOpen("OK", new Consumer<Shell>() {
			public void accept(Shell shell) {
				// the window can be resized from its first opening on
				assertTrue((shell.getStyle() & SWT.RESIZE) != 0);
				// Rows are the children of the first label's parent, where each label is followed
				// by its control, so i + 1 is the toggle for that label.
				Control[] rows = find(shell, Label.class, null).getParent().getChildren();
				for (int i = 0; i < rows.length; i++)
					if (rows[i] instanceof Label && label.equals(((Label) rows[i]).getText()))
						rows[i + 1].notifyListeners(SWT.Selection, new Event());
				click(shell, button);
			}
		});
	}

	@Test
	public void settingsAreStoredOnOkOnly() throws IOException {
		SWTMainShell main = open(XML);
		toggleSetting("Display dates:", "Cancel");
		select(main.shell.getMenuBar(), "File", "Settings");
		// Cancel discards the toggle, so DrawDates keeps its value of true.
		assertTrue(SettingsStoreSingleton.getInstance().getBoolean("DrawDates"));

		toggleSetting("Break long lines (next load):", "OK");
		select(main.shell.getMenuBar(), "File", "Settings");
		assertTrue(SettingsStoreSingleton.getInstance().getBoolean("AutoBreakLines"));
		assertEquals("true", storedSettings().getProperty("AutoBreakLines"));
		// Only OK writes the settings file, and the earlier cancelled toggle did not put DrawDates
		// false into it.
		assertFalse("false".equals(storedSettings().getProperty("DrawDates")));
		assertEquals(2, answered);
	}

	@Test
	public void aboutNamesTheProgramAndCloses() throws IOException {
		SWTMainShell main = open(XML);
		// The arrays carry the label text and the shell out of the callback, so they can be
		// checked after the menu returns.
		final String[] text = new String[1];
		final Shell[] dialog = new Shell[1];
		whenOpen("OK", new Consumer<Shell>() {
			public void accept(Shell shell) {
				text[0] = find(shell, Label.class, null).getText();
				dialog[0] = shell;
				click(shell, "OK");
			}
		});
		select(main.shell.getMenuBar(), "About");
		assertTrue(text[0].startsWith("To-Do-O\n"));
		assertTrue(text[0].contains("To-do items and notes in a tree"));
		assertTrue(dialog[0].isDisposed());
	}

	@Test
	public void windowPlaceAndSizeAreRestored() throws IOException {
		SWTMainShell main = open(XML);
		main.shell.setLocation(100, 120);
		main.shell.setSize(500, 400);
		// Disposing the window stores its place and size under the keys read here.
		main.shell.dispose();
		assertEquals("100", storedSettings().getProperty("MainShellX"));
		assertEquals("400", storedSettings().getProperty("MainShelltHeight"));

		main = open(null);
		// A new window takes its location and size back from those stored settings.
		assertEquals(new Point(100, 120), main.shell.getLocation());
		assertEquals(new Point(500, 400), main.shell.getSize());
	}
}
