/*
 * Checks that a trust manager, given a certificate chain it has not seen, adds the certificate to
 * the trust store file, and that a second trust manager finds it there and adds nothing. The CA's
 * own certificate, read from the key store, serves as the peer chain. The trust store file is
 * deleted before each test, so its entry count starts from zero.
 */
package to_do_o.core.pki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.Before;
import org.junit.Test;

import to_do_o.core.config.SWTConstants;

/**
 * Tests that the trust manager remembers a peer's certificate on first contact.
 */
public class ToDoOTrustManagerTest {

	@Before
	public void deleteTrustStore() {
		// The result of delete is ignored, so a trust store that does not exist yet is fine here.
		new File(SWTConstants.TRUSTSTORE_FILE).delete();
	}

	@Test
	public void storesUnknownCertificateOnFirstContact() throws Exception {
		CA.getInstance();
		X509Certificate certificate = (X509Certificate) load(SWTConstants.KEYSTORE_FILE).getCertificate(CA.ALIAS);
		X509Certificate[] chain = new X509Certificate[] {certificate};

		new ToDoOTrustManager().checkServerTrusted(chain, "RSA");
		KeyStore trustStore = load(SWTConstants.TRUSTSTORE_FILE);
		assertNotNull(trustStore.getCertificateAlias(certificate));
		// Exactly one entry shows that only the peer certificate was written to the fresh store.
		assertEquals(1, trustStore.size());

		// a new trust manager knows the certificate and does not store it again
		new ToDoOTrustManager().checkClientTrusted(chain, "RSA");
		assertEquals(1, load(SWTConstants.TRUSTSTORE_FILE).size());
	}

	/**
	 * Opens a store of CA.STORE_TYPE with CA.PASSWORD and throws if the file is absent, so reading
	 * the trust store also proves it was written.
	 */
	private static KeyStore load(String path) throws Exception {
		KeyStore store = KeyStore.getInstance(CA.STORE_TYPE);
		try (InputStream in = new FileInputStream(path)) {
			store.load(in, CA.PASSWORD);
		}
		return store;
	}
}
