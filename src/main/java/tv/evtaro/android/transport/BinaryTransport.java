/*
 * Keeps one client-authenticated TLS socket to the middleware host in Storage.middlewareUrl and
 * exchanges length-prefixed binary transactions over it. A static socket factory, built from the
 * client certificate and private key, is shared by every instance and is also installed on HTTPS
 * connections. send and receive both go through checkConnection, which builds that factory if
 * needed, drops a closed socket and reconnects. connect runs the hello, connect and device-auth
 * exchange before any caller data flows, and failures close the socket so the next call starts
 * over.
 */
package tv.evtaro.android.transport;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import tv.evtaro.android.transport.stub.Application;

public class BinaryTransport
{
    private final static String TAG = "BinaryTransportService";

    public static final String CERTIFICATE_FILENAME = "certificate.der";
    public static final String PRIVATE_KEY_FILENAME = "private_key.der";

    /**
     * Shared by all instances and null until loadCertificate succeeds; it is written under the
     * lock below but read without it.
     */
    private static SSLSocketFactory sslSocketFactory;
    /**
     * Lock for publishing the factory; notifyAll is called on it after each assignment.
     */
    private static final Object sslSocketFactoryUpdated = new Object();

    /**
     * Null means not connected; disconnect resets it so the next checkConnection connects again.
     */
    private SSLSocket sslSocket = null;

    /**
     * The context is not kept; certificate loading uses Storage.context instead.
     */
    public BinaryTransport(Context context)
    {
        Log.d(TAG, "constructor");
    }

    public void onDestroy() {
        disconnect();
    }

    synchronized boolean isConnected() {
    	return sslSocket != null && !sslSocket.isClosed() && sslSocket.isConnected();
    }

    synchronized void checkConnection() throws IOException {

        // The first connection builds the factory lazily; if loading fails the factory stays null.
        if (sslSocketFactory == null) loadCertificate(Storage.context);

    	// A socket closed by the peer or by an earlier error is dropped so a fresh one is made
    	// below.
    	if (sslSocket != null && (sslSocket.isClosed() || !sslSocket.isConnected())) {
    		disconnect();
    	}

        if (sslSocket == null) {
            try {
                connect();
            } catch (IOException e) {
                Log.d(TAG, "Can't connect to server", e);
            	sslSocket = null;
                throw e;
            }
        }
    }

    private void connect() throws IOException {
        Log.d(TAG, "try to create SSL Socket");

        long t1 = System.nanoTime();

        if (Storage.middlewareUrl == null) {
            throw new IOException("Middleware url is not set!");
        }

        sslSocket = (SSLSocket) sslSocketFactory.createSocket(Storage.middlewareUrl.getHost(), Storage.middlewareUrl.getPort());

        long t2 = System.nanoTime();
        Log.d(TAG, String.format(Locale.ROOT, "socket connect time: %.3f sec", (t2 - t1) / 1e9));

        // getSession runs the TLS handshake if it has not happened yet, so the next timing is
        // mostly handshake time; a failed handshake yields an invalid session.
        if (!sslSocket.getSession().isValid()) {
            throw new IOException("Couldn't establish a valid SSL session");
        }

        long t3 = System.nanoTime();
        Log.d(TAG, String.format(Locale.ROOT, "ssl handshake time: %.3f sec", (t3 - t2) / 1e9));

        Log.d(TAG, "SSL Socket created");

        // Hello frame of three big-endian ints, ByteBuffer's default order, whose size field
        // equals the full 12 bytes.
        ByteBuffer buf = ByteBuffer.allocate(12);
        buf.putInt(Dictionary.INITIALIZATION_SIGNATURE);   // hello
        buf.putInt(12);           // size
        buf.putInt(0x00640101);   // version
        // Each send runs checkConnection again, which finds the socket open and does nothing, so
        // these calls do not re-enter connect.
        send(buf.array());
        send(BinaryTransactionSerializer.connectTransaction); // connect
        // The reply to the connect transaction is read and discarded before the device
        // authenticates.
        receive();

        // auth device
        send(
            BinaryTransactionSerializer.serialize(
                Dictionary.EVENT_CONNECTION, Dictionary.EVENT_EVTARO_INFORMATION, Dictionary.EVENT_1_0,
                Collections.singletonMap(Dictionary.EVENT_MAC, Storage.getMacAddress())
            )
        );
    }

