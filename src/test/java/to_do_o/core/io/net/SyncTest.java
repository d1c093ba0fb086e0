package to_do_o.core.io.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.Before;
import org.junit.Test;

import to_do_o.GuiTestSupport;
import to_do_o.core.config.SWTConstants;
import to_do_o.core.settings.SettingsStoreSingleton;
import to_do_o.gui.dialog.CancelDialog;
import to_do_o.gui.shell.SWTMainShell;
import to_do_o.gui.tree.AbstractItem;

/**
 * The sync of two ends over 127.0.0.1 in one JVM; both ends share the files of the test user.home.
 */
public class SyncTest extends GuiTestSupport {

	/**
	 * Both trees hold id 1. The main tree has max_id 3, the client's 4.
	 */
	private static final String XML = "<?xml version='1.0' encoding='utf8' ?><root max_id=\"3\">"
			+ "<to-do id=\"1\" color=\"red\">Buy milk<note id=\"2\">fresh</note></to-do><to-do id=\"3\">Call Bob</to-do></root>";
	private static final String CLIENT_XML = "<?xml version='1.0' encoding='utf8' ?><root max_id=\"4\">"
			+ "<to-do id=\"1\" color=\"red\">Buy oat milk</to-do><to-do id=\"4\">Pay rent</to-do></root>";

	@Before
	public void syncOnThisMachine() {
		// Both ends of the sync run on the loopback address.
		SettingsStoreSingleton.getInstance().set("SyncAddress", "127.0.0.1");
	}

	/** The stack of a live thread inside the run method of that class, or null. */
	private static String threadIn(Class<?> type) {
		// A thread is found only by its stack, through the run frame of that class.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			if (Arrays.toString(stack).contains(type.getName() + ".run("))
				return Arrays.toString(stack);
		return null;
	}

	/** Runs the action once a thread of that class waits for a UDP packet. */
	private static void whenWaitingForUdp(final Class<?> type, final Runnable action) {
		display.timerExec(20, new Runnable() {
			public void run() {
				String stack = threadIn(type);
				// Wait until the socket blocks in receive, so a packet sent now finds it
				// listening.
				if (stack != null && stack.contains("DatagramSocket.receive("))
					action.run();
				else
					display.timerExec(20, this);
			}
		});
	}

	/** Once the dialog shows that the sync failed, keeps that text and clicks Cancel. */
	private static void cancelWhenFailed(final Shell shell, final String[] shown) {
		display.timerExec(20, new Runnable() {
			public void run() {
				if (shell.isDisposed())
					return;
				// The first label of the dialog shows the sync status.
				String text = find(shell, Label.class, null).getText();
				if (text.startsWith("Sync failed")) {
					shown[0] = text;
					click(shell, "Cancel");
				} else
					display.timerExec(20, this);
			}
		});
	}

	/** The texts of the top-level items of the main window. */
	private static String texts(SWTMainShell main) {
		StringBuilder texts = new StringBuilder();
		for (AbstractItem item : main.getToDoTree().getChildItems(null))
			texts.append(item.getText()).append(", ");
		return texts.toString();
	}

