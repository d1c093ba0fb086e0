package to_do_o.core.pki;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import to_do_o.core.config.SWTConstants;

/**
 * This trust manager trusts the certificates of the peers kept in the trust store file. An unknown
 * certificate is stored there on first contact and trusted from then on.
 */
public class ToDoOTrustManager implements X509TrustManager {

	/**
	 * The certificates of the known peers.
	 */
	private final KeyStore trustStore;

	/**
	 * Loads the trust store file; a missing file means that no peer is known yet.
	 * 
	 * @throws KeyStoreException
	 *             Raised while creating the key store.
	 * @throws NoSuchAlgorithmException
	 *             Raised while loading the key store.
	 * @throws CertificateException
	 *             Raised while loading the key store.
	 * @throws FileNotFoundException
	 *             Raised while opening the file.
	 * @throws IOException
	 *             Raised while reading the file.
	 */
	public ToDoOTrustManager() throws KeyStoreException, NoSuchAlgorithmException, CertificateException,
		FileNotFoundException, IOException {
		// This uses the same store type and password as the key store made by CA.
		trustStore = KeyStore.getInstance(CA.STORE_TYPE);
		File file = new File(SWTConstants.TRUSTSTORE_FILE);
		if (file.exists()) {
			InputStream in = new FileInputStream(file);
			trustStore.load(in, CA.PASSWORD);
			in.close();
		} else {
			// Without a file the store is empty, so the first peer met is stored.
			trustStore.load(null, null);
		}
	}

	/**
	 * Behaves like checkServerTrusted.
	 */
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Both ends of a connection apply the same rule, so each trusts the other from first
		// contact on.
		checkServerTrusted(chain, authType);
	}

	/**
	 * Trusts the certificate of the peer, storing it in the trust store file on first contact.
	 */
	public synchronized void checkServerTrusted(X509Certificate[] chain, String authType)
		throws CertificateException {
		// Method is synchronized: two handshakes cannot pick the same alias or write the file at
		// the same time. A null or empty chain throws IllegalArgumentException, not
		// CertificateException.
		if (chain == null || chain.length == 0) {
			throw new IllegalArgumentException("No certificate given");
		}
		try {
			// Only the leaf certificate, chain[0], is looked at. A known certificate returns at
			// once, without writing the file.
			if (trustStore.getCertificateAlias(chain[0]) == null) {
				// first contact: remember the peer
				int number = trustStore.size();
				// The search starts at the entry count and counts up to a free alias. Example:
				// with peer0 and peer2 stored, size is 2 and peer2 is taken, so peer3 is used.
				while (trustStore.containsAlias("peer" + number)) {
					number++;
				}
				trustStore.setCertificateEntry("peer" + number, chain[0]);

				File file = new File(SWTConstants.TRUSTSTORE_FILE).getAbsoluteFile();
				file.getParentFile().mkdirs();
				// The whole store is written again for each new peer.
				OutputStream out = new FileOutputStream(file);
				trustStore.store(out, CA.PASSWORD);
				out.close();
			}
		} catch (KeyStoreException e) {
			// A certificate that cannot be stored is rejected, so the handshake fails.
			throw new CertificateException("Cannot store the certificate", e);
		} catch (NoSuchAlgorithmException e) {
			throw new CertificateException("Cannot store the certificate", e);
		} catch (IOException e) {
			throw new CertificateException("Cannot store the certificate", e);
		}
	}

	/**
	 * @return an empty array: the peers' certificates are self-signed.
	 */
	public X509Certificate[] getAcceptedIssuers() {
		// Nothing is trusted by issuer; every certificate is checked by its own entry.
		return new X509Certificate[0];
	}
}
