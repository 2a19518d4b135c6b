/*
 * Static helpers give the transport layer streams over credential files in the app's private
 * storage, plus the device's current language.
 */
package tv.evtaro.android.transport.stub;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Locale;

import tv.evtaro.android.transport.BinaryTransportDataSource;

//TODO : Implement
public class Application {
    public static InputStream readCertificate(Context context) throws FileNotFoundException {
        // Throws FileNotFoundException if the file is absent from the app's private files
        // directory; the caller must close the stream.
        return context.openFileInput( "certificate.der" );
    }
    public static InputStream readPrivateKey(Context context) throws FileNotFoundException {
        return context.openFileInput( "private_key.der" );
    }
    public static String getCurrentLanguage() {
        // Returns only the language code, e.g. "en" for en_US.
        return Locale.getDefault().getLanguage();
    }
    public static void playURL(BinaryTransportDataSource.NbsEvent event, String url) { }
}
