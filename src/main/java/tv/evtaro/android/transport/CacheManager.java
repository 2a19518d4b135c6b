/*
 * Fetches content for a URL from the app assets, from a file in the app cache directory, or from
 * the network, and saves each download to that directory under the MD5 hex digest of the URL. init
 * must run before any other call, because it sets the cache directory, asset manager and digester
 * that the other methods read. getInputStream picks the source from the Type and the URL prefix. A
 * shared set of in-flight URLs lets only one thread download a given URL while other threads wait
 * on the set and then read the file it wrote. getLocalizedInputStream adds the current language as
 * a query parameter before delegating.
 */
package tv.evtaro.android.transport;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import tv.evtaro.android.transport.stub.Application;

/**
 * Saves data to cache when it loaded first time.
 * Next calls are returned data fast from cache.
 */
public class CacheManager
{
    /**
     * Selects the source used by getInputStream; asset URLs ignore it.
     */
    public static enum Type
    {
        /**
         * always open content from web
         */
        WEB,
        /**
         * open only cache
         */
        CACHE,
        /**
         * firstly try open from cache, if no cache content, and open from web
         */
        CACHE_OR_WEB
    }

    static final String ASSET_URL_PREFIX = "asset://";

    private static final String TAG = "CacheManager";
    /**
     * Absolute cache directory path ending in "/", so getCacheFile can append a digest directly.
     */
    static String cache_dir;
    static AssetManager assetManager;

    /**
     * One shared MD5 instance; MessageDigest is not thread-safe, so getMD5Digest locks on it
     * around each digest.
     */
    static MessageDigest digester;

    /**
     * URLs that a thread is downloading right now. The set is also the monitor that guards it and
     * that waiting threads block on.
     */
    static Set<String> currentDownloadUrls = new HashSet<>();

    public static synchronized void init(Context context){
        cache_dir = context.getCacheDir().getAbsolutePath() + "/";

        assetManager = context.getAssets();

        try {
            digester = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.wtf(TAG, "No MD5 digest", e);
        }
    }

    /**
     * The BigInteger signum of 1 reads the bytes as unsigned, and the field width of two digits
     * per byte keeps leading zeros, e.g. {0x0a, 0xff} gives width 4 and "0aff".
     */
    public static String toHex(byte[] bytes) {
        BigInteger bi = new BigInteger(1, bytes);
        return String.format(Locale.ROOT, "%0" + (bytes.length << 1) + "x", bi);
    }

    /**
     * Hashes the URL bytes in the platform default charset; an MD5 result of 16 bytes becomes 32
     * hex characters.
     */
    public static String getMD5Digest(String url) {
        byte[] res;
        synchronized (digester) {
            res = digester.digest(url.getBytes());
        }
        return toHex(res);
    }

