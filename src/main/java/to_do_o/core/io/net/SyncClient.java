package to_do_o.core.io.net;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.SocketAddress;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.eclipse.swt.widgets.Display;

import to_do_o.core.config.SWTConstants;
import to_do_o.core.io.StreamUtil;
import to_do_o.core.pki.ToDoOTrustManager;
import to_do_o.core.settings.SettingsStoreSingleton;
import to_do_o.gui.dialog.CancelDialog;

/**
 * This cross-platform class implements the thread for the discovering and connecting UDP/TCP SSL socket for
 * the synchronization process on the client side. After the handshake was successfully made, both
 * applications trust each other and can start synchronizing their data.
 */
public final class SyncClient implements Runnable {

	/**
	 * This is the udp client socket to broadcast some requests in the network and try to discover the server,
	 * who is waiting for input.
	 */
	private DatagramSocket udpClientSocket;

	/**
	 * This is the current tcp socket, which is created depending on the owner.
	 */
	private SSLSocket tcpClientSocket;

	/**
	 * This is the address of the server.
	 */
	private SocketAddress serverSocketAddress;

	/**
	 * This is the factory to create the client sockets.
	 */
	private SSLSocketFactory sslSocketFactory;

	/**
	 * This is the reference to the dialog which should be closed by the client thread, when it receives a
	 * response
	 * from the server.
	 */
	private CancelDialog cancelDialog;

	/**
	 * The response from the server.
	 */
	private String response;

	/**
	 * The error that ended the synchronization, or null.
	 */
	private Exception failure;

	/**
	 * The constructor stores the dialog reference. Its main task is an initialization of
	 * the SSLSocket environment, which is used during the
	 * synchronization phase.
	 * 
	 * @param cancelDialog
	 *            This is the reference to the dialog which should be closed by the client thread,
	 *            when it receives a response from the server.
	 * @throws KeyStoreException
	 *             Is thrown while creating the trust manager.
	 * @throws NoSuchAlgorithmException
	 *             Is thrown by the SSLContext or while creating the trust manager.
	 * @throws CertificateException
	 *             Is thrown while creating the trust manager.
	 * @throws IOException
	 *             Is thrown while creating the trust manager.
	 * @throws FileNotFoundException
	 *             Is thrown while creating the trust manager.
	 * @throws KeyManagementException
	 *             Is thrown by the SSLContext.
	 */
	public SyncClient(CancelDialog cancelDialog) throws KeyStoreException, NoSuchAlgorithmException,
		CertificateException, FileNotFoundException, IOException, KeyManagementException {
		this.cancelDialog = cancelDialog;
		// preparation for the SSLContext
		SSLContext sslContext = SSLContext.getInstance("TLS");
		ToDoOTrustManager toDoOTrustManager = new ToDoOTrustManager();
		sslContext.init(null, new TrustManager[] {toDoOTrustManager}, new SecureRandom());
		sslSocketFactory = sslContext.getSocketFactory();
	}

	/**
	 * This method closes all sockets. It is invoked from the outside class when the dialog is canceled.
	 */
	public final void closeSockets() {
		// This may run on the UI thread while run() is blocked. Closing the sockets makes that
		// blocking call throw, so run() ends through its catch block.
		if (udpClientSocket != null) {
			udpClientSocket.close();
		}
		if (tcpClientSocket != null) {
			try {
				tcpClientSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This code is executed during the synchronization process as long as the dialog remains opened.
	 */
	@Override
	public final void run() {
		try {
			// 1. Discovering and Connecting Phase via UDP
			// 1.1 Sending UDP-Discover-Request to the address of the "SyncAddress" setting
			udpClientSocket = new DatagramSocket();
			// This must equal the string SyncServer compares against, byte for byte. Port 26001 is
			// also the server's TCP port.
			String stringRequest = "To-Do-O?";
			DatagramPacket udpRequest =
				new DatagramPacket(stringRequest.getBytes(), stringRequest.getBytes().length,
					Inet4Address.getByName(SettingsStoreSingleton.getInstance().get("SyncAddress")), 26001);
			// No timeout is set, so the receive below blocks until a reply arrives or closeSockets
			// is called.
			udpClientSocket.send(udpRequest);
			// Data for receiving the answer afterwards
			byte[] byteResponse = new byte[100];
			// A reply longer than 100 bytes is cut to 100 and no longer equals "To-Do-O!".
			DatagramPacket udpResponse = new DatagramPacket(byteResponse, byteResponse.length);

			// 1.2 Waiting for Discover-Response
			// wait for answer from other device
			udpClientSocket.receive(udpResponse);
			// close UDP Socket, don't need it anymore
			udpClientSocket.close();

			// 1.3 Interpreting Discover-Response (and more)
			// extract message from the response
			response =
				new String(udpResponse.getData(), udpResponse.getOffset(), udpResponse.getLength());
			// get ip address from response for further requests
			serverSocketAddress = udpResponse.getSocketAddress();

			// 1.4 Starting next phase in case of positive response
			if (response.equals("To-Do-O!")) {
				try {
					// get data that needs to be sent
					InputStream in =
						new FileInputStream(SWTConstants.DEFAULT_XML_FILE);

					tcpClientSocket = (SSLSocket) sslSocketFactory.createSocket();
					// sleep for one second, wait for server to
					// set up its server socket
					try {
						// The server sends its UDP reply before it binds its TCP server socket. If
						// this pause is too short, the connect below is refused and the sync
						// fails.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The reply came from the server's UDP port 26001. Its TCP server socket uses
					// the same number, so the reply's address is also the TCP endpoint.
					tcpClientSocket.connect(serverSocketAddress);
					tcpClientSocket.startHandshake();

					OutputStream out = tcpClientSocket.getOutputStream();
					StreamUtil.writeInputStreamToOutputStream(in, out);
					// This first connection matches the server's first accept, which stores the
					// data in INCOMING_XML_FILE.
					tcpClientSocket.close();

					// after client is finished, make a new tcpSocket
					// because there go data from the
					// server to here
					tcpClientSocket = (SSLSocket) sslSocketFactory.createSocket();
					// This second connection matches the server's second accept. The server keeps
					// that socket open and writes to it with sendNewFile.
					tcpClientSocket.connect(serverSocketAddress);
					tcpClientSocket.startHandshake();

					// write all data in one file
					InputStream inputFromServer = tcpClientSocket.getInputStream();
					// This overwrites the same file that was uploaded above with the data returned
					// by the server.
					StreamUtil.writeInputStreamToFile(inputFromServer, SWTConstants.DEFAULT_XML_FILE);

				} catch (Exception e2) {
					// Failures here are caught here and never reach the outer catch. Either way,
					// failure decides below whether the dialog shows an error or just closes.
					closeSockets();
					failure = e2;
					e2.printStackTrace();
				}
			}
			
		} catch (Exception e) {
			closeSockets();
			failure = e;
			e.printStackTrace();
		} finally {
			// If the dialog was already disposed by a cancel, nothing is shown. syncExec blocks
			// this thread until the UI thread has handled the dialog.
			if (!cancelDialog.isDisposed()) {
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public final void run() {
						// a failed sync is shown, and ended by the user as a cancelled one
						if (failure != null)
							cancelDialog.fail("Sync failed:\n" + failure);
						else
							cancelDialog.close();
					}
				});
			}
		}
	}
}
