// Stand-in for the device's AndroidKeyStore (a device part, not rebuilt): a JCA provider whose
// KeyStore keeps AES keys in memory and whose AES KeyGenerator takes a KeyGenParameterSpec.
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStore extends Provider {

	static final Map<String, Key> keys = new ConcurrentHashMap<>();

	public AndroidKeyStore() {
		super("AndroidKeyStore", "1", "Stand-in for the device key store");
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyGenerator.AES", Generator.class.getName());
	}

	public static void register() {
		if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStore());
	}

	public static final class Generator extends KeyGeneratorSpi {
		String alias;

		protected void engineInit(SecureRandom random) {}
		protected void engineInit(int size, SecureRandom random) {}

		protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
			// Only the alias is read from the spec here. Its key size, purposes and
			// user-authentication settings are ignored, whereas the device key store enforces
			// them.
			alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
		}

		protected SecretKey engineGenerateKey() {
			// Keys are always 256-bit and plain software keys whose bytes getEncoded exposes. The
			// device key store generates keys whose material it never hands out.
			var material = new byte[32];
			new SecureRandom().nextBytes(material);
			var key = new SecretKeySpec(material, "AES");
			if (alias != null) keys.put(alias, key);
			return key;
		}
	}

	public static final class Store extends KeyStoreSpi {
		public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
		public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
		public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
		public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
		public int engineSize() { return keys.size(); }
		public void engineDeleteEntry(String alias) { keys.remove(alias); }
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, key); }
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
		public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
		public Certificate[] engineGetCertificateChain(String alias) { return null; }
		public Certificate engineGetCertificate(String alias) { return null; }
		public String engineGetCertificateAlias(Certificate cert) { return null; }
		public boolean engineIsCertificateEntry(String alias) { return false; }
		public Date engineGetCreationDate(String alias) { return null; }
		public void engineStore(OutputStream out, char[] password) {}
		public void engineLoad(InputStream in, char[] password) {}
	}
}
