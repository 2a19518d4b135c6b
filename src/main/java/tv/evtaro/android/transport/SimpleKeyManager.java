/*
 * Gives JSSE one fixed identity: the constructor parses an X.509 chain and a PKCS#8 RSA private
 * key from two streams. Every alias method answers "1", and the key and chain getters ignore the
 * alias, so the same pair is returned for any key type, issuer list or socket. Construction also
 * writes the first certificate's serial number to Storage.access_card_number.
 */
package tv.evtaro.android.transport;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.EncodedKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collection;

import javax.net.ssl.X509KeyManager;

class SimpleKeyManager implements X509KeyManager {
    private X509Certificate certificateChain[];
    private PrivateKey privateKey;

    public SimpleKeyManager(InputStream certificateStream, InputStream privateKeyStream) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            Collection<X509Certificate> certificates = (Collection<X509Certificate>) certificateFactory.generateCertificates(certificateStream);
            certificateChain = certificates.toArray(new X509Certificate[0]);
            // BigInteger.toString gives the serial in decimal; an empty certificate stream makes
            // index 0 throw, and the catch below absorbs it before any key is read.
            Storage.access_card_number = certificateChain[0].getSerialNumber().toString();
            ByteArrayOutputStream keyBytes = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int read;
            // The loop reads to end of stream in 1024-byte chunks because PKCS8EncodedKeySpec
            // needs the whole key; neither stream is closed here, so the caller keeps ownership.
            while ((read = privateKeyStream.read(buf)) != -1) {
                keyBytes.write(buf, 0, read);
            }
            byte[] keyFileData = keyBytes.toByteArray();
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            EncodedKeySpec encodedKeySpec = new PKCS8EncodedKeySpec(keyFileData);
            privateKey = keyFactory.generatePrivate(encodedKeySpec);
        } catch (Exception e) {
            // A failure is only printed, so the object is still built, with any field not yet
            // assigned left null for the getters to return.
            e.printStackTrace();
        }
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return new String[] {"1"};
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return privateKey;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return new String[] {"1"};
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return certificateChain;
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return "1";
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return "1";
    }
}
