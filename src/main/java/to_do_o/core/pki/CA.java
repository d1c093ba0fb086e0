package to_do_o.core.pki;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import to_do_o.core.config.SWTConstants;

/**
 * This class creates once the key pair and the self-signed certificate of this To-Do-O instance and stores
 * them in the key store file. It points the SSL key store settings of this JVM at that file, so that the
 * default SSL server socket factory (used by the SyncServer) serves this certificate.
 */
public final class CA {

	/** The password of the key store and trust store files and of the private key. */
	static final char[] PASSWORD = "to-do-o".toCharArray();

	/** The alias of the own key and certificate in the key store. */
	static final String ALIAS = "to-do-o";

	/** The type of the key store and trust store files. */
	static final String STORE_TYPE = "PKCS12";

	private static final int VALIDITY_YEARS = 10;

	private static CA instance;

	private CA() {
	}

	/**
	 * @return if the key store file exists.
	 */
	public static boolean isCreated() {
		return new File(SWTConstants.KEYSTORE_FILE).exists();
	}

	/**
	 * Creates the key store file if needed and points the SSL key store settings at it.
	 * 
	 * @return the only instance.
	 */
	public static synchronized CA getInstance() {
		if (instance == null) {
			// An existing key store file is reused as it is, so the key pair stays the same across
			// runs.
			if (!isCreated()) {
				try {
					createKeyStore();
				} catch (GeneralSecurityException e) {
					// Checked failures become unchecked, so callers of getInstance() need no
					// throws clause.
					throw new IllegalStateException("Cannot create the certificate", e);
				} catch (OperatorCreationException e) {
					throw new IllegalStateException("Cannot create the certificate", e);
				} catch (IOException e) {
					throw new IllegalStateException("Cannot create the certificate", e);
				}
			}
			instance = new CA();
		}
		// The default SSL context reads these properties when it is first made, so this must run
		// before the first SSL socket is created. They are set on every call.
		System.setProperty("javax.net.ssl.keyStore", SWTConstants.KEYSTORE_FILE);
		System.setProperty("javax.net.ssl.keyStorePassword", new String(PASSWORD));
		System.setProperty("javax.net.ssl.keyStoreType", STORE_TYPE);
		return instance;
	}

	/**
	 * Makes an RSA key pair and a self-signed certificate and stores them in the key store file.
	 */
	private static void createKeyStore() throws GeneralSecurityException, OperatorCreationException,
		IOException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();

		X500Name name = new X500Name("CN=To-Do-O");
		Date start = new Date();
		// Ten 365-day years, with leap days not counted. The L keeps the product long: 3650 days
		// in milliseconds is about 3.15e11, beyond int.
		Date end = new Date(start.getTime() + VALIDITY_YEARS * 365L * 24 * 60 * 60 * 1000);
		// The creation time in milliseconds is the serial number. Issuer and subject are the same
		// name, which makes the certificate self-signed.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
			BigInteger.valueOf(start.getTime()), start, end, name, keyPair.getPublic());
		X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
			builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));

		KeyStore keyStore = KeyStore.getInstance(STORE_TYPE);
		// load(null, null) makes an empty store, which is needed before entries can be set.
		keyStore.load(null, null);
		// The key entry uses the same password as the store file.
		keyStore.setKeyEntry(ALIAS, keyPair.getPrivate(), PASSWORD, new Certificate[] {certificate});
		File file = new File(SWTConstants.KEYSTORE_FILE).getAbsoluteFile();
		// The path is made absolute so that a bare file name still has a parent folder.
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		keyStore.store(out, PASSWORD);
		out.close();
	}
}
