package to_do_o.core.io.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.eclipse.swt.widgets.Shell;
import org.junit.Before;
import org.junit.Test;

import to_do_o.GuiTestSupport;
import to_do_o.core.config.SWTConstants;
import to_do_o.core.pki.CA;
import to_do_o.core.settings.SettingsStoreSingleton;
import to_do_o.gui.dialog.CancelDialog;
import to_do_o.gui.shell.SWTMainShell;

/**
 * The sync of two ends over 127.0.0.1 in one JVM; both ends share the files of the test user.home.
 */
public class SyncTest extends GuiTestSupport {

	private static final String XML = "<?xml version='1.0' encoding='utf8' ?><root max_id=\"3\">"
			+ "<to-do id=\"1\" color=\"red\">Buy milk<note id=\"2\">fresh</note></to-do><to-do id=\"3\">Call Bob</to-do></root>";
	private static final String SENT = "<?xml version='1.0' encoding='utf8' ?><root max_id=\"4\">"
			+ "<to-do id=\"4\">Pay rent</to-do></root>";

	@Before
	public void syncOnThisMachine() {
		SettingsStoreSingleton.getInstance().set("SyncAddress", "127.0.0.1");
	}

	/** The stack of a live thread inside SyncClient.run, or null. */
	private static String clientThread() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			if (Arrays.toString(stack).contains(SyncClient.class.getName() + ".run("))
				return Arrays.toString(stack);
		return null;
	}

	/** Clicks Cancel on the dialog once the client thread waits for the UDP answer. */
	private void cancelWhenTheClientWaits() {
		whenOpen("Cancel", shell -> {
			String stack = clientThread();
			if (stack != null && stack.contains("DatagramSocket.receive("))
				click(shell, "Cancel");
			else
				cancelWhenTheClientWaits();
		});
	}

	@Test
	public void clientSendsItsTreeAndGetsTheOneTheServerSendsBack() throws Exception {
		writeDefaultXml(XML);
		CA.getInstance();
		Shell parent = new Shell(display);
		CancelDialog serverDialog = new CancelDialog(parent, "Waiting for sync...");
		CancelDialog clientDialog = new CancelDialog(parent, "Performing sync...");
		SyncServer server = new SyncServer(serverDialog);
		Thread serverThread = new Thread(server);
		serverThread.start();
		Thread clientThread = new Thread(new SyncClient(clientDialog));
		clientThread.start();

		assertFalse(serverDialog.open());
		assertEquals(XML, read(SWTConstants.INCOMING_XML_FILE));
		Files.write(Paths.get(SWTConstants.MERGED_XML_FILE), SENT.getBytes(StandardCharsets.UTF_8));
		server.sendNewFile(SWTConstants.MERGED_XML_FILE);
		server.closeSockets();
		serverThread.join();

		assertFalse(clientDialog.open());
		clientThread.join();
		assertEquals(SENT, read(SWTConstants.DEFAULT_XML_FILE));
		assertEquals(XML, read(SWTConstants.INCOMING_XML_FILE));
	}

	@Test
	public void cancelWhileTheClientWaitsEndsItsThread() throws IOException {
		writeDefaultXml(XML);
		new SWTMainShell(display);
		cancelWhenTheClientWaits();
		// the main window's shell is the one with the menu bar
		for (Shell shell : display.getShells())
			if (shell.getMenuBar() != null)
				select(shell.getMenuBar(), "Tools", "Sync");
		assertNull(clientThread());
		assertEquals(XML, read(SWTConstants.DEFAULT_XML_FILE));
	}
}