    /**
     * Copies in 1 KB chunks and closes both streams on success or failure. Returns false on any
     * IOException; a file opened before the failure is left in place. The class-level lock
     * serializes all calls.
     */
    public static synchronized boolean cacheStream(InputStream is, String fileName) {
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(fileName);

            byte[] buf = new byte[1024];
            int read;
            while ((read = is.read(buf)) != -1) {
                os.write(buf, 0, read);
            }

            os.flush();
            os.close();
            is.close();
            return true;
        } catch (IOException e) {
            Log.d(TAG, "Exception in cacheStream", e);
            if (os != null) try { os.close(); } catch (IOException ignored) {}
            try { is.close(); } catch (IOException ignored) {}
            return false;
        }
    }

    public static String getCacheFile(String url) {
        return cache_dir + CacheManager.getMD5Digest(url);
    }

    public static boolean isAssetsUrl(String url){
        return url.startsWith(ASSET_URL_PREFIX);
    }


    /**
     * Tries the sources in order: asset, then the cache file for CACHE, then the cache file for
     * CACHE_OR_WEB, then a download. Returns null when the download fails. It throws
     * FileNotFoundException when a CACHE read, or a read after waiting, finds no file.
     */
    public static InputStream getInputStream(String url, Type type, String cacheFile) throws IOException {
        if(isAssetsUrl(url)){
            return assetManager.open(url.substring(ASSET_URL_PREFIX.length()));
        }

        if(type == Type.CACHE){
            return new FileInputStream(cacheFile);
        }

        if(type == Type.CACHE_OR_WEB){
            synchronized (currentDownloadUrls){
                // If the cache file can't be opened, or another thread is still writing it, this
                // falls through to a download (or to waiting for that thread).
                if(!currentDownloadUrls.contains(url)) try{
                    return new FileInputStream(cacheFile);
                }catch(IOException e){ //cache not found - continue
                }
            }
        }

        InputStream inputStream = null;

        //download only once
        synchronized (currentDownloadUrls){
            // Another thread owns this URL, so this thread waits until that thread removes it. An
            // interrupt is logged and the wait resumes. Afterwards the file is opened, which
            // throws if that download failed.
            if(currentDownloadUrls.contains(url)){
                while(currentDownloadUrls.contains(url)){
                    try {
                        currentDownloadUrls.wait();
                    } catch (InterruptedException e) {
                        Log.w(TAG, "thread interrupted", e);
                    }
                }

                return new FileInputStream(cacheFile);
            }

            // Registering the URL inside the lock makes this thread the only downloader until the
            // finally block removes it.
            currentDownloadUrls.add(url);
        }


        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        FileOutputStream fos = null;
        URLConnection conn = null;

        try {
            URL web_url = new URL(url);
            conn = web_url.openConnection();

            //pass the current language as a cookie
            conn.setRequestProperty("Cookie", "lang=" + Application.getCurrentLanguage());

            // Any failure to attach the client certificate becomes an IOException, which the catch
            // below turns into a null result.
            boolean https = conn instanceof HttpsURLConnection;
            if (https) {
                try {
                    BinaryTransport.setClientCertificate((HttpsURLConnection)conn);
                } catch (Exception e) {
                    throw new IOException("can't set certificate for https");
                }
            }

            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            inputStream = conn.getInputStream();

            int read;
            byte[] buf = new byte[4096];
            while ((read = inputStream.read(buf)) != -1) {
                bos.write(buf, 0, read);
            }

            // The whole response is held in memory, so the returned stream does not depend on the
            // cache write succeeding.
            byte[] respBytes = bos.toByteArray();

            //save to cache
            File destFile = new File(cacheFile);
            if(destFile.canRead()){
                destFile.delete();
            }
            try {
                fos = new FileOutputStream(cacheFile);
                fos.write(respBytes);
            }catch(Exception e){
                // A failed cache write is only logged and the partly written file removed; the
                // caller still gets the downloaded bytes.
                Log.d(TAG, "Can't save cache file", e);
                destFile.delete();
            }

            return new ByteArrayInputStream(respBytes);
        } catch (FileNotFoundException e) {
            Log.d(TAG, "Can't load url(404): " + url);
            return null;
        } catch (IOException e) {
            Log.d(TAG, "Can't load url: " + url, e);
            return null;
        } finally {
            // Runs on success and on failure, so waiters always wake. They then find either the
            // new file or no file.
            synchronized (currentDownloadUrls) {
                currentDownloadUrls.remove(url);
                currentDownloadUrls.notifyAll();
            }

            // An IOException from these closes propagates out of the method, even after a
            // successful return value was computed.
            if(fos != null)
                fos.close();

            if(inputStream != null)
                inputStream.close();


            if(conn instanceof HttpURLConnection){
                ((HttpURLConnection)conn).disconnect();
            }
        }
    }

    public static InputStream getInputStream(String url, Type type) throws IOException {
        return getInputStream(url, type, getCacheFile(url));
    }

    public static InputStream getLocalizedInputStream(String url, CacheManager.Type type) throws IOException{
        if(isAssetsUrl(url)){
            return assetManager.open(url.substring(ASSET_URL_PREFIX.length()));
        }

        url = Uri.parse(url)
                .buildUpon()
                .appendQueryParameter("lang", Application.getCurrentLanguage())
                .toString();

        return getInputStream(url, type);
    }

}
