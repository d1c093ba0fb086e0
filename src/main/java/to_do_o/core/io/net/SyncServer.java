package to_do_o.core.io.net;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import org.eclipse.swt.widgets.Display;

import to_do_o.core.config.SWTConstants;
import to_do_o.core.io.StreamUtil;
import to_do_o.gui.dialog.CancelDialog;

/**
 * This cross-platform class implements the thread for the
 * discovering and connecting UDP/TCP SSL socket for the synchronization
 * process on the server side. After the handshake was successfully
 * made, both applications trust each other and can start synchronizing
 * their data.
 */
public final class SyncServer implements Runnable {
	/**
	 * This is the udp server socket to listen to incoming requests of clients in the network, who want to
	 * start a synchronisation. This socket is being closed after the response to a valid request was sent.
	 */
	private DatagramSocket udpServerSocket;
	
	/**
	 * This is the tcp server socket for the real synchronisation process with a client.
	 * It is ONLY used to accept the client connections, which are then
	 * stored in tcpSocket.
	 */
	private SSLServerSocket tcpServerSocket;

	/**
	 * This is the current tcp socket, which is created depending on the owner.
	 */
	private SSLSocket tcpSocket;

	/**
	 * This is the reference to the dialog which is closed when the thread finishes.
	 */
	private CancelDialog cancelDialog;

	/**
	 * This is the request from the client.
	 */
	private String request;

	/**
	 * The error that ended the synchronization, or null.
	 */
	private Exception failure;
	
	/**
	 * The constructor just stores the dialog reference.
	 * 
	 * @param cancelDialog
	 *            This is the reference to the dialog which is closed when the thread finishes.
	 */
	public SyncServer(CancelDialog cancelDialog) {
		this.cancelDialog = cancelDialog;		
	}

	/**
	 * This method closes all sockets. It is invoked from the outside class when the dialog is canceled.
	 */
	public final void closeSockets() {
		// This may be called from the UI thread. Closing a socket that is blocked in receive or
		// accept makes that call throw, so run() ends through its catch block.
		if (udpServerSocket != null) {
			udpServerSocket.close();
		}
		if (tcpServerSocket != null) {
			try {
				tcpServerSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (tcpSocket != null) {
			try {
				tcpSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This Method performs the synchronisation.
	 */
	private void performSync() throws IOException {
		// 2. Waiting for the client via TCP
		if (request.equals("To-Do-O?")) { // only wait on client when this was given as request, else back to start
			// setup tcp connection
			SSLServerSocketFactory ssf = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
			// close server socket
			if (tcpServerSocket != null) {
				// Any earlier server socket is closed first so that port 26001 can be bound again.
				tcpServerSocket.close();
			}
			
			// This uses the default JSSE configuration for its key material. TCP and UDP port
			// 26001 do not conflict.
			tcpServerSocket = (SSLServerSocket) ssf.createServerSocket(26001);

			// close normal socket
			if (tcpSocket != null) {
				tcpSocket.close();
			}

			// wait for a client connecting with us
			tcpSocket = (SSLSocket) tcpServerSocket.accept();
			tcpSocket.startHandshake();

			// accept received data, write all data in one file
			InputStream inputFromServer = tcpSocket.getInputStream();
			// The first accepted connection carries the client's file.
			StreamUtil.writeInputStreamToFile(inputFromServer, SWTConstants.INCOMING_XML_FILE);

			tcpSocket.close();

			// The second connection stays open in tcpSocket for sendNewFile. Closing the server
			// socket does not close this accepted socket; it only stops further clients from
			// connecting.
			tcpSocket = (SSLSocket) tcpServerSocket.accept(); // wait;
			tcpServerSocket.close(); // no further connections are accepted
		}
	}

	/**
	 * This code is executed during the synchronization process as long as the dialog remains opened.
	 */
	@Override
	public final void run() {
		try {
			// 1. Listening Phase via UDP
			// 1.1 Creating a UDP socket
			// 1.2 Waiting on Discover-Request
			udpServerSocket = new DatagramSocket(26001);

			// 1.3 Interpreting Discover-Request
			byte[] byteRequest = new byte[100];
			// A datagram longer than 100 bytes is cut to 100 and then fails the equality check.
			DatagramPacket udpRequest = new DatagramPacket(byteRequest, byteRequest.length);
			// this receive waits until some device connects to broadcast udp message
			udpServerSocket.receive(udpRequest);
			// interpret it after the wait
			request = new String(udpRequest.getData(), udpRequest.getOffset(), udpRequest.getLength());

			// 1.4 Starting next phase in case of positive request
			// if client told us who he is, we can be sure that we don't send our response message to garbage
			if (request.equals("To-Do-O?")) {
				// 1.5 Sending Discover-Response
				// now send a response to the client that we have received his message
				String stringResponse = "To-Do-O!";
				// The reply goes to the sender's address and port, where the client's receive is
				// waiting.
				DatagramPacket udpResponse = new DatagramPacket(stringResponse.getBytes(), stringResponse.getBytes().length, udpRequest.getSocketAddress());
				// sleep for one second
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				try {
					// Only a timeout or a refusal of this 100 ms plain connect is absorbed. Any
					// other IOException ends the sync as a failure.
					SocketFactory f = SocketFactory.getDefault();
					Socket s = f.createSocket();
					// short plain connection attempt to the client, expected to fail
					s.connect(udpRequest.getSocketAddress(), 100);
				} catch (SocketTimeoutException e) {
					System.out.println("Successfully timed out...");
				} catch (ConnectException e) {
					System.out.println("Caught ConnectException as expected...");
				}

				// send response back to client
				udpServerSocket.send(udpResponse);
				// close socket
				udpServerSocket.close();
			}

			// go to sync method to do it if request was positive
			performSync();
		} catch (Exception e) {
			closeSockets();
			failure = e;
			e.printStackTrace();
		} finally {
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
	
	/**
	 * This method sends a new file over the opened sockets from the filename.
	 * 
	 * @param filePath where the file can be found on the harddisk.
	 * @throws IOException Creating a stream to the file for writing it
	 */
	public final void sendNewFile(String filePath) throws IOException {
		// This requires performSync to have finished, so that tcpSocket holds the open second
		// connection. Otherwise it is null or closed.
		InputStream in =
				new FileInputStream(filePath);

		OutputStream out = tcpSocket.getOutputStream();
		StreamUtil.writeInputStreamToOutputStream(in, out);
	}
}