    /**
     * Close errors are only logged; the field is cleared in every case so later calls reconnect.
     */
    private void disconnect() {
        Log.d(TAG, "disconnect");
        try {
            if (sslSocket != null) sslSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "Can't close socket", e);
        }
        sslSocket = null;
    }

    public void send(byte[] data) throws IOException {
    	checkConnection();
    	if (sslSocket == null) throw new IOException("No connection to middleware");
    	try {
        	// Bytes already waiting, such as unsolicited server messages, are read as whole
        	// transactions and discarded so the next receive gets the reply to this frame.
        	while (sslSocket.getInputStream().available() > 0) {
        		Log.d(TAG, "unexpected transaction (broadcast?)");
        		receive();
        	}
	        sslSocket.getOutputStream().write(data);
    	} catch (IOException e) {
    		disconnect();
    		throw e;
    	}

        Log.d(TAG, "Data Sent");
    }

    /**
     * Returns one whole transaction including its 8-byte header, or an empty array after any
     * failure, by which point the socket is closed.
     */
    public byte[] receive() throws IOException {
    	checkConnection();
        try {
        	Log.d(TAG, "start receiving");
            DataInputStream is = new DataInputStream(sslSocket.getInputStream());

            Log.d(TAG, "reading transaction header");

            int mark = is.readInt(); if (mark != Dictionary.TRANSACTION_HEADER_SIGNATURE_V2) throw new Exception("Invalid transaction");

            Log.d(TAG, "got transaction header");

            // The length counts the 8 header bytes: for length 20, 12 more bytes are read into
            // positions 8 to 19. A length below 8 makes the allocation or readFully throw, which
            // the catch turns into an empty result.
            int length = is.readInt();
            byte[] result = new byte[length];

            is.readFully(result, 8, result.length - 8);

            // The two header ints already consumed are written back big-endian so the array holds
            // the transaction as sent.
            result[0] = (byte)(mark>>(3*8));
            result[1] = (byte)(mark>>(2*8));
            result[2] = (byte)(mark>>(1*8));
            result[3] = (byte)(mark>>(0*8));

            result[4] = (byte)(length>>(3*8));
            result[5] = (byte)(length>>(2*8));
            result[6] = (byte)(length>>(1*8));
            result[7] = (byte)(length>>(0*8));

            Log.d(TAG, "got transaction data");
            return result;
        } catch (Exception e) {
        	Log.e(TAG, "error while receiving data from server", e);
            disconnect();
            return new byte[0];
        }
    }

    /**
     * Only the three listed exceptions are caught and logged, leaving the factory unchanged; both
     * streams are closed either way.
     */
    public static void loadCertificate(Context context) {
        InputStream certificate = null;
        InputStream privateKey = null;

        try {
            long t1 = System.nanoTime();

            certificate = Application.readCertificate(context);
            privateKey = Application.readPrivateKey(context);

            SimpleKeyManager km = new SimpleKeyManager(certificate, privateKey);

            SSLContext sc = SSLContext.getInstance("TLS");

            // The final null selects the default source of randomness.
            sc.init(
                new KeyManager[]{km},
                // the platform's default trust managers check the server's certificate
                null,
                null
            );

            synchronized (sslSocketFactoryUpdated) {
                sslSocketFactory = sc.getSocketFactory();
                sslSocketFactoryUpdated.notifyAll();
            }

            long t2 = System.nanoTime();
            Log.d(TAG, String.format(Locale.ROOT, "keystore load time: %.3f sec", (t2 - t1) / 1e9));

        } catch (NoSuchAlgorithmException|KeyManagementException|FileNotFoundException ex) {
            Log.d(TAG, "Can't load certificate", ex);
        } finally {
            if (certificate != null) try { certificate.close(); } catch (IOException ignored) {}
            if (privateKey != null) try { privateKey.close(); } catch (IOException ignored) {}
        }
    }

    public static SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    /**
     * Checking SSL certificate
     */
    public static void checkCertificate(Context context) throws Exception {

        // Confirms both files exist in app-private storage and parses the certificate file; the
        // key stream is opened only to prove it is there.
        InputStream certInput = null;
        InputStream keyInput = null;

        try {
            try {
                certInput = context.openFileInput(CERTIFICATE_FILENAME);
            	keyInput = context.openFileInput(PRIVATE_KEY_FILENAME);
            } catch (Exception e) {
                throw new Exception("Certificate not found", e);
            }

        	CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            // generateCertificates reads every certificate in the stream, so a chain yields
            // several entries.
            X509Certificate[] certificates = certFactory.generateCertificates(certInput).toArray(new X509Certificate[0]);

            for (X509Certificate certificate : certificates) {
            	try {
            		// An expired or not-yet-valid certificate only logs a warning; the method
            		// still returns normally.
            		certificate.checkValidity();
				} catch (Exception e) {
					Log.w(TAG, "Certificate is not valid at current time", e);
				}
			}

        } finally {
            // Unlike loadCertificate, close failures here propagate to the caller.
            if (certInput != null) certInput.close();
            if (keyInput != null) keyInput.close();
        }
    }

    /**
     * Installs the shared factory on the connection so HTTPS requests present the same client
     * certificate as the socket.
     */
    static public void setClientCertificate(HttpsURLConnection connection) {
    	if (getSslSocketFactory() == null) {
    		loadCertificate(Storage.context);
    	}
    	// Polls up to ten times at 500 ms, five seconds in all, for another thread to set the
    	// factory; an interrupt is printed and polling continues.
    	for (int i = 0; i < 10 && getSslSocketFactory() == null; ++i) {
    		try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    	// A factory still missing after the wait fails with an unchecked exception.
    	if (getSslSocketFactory() == null) throw new RuntimeException("Cant'load certificate");
    	connection.setSSLSocketFactory(getSslSocketFactory());
    }

}
