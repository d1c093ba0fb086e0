package to_do_o;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;

import to_do_o.core.config.SWTConstants;
import to_do_o.core.settings.SettingsStoreSingleton;

/**
 * Shared parts of the tests that open windows: one display, files under the test user.home, and
 * answers given to the program's own dialogs while they wait for the user.
 */
public abstract class GuiTestSupport {

	/**
	 * All tests share one display and run on its thread.
	 */
	protected static final Display display = Display.getDefault();

	/** Clicks answered so far by answer(). */
	protected int answered;

	/** Ends the answers still waiting from an earlier test. */
	private static int generation;

	/**
	 * Starts each test as a first start: no files, and a settings store that holds nothing yet, so
	 * every setting not set by the test comes from the defaults.
	 */
	@Before
	public void resetFilesAndSettings() throws Exception {
		// A missing file is ignored, so the reset also works on the first start.
		for (String path : new String[] {SWTConstants.DEFAULT_XML_FILE, SWTConstants.PROPERTIES_FILE,
				SWTConstants.INCOMING_XML_FILE, SWTConstants.MERGED_XML_FILE})
			new File(path).delete();
		// Clearing the singleton field makes the next getInstance build a new store.
		Field store = SettingsStoreSingleton.class.getDeclaredField("instance");
		store.setAccessible(true);
		store.set(null, null);
		// the tests answer the dialogs that they open themselves, not a confirmation for each action
		SettingsStoreSingleton.getInstance().set("ConfirmAllActions", "false");
	}

	@After
	public void closeShells() {
		// Timers of this test see the changed generation and stop, so they cannot answer dialogs
		// of the next test.
		generation++;
		for (Shell shell : display.getShells())
			shell.dispose();
	}

	protected static void writeDefaultXml(String xml) throws IOException {
		File file = new File(SWTConstants.DEFAULT_XML_FILE);
		// The parent directory may not exist yet.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	protected static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * When a dialog with a button of that text opens, types the text (if any) into its text field
	 * and clicks the button.
	 */
	protected void answer(final String button, final String text) {
		whenOpen(button, new Consumer<Shell>() {
			public void accept(Shell shell) {
				if (text != null)
					find(shell, Text.class, null).setText(text);
				click(shell, button);
			}
		});
	}

	/** When a dialog with a button of that text opens, hands it to the action; gives up after 5 s. */
	protected void whenOpen(final String button, final Consumer<Shell> action) {
		// 250 tries 20 ms apart give up after about 5 s.
		display.timerExec(20, new Runnable() {
			int tries = 250;
			final int started = generation;

			public void run() {
				if (started != generation)
					return;
				for (Shell shell : display.getShells()) {
					// Only a visible shell counts, so a dialog that is built but not shown yet is
					// not answered.
					if (shell.isVisible() && find(shell, Button.class, button) != null) {
						answered++;
						action.accept(shell);
						return;
					}
				}
				if (--tries > 0)
					display.timerExec(20, this);
			}
		});
	}

	protected static void click(Composite parent, String button) {
		find(parent, Button.class, button).notifyListeners(SWT.Selection, new Event());
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		for (Control child : parent.getChildren()) {
			// The text is compared only through a Button cast, so pass a text only when type is
			// Button and null otherwise.
			if (type.isInstance(child) && (text == null || text.equals(((Button) child).getText())))
				return (T) child;
			if (child instanceof Composite) {
				T found = find((Composite) child, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Selects the menu entry at the path of texts, such as "New", "Main To-Do Entry". */
	protected static void select(Menu menu, String... path) {
		for (int i = 0; i < path.length; i++) {
			for (MenuItem item : menu.getItems()) {
				if (path[i].equals(item.getText())) {
					// The last path entry is clicked and the others open their submenu. An entry
					// that is not found is skipped silently.
					if (i == path.length - 1)
						item.notifyListeners(SWT.Selection, new Event());
					else
						menu = item.getMenu();
					break;
				}
			}
		}
	}

	/** Dispatches the pending events for the given time. */
	protected static void pump(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// When no event is pending, sleep 5 ms rather than spin.
			if (!display.readAndDispatch())
				Thread.sleep(5);
		}
	}
}