	/**
	 * Tools > Wait For Sync on the main window, with the client started on its thread as Tools >
	 * Sync starts it. Both ends share one user.home: the client's tree is on disk while it is
	 * sent, the main window's tree again once the waiting dialog closes and the merge begins.
	 */
	@Test
	public void waitForSyncMergesAndBothEndsHoldTheTreeChosen() throws Exception {
		writeDefaultXml(XML);
		SWTMainShell main = new SWTMainShell(display);
		// The main window already holds XML. The file now holds the client's tree, which the
		// client end sends.
		writeDefaultXml(CLIENT_XML);
		// a key store that this JVM has not read yet is made anew, behind the information dialog
		if (System.getProperty("javax.net.ssl.keyStore") == null)
			new File(SWTConstants.KEYSTORE_FILE).delete();
		CancelDialog clientDialog = new CancelDialog(new Shell(display), "Performing sync...");
		Thread client = new Thread(new SyncClient(clientDialog));
		// Runs once the main window's waiting dialog, with its Cancel button, is shown.
		whenOpen("Cancel", shell -> {
			// When the waiting dialog closes, the main window's tree goes back on disk before the
			// merge starts, and the merge dialog is answered.
			shell.addListener(SWT.Dispose, event -> {
				try {
					writeDefaultXml(XML);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
				answer("Use Merged", null);
			});
			// The client starts only once the server waits for its UDP request.
			whenWaitingForUdp(SyncServer.class, client::start);
		});
		select(main.getToDoTree().getTree().getShell().getMenuBar(), "Tools", "Wait For Sync");
		assertFalse(clientDialog.open());
		client.join();

		// The incoming file is exactly what the client sent.
		assertEquals(CLIENT_XML, read(SWTConstants.INCOMING_XML_FILE));
		// one item for the id both hold, with the incoming text
		String merged = read(SWTConstants.MERGED_XML_FILE);
		// The merged file has max_id 4. Id 1 has the client's text and keeps note 2 from the main
		// tree; ids 3 and 4 come one from each side.
		assertTrue(merged.contains("<root max_id=\"4\"><to-do id=\"1\" color=\"red\">Buy oat milk"
				+ "<note id=\"2\">fresh</note></to-do><to-do id=\"3\">Call Bob</to-do><to-do id=\"4\">Pay rent</to-do></root>"));
		// "Use Merged" makes the merge the saved tree.
		assertEquals(merged, read(SWTConstants.DEFAULT_XML_FILE));
		assertEquals("Buy oat milk, Call Bob, Pay rent, ", texts(main));
		// No " *" in the title: the window shows the merged tree as saved.
		assertEquals("To-Do-O", main.getToDoTree().getTree().getShell().getText());
		// Two answers: the waiting dialog's hook and "Use Merged".
		assertEquals(2, answered);
	}

	@Test
	public void cancelWhileTheClientWaitsEndsItsThread() throws IOException {
		writeDefaultXml(XML);
		new SWTMainShell(display);
		// No server answers, so the client waits on UDP until Cancel is clicked.
		whenOpen("Cancel", shell -> whenWaitingForUdp(SyncClient.class, () -> click(shell, "Cancel")));
		// the main window's shell is the one with the menu bar
		for (Shell shell : display.getShells())
			if (shell.getMenuBar() != null)
				select(shell.getMenuBar(), "Tools", "Sync");
		// Cancel ended the client's thread.
		assertNull(threadIn(SyncClient.class));
		// The file stays unchanged.
		assertEquals(XML, read(SWTConstants.DEFAULT_XML_FILE));
	}

	/** Tools > Sync with a copy that answers the UDP request but takes no connection. */
	@Test
	public void refusedSyncIsShownAndTheWindowKeepsItsTree() throws Exception {
		writeDefaultXml(XML);
		SWTMainShell main = new SWTMainShell(display);
		// An unsaved entry. The default placement puts it first, and it marks the title with " *".
		main.getToDoTree().createTreeEntry("Pay rent", "to-do");
		// This socket sits on the sync port, 26001, so the client's UDP request reaches it.
		final DatagramSocket answering = new DatagramSocket(26001);
		new Thread(() -> {
			try {
				DatagramPacket request = new DatagramPacket(new byte[100], 100);
				answering.receive(request);
				answering.send(new DatagramPacket("To-Do-O!".getBytes(), 8, request.getSocketAddress()));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}).start();
		String[] shown = new String[1];
		whenOpen("Cancel", shell -> cancelWhenFailed(shell, shown));
		select(main.getToDoTree().getTree().getShell().getMenuBar(), "Tools", "Sync");
		// Nothing listens on TCP 26001, so the client's connection is refused.
		answering.close();

		// not reloaded from the file: the unsaved entry is still there
		assertEquals("Pay rent, Buy milk, Call Bob, ", texts(main));
		assertEquals("To-Do-O *", main.getToDoTree().getTree().getShell().getText());
		assertTrue(shown[0], shown[0].contains("Connection refused"));
	}

	/** Tools > Wait For Sync with a peer that sends no TLS: nothing is merged. */
	@Test
	public void brokenHandshakeIsShownAndNothingIsMerged() throws Exception {
		writeDefaultXml(XML);
		SWTMainShell main = new SWTMainShell(display);
		String[] shown = new String[1];
		whenOpen("Cancel", shell -> {
			cancelWhenFailed(shell, shown);
			whenWaitingForUdp(SyncServer.class, () -> new Thread(() -> {
				try (DatagramSocket udp = new DatagramSocket()) {
					udp.send(new DatagramPacket("To-Do-O?".getBytes(), 8, new InetSocketAddress("127.0.0.1", 26001)));
					udp.receive(new DatagramPacket(new byte[100], 100));
					// the server listens on TCP soon after its answer
					Socket plain = null;
					// Up to 100 tries 50 ms apart, about 5 s, before the failure is rethrown.
					for (int tries = 100; plain == null; tries--) {
						try {
							plain = new Socket("127.0.0.1", 26001);
						} catch (IOException e) {
							if (tries == 0)
								throw e;
							Thread.sleep(50);
						}
					}
					// Plain text instead of a TLS handshake.
					plain.getOutputStream().write("To-Do-O?\n".getBytes());
					plain.close();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}).start());
		});
		// should the merge dialog open, the original is kept
		answer("Keep Original", null);
		select(main.getToDoTree().getTree().getShell().getMenuBar(), "Tools", "Wait For Sync");

		assertTrue(shown[0], shown[0] != null && shown[0].startsWith("Sync failed"));
		// No merged file is written.
		assertFalse(new File(SWTConstants.MERGED_XML_FILE).exists());
		assertEquals(XML, read(SWTConstants.DEFAULT_XML_FILE));
	}
}
