/*
 * Tests account activation against the stubs set up by StubTest. A correct name and password must
 * lead to MainActivity and leave a certificate and a private key in the app's files directory. A
 * wrong password must put an error on the password field and write no certificate. A connection
 * prepared by BinaryTransport.setClientCertificate must fail its TLS handshake with a local HTTPS
 * server whose key pair keytool generates during the test.
 */
package tv.evtaro.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import eu.friendstv.android.mobile.R;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import tv.evtaro.android.transport.BinaryTransport;

public class ActivationTest extends StubTest {

    @Test
    public void activationStoresCertificateAndStartsLauncher() throws Exception {
        // activate returns the intent started once activation ends; only its target component is
        // checked here.
        android.content.Intent launcher = activate("anna", "anna123");
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // File.length is 0 for a missing file, so this one check proves the file exists and is not
        // empty.
        assertTrue(new File(app.getFilesDir(), "certificate.der").length() > 0);
        assertTrue(new File(app.getFilesDir(), "private_key.der").length() > 0);
    }

    @Test
    public void wrongPasswordShowsErrorAndStays() throws Exception {
        final ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.name_edit_text)).setText("anna");
        ((EditText) activity.findViewById(R.id.password_edit_text)).setText("wrong");
        activity.findViewById(R.id.activate_button).performClick();
        final TextInputLayout layout = (TextInputLayout) activity.findViewById(R.id.password_text_input_layout);
        // The error appears only after the activation answer comes back, so the assertion waits
        // for it instead of reading it right after the click.
        waitUntil("the error", () -> layout.getError() != null);
        assertEquals(activity.getString(R.string.username_or_password_incorrect), layout.getError().toString());
        // exists rather than length: after a failed activation no certificate file may be created
        // at all, not even an empty one.
        assertFalse(new File(activity.getFilesDir(), "certificate.der").exists());
    }

    @Test
    public void serverWithUntrustedCertificateIsRefused() throws Exception {
        // Activation first, so the stored certificate and key are present when the connection is
        // set up below.
        activate("anna", "anna123");
        // A server for localhost whose certificate is not in the trust store.
        File p12 = File.createTempFile("untrusted-", ".p12");
        // createTempFile leaves an empty file; deleting it lets keytool create a new keystore at
        // that path instead of reading the empty file.
        p12.delete();
        // The name and SAN are localhost so the host name matches the URL; the handshake can then
        // fail only because the certificate is not trusted.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", "changeit").inheritIO().start();
        // A non-zero exit code means no keystore was written.
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(p12)) {
            ks.load(in, "changeit".toCharArray());
        }
        // The keystore is already loaded into memory, so the file is no longer needed.
        p12.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given, so the server presents the self-signed certificate just
        // generated.
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, and backlog 0 uses the default queue length.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Answers 200 with no body (-1); this is reached only if a handshake succeeds.
        server.createContext("/", ex -> { ex.sendResponseHeaders(200, -1); ex.close(); });
        server.start();
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:" + server.getAddress().getPort() + "/").openConnection();
            BinaryTransport.setClientCertificate(connection);
            // getResponseCode opens the connection and runs the handshake.
            connection.getResponseCode();
            fail("a server with an untrusted certificate was accepted");
        } catch (SSLHandshakeException expected) {
        } finally {
            // Stopping in finally frees the port whether the handshake failed, succeeded or threw
            // something else.
            server.stop(0);
        }
    }
}
