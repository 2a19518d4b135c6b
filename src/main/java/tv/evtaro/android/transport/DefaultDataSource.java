/*
 * Implements Storage.DataSource by loading XML lists over HTTP and parsing them with XmlPullParser
 * into TV channels, radio channels and shop catalog items; the remaining interface methods return
 * empty or fixed results without any request. For TV channels, downloadTvChannels copies the feed
 * at the preference URL into the cache file named by the MD5 digest of that URL, and
 * getCachedTvChannels parses that file, so both methods share the cached copy. The shop and radio
 * lists go through CacheManager.getLocalizedInputStream with Type.WEB, which adds a lang parameter
 * and downloads on each call. Each parser catches its own exceptions, logs them and returns the
 * entries built before the failure.
 */
package tv.evtaro.android.transport;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import tv.evtaro.android.transport.stub.WebPortal;

public class DefaultDataSource implements Storage.DataSource {
    private static final String TAG = "DefaultDataSource";

    /**
     * Reads the feed URL from the "tv channels url" preference, which has a default value; an
     * empty setting gives an empty list. A connection failure prints the stack trace and also
     * gives an empty list. The result of cacheStream is ignored, so the returned list comes from
     * whatever file is in the cache after the copy.
     */
    @Override
    public List<Storage.TvChannel> downloadTvChannels() {
        Context context = Storage.context;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String tvChannelsUrl = preferences.getString(
                "tv channels url",
                "http://ott.tvservice.example/channels.xml");
        if (tvChannelsUrl == null || "".equals(tvChannelsUrl))
        {
            Log.w(TAG, "tv channels url is not set");
            return Collections.emptyList();
        }

        // Builds the same path CacheManager.getCacheFile gives, but from the context directly, so
        // it does not depend on CacheManager.init having run.
        String filename = context.getCacheDir().getAbsolutePath() + "/"
                + CacheManager.getMD5Digest(tvChannelsUrl);
        InputStream inputStream = null;
        try {
            URL url = new URL(tvChannelsUrl);
            URLConnection connection = url.openConnection();
            connection.connect();
            inputStream = connection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (inputStream == null)
        {
            Log.w(TAG, "tv channels url is incorrect");
            return Collections.emptyList();
        }

        // cacheStream closes inputStream in every case.
        CacheManager.cacheStream(inputStream, filename);
        return getCachedTvChannels();
    }

    /**
     * Parses only the cached copy with no network access; a missing file gives an empty list.
     */
    public List<Storage.TvChannel> getCachedTvChannels() {
        Context context = Storage.context;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String tvChannelsUrl = preferences.getString(
                "tv channels url",
                "http://ott.tvservice.example/channels.xml");
        if (tvChannelsUrl == null || "".equals(tvChannelsUrl))
        {
            Log.w(TAG, "tv channels url is not set");
            return Collections.emptyList();
        }

        String filename = context.getCacheDir().getAbsolutePath() + "/"
                + CacheManager.getMD5Digest(tvChannelsUrl);
        InputStream inputStream;
        try {
            inputStream = new FileInputStream(filename);
        } catch (FileNotFoundException ex){
            return Collections.emptyList();
        }

        List<Storage.TvChannel> channels = new ArrayList<>();
        long start = System.nanoTime();

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(inputStream, null);

            channels.clear();
            int eventType;
            Storage.TvChannel channel = null;

            // counts every parser event; used to build the channel code
            int index = 0;
            while (true)
            {
                parser.next();
                eventType = parser.getEventType();
                if (eventType == XmlPullParser.END_DOCUMENT)
                    break;
                if (eventType == XmlPullParser.START_TAG)
                {
                    String name = parser.getName();
                    // Each START_TAG named channel starts a new object. Its code uses the event
                    // counter, which includes whitespace TEXT events, so the codes depend on the
                    // feed layout. For example, "<list><channel>" with nothing between the tags
                    // gives list index 0 and the channel "code:1".
                    if (name.equals("channel"))
                    {
                        channel = new Storage.TvChannel();
                        channel.media_content_code = "code:"+index;
                    }
                    else if (name.equals("type")) parser.nextText();
                    else if (name.equals("id")) { /* the id element is ignored */ }
                    else if (name.equals("name"))
                    {
                        // A name, address or iconUrl before any channel start is skipped without
                        // nextText, so its text comes back as a TEXT event and is counted.
                        if (channel != null) channel.name = parser.nextText();
                    }
                    else if (name.equals("address"))
                    {
                        if (channel != null) channel.url = parser.nextText();
                    }
                    else if (name.equals("iconUrl"))
                    {
                        if (channel != null) channel.logo_url = parser.nextText();
                    }
                }
                else if (eventType == XmlPullParser.END_TAG)
                {
                    String name = parser.getName();
                    if (name.equals("channel"))
                    {
                        // A channel is added only at its END_TAG, so a document cut off inside a
                        // channel leaves that channel out.
                        channels.add(channel);
                    }
                }
                index++;
            }
        } catch (Exception e) {
            // Malformed XML or an I/O error stops parsing; channels already completed are still
            // returned.
            Log.d(TAG, "failed to parse channel movie_list", e);
        }
        finally {
            try
            {
                inputStream.close();
            }
            catch (Exception e){}
        }

        long end = System.nanoTime();
        Log.d(TAG, String.format(Locale.ROOT, "tv-channel-movie_list.xml parsed in %.3f s (%d channels)", (end - start) / 1e9, channels.size()));
        return channels;
    }

    @Override
    public List<Storage.TvChannel> downloadOttTvChannels() {
        return Collections.emptyList();
    }

    @Override
    public List<Store.Item> downloadShopCatalog(String shopUrl) {
        List<Store.Item> result = null;
        InputStream inputStream = null;
        try {
            URI uri = new URI(Uri.parse(shopUrl)
                    .buildUpon()
                    .appendQueryParameter("options", WebPortal.hotel_options + "")
                    .toString());

            inputStream = CacheManager.getLocalizedInputStream(
                    uri.toString(),
                    CacheManager.Type.WEB);

            // The whole response is copied into memory before parsing; icon and link attributes
            // are resolved against the URI that includes options but not lang.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int read;
            while ((read = inputStream.read(buf)) != -1) {
                out.write(buf, 0, read);
            }

            result = parseShopXml(uri, new ByteArrayInputStream(out.toByteArray()));
        } catch (Exception e) {
            Log.d(TAG, "failed to load shop xml", e);
        } finally {
            if (inputStream != null) try { inputStream.close(); } catch (IOException ignored) {}
        }
        return result;
    }

    /**
     * Returns an empty Ticket without any request.
     */
    @Override
    public Storage.Ticket getVodTicket(String url, long begin_unix_time, long end_unix_time, int quality)
            throws BinaryTransportDataSource.NbsErrorException, BinaryTransportDataSource.NetworkException {
        return new Storage.Ticket();
    }

    @Override
    public Storage.Ticket getOttTicket(String url) {
        return new Storage.Ticket();
    }

    @Override
    public List<Storage.RadioChannel> downloadRadioChannels(String cacheKey) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Storage.context);
        String url;
        if (Storage.middlewareUrl != null && !Storage.middlewareUrl.toString().isEmpty()) {
            String pid = preferences.getString("provider id", null);
            String mode = ("local provider".equals(pid)) ? "local" : "internet";
            url = "http://" + Storage.middlewareUrl.getHost() + "/android/radio/" + cacheKey + "?mode=" + mode;
        } else {
            url = preferences.getString("radio stations url", "http://ott.tvservice.example/radio-stations.xml");
            if (url == null || "".equals(url)) {
                Log.w(TAG, "radio stations url is not set");
                return Collections.emptyList();
            }
        }
        InputStream is = null;
        try {
            is = CacheManager.getLocalizedInputStream(url, CacheManager.Type.WEB);
            // Relative icon URLs are resolved against this URL, which lacks the lang parameter
            // added for the request.
            URI uri = URI.create(url);
            return parseRadioXml(uri, is);
        } catch (IOException ignore) {
            return Collections.emptyList();
        } finally {
            if (is != null) try { is.close(); } catch (IOException ignored) {}
        }
    }

    @Override
    public boolean getTvChannelDRMKeys(Storage.TvChannel tvChannel) {
        Log.w(TAG, "getTvChannelSymmetricKeys is not implemented");
        return false;
    }

    @Override
    public Storage.DRMSymmetricKey[] getMovieDRMKeys() {
        Log.w(TAG, "getMovieDRMKeys is not implemented");
        return new Storage.DRMSymmetricKey[0];
    }

    @Override
    public List<Storage.BroadcastSchedule> getNVODSeances(int mediaCode, long since, long till) {
        Log.w(TAG, "getNVODSeances is not implemented");
        return Collections.emptyList();
    }

    @Override
    public Storage.MediaStreamContent getNVODMulticastAddress(long broadcastScheduleId, long since) {
        Log.w(TAG, "getNVODMulticastIP is not implemented");
        return new Storage.MediaStreamContent();
    }

    /**
     * Turns every start tag except catalog into one item in a flat list in document order, so
     * nesting is not kept. The tag name in upper case must match a Store.Item.Type constant;
     * otherwise valueOf throws and parsing stops with the items so far. A bad number in any
     * numeric attribute stops parsing the same way; an empty genre is skipped, but an empty value
     * in the other numeric attributes is not.
     */
    private static List<Store.Item> parseShopXml(URI base, InputStream is) {
        long startTime = System.nanoTime();
        List<Store.Item> items = new ArrayList<Store.Item>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(is, null);

            while (true) {
                int eventType;
                parser.next();
                eventType = parser.getEventType();
                if (eventType == XmlPullParser.END_DOCUMENT)
                    break;
                if (eventType != XmlPullParser.START_TAG)
                    continue;

                String name = parser.getName();
                if (name.equals("catalog")) {
                    // skip it
                    continue;
                }

                // item or group
                Store.Item item = new Store.Item();
                // For example, "<group ...>" maps to GROUP. Locale.ENGLISH keeps the upper-casing
                // the same in every device locale.
                item.type = Store.Item.Type.valueOf(name.toUpperCase(Locale.ENGLISH));

                item.name = parser.getAttributeValue(null, "name");
                item.uri = parser.getAttributeValue(null, "uri");
                String value = parser.getAttributeValue(null, "searchable");
                if (value != null) {
                    item.searchable = Boolean.parseBoolean(value);
                }
                item.iconUrl = parser.getAttributeValue(null, "icon");
                if ("".equals(item.iconUrl)) {
                    item.iconUrl = null;
                }
                if (item.iconUrl != null) {
                    item.iconUrl = base.resolve(item.iconUrl).toString();
                }
                item.url = parser.getAttributeValue(null, "url");
                if (item.url != null) {
                    item.url = base.resolve(item.url).toString();
                }
                item.buyUrl = parser.getAttributeValue(null, "buy-url");
                if (item.buyUrl != null) {
                    item.buyUrl = base.resolve(item.buyUrl).toString();
                }
                item.disableUrl = parser.getAttributeValue(null, "disable-url");
                if (item.disableUrl != null) {
                    item.disableUrl = base.resolve(item.disableUrl).toString();
                }
                value = parser.getAttributeValue(null, "till");
                if (value != null) {
                    item.till = Long.parseLong(value);
                }
                value = parser.getAttributeValue(null, "price");
                if (value != null) {
                    item.price = Double.parseDouble(value);
                }
                item.currency = parser.getAttributeValue(null, "currency");
                item.price_unit = parser.getAttributeValue(null, "price-unit");
                if (item.price_unit == null) {
                    item.price_unit = "";
                }
                value = parser.getAttributeValue(null, "show-cents");
                // Only a case-insensitive "true" turns cents on; a missing attribute or any other
                // value turns them off.
                if (value != null && value.equalsIgnoreCase("true")) {
                    item.show_cents = true;
                } else {
                    item.show_cents = false;
                }
                value = parser.getAttributeValue(null, "media-content-code");
                if (value != null) {
                    item.mediaContentCode = Integer.parseInt(value);
                }
                // Records the item's index in the list, so it keeps document order.
                item.position = items.size();
                value = parser.getAttributeValue(null, "genre");
                if (value != null && !value.isEmpty()) {
                    item.genreMask = Long.parseLong(value);
                }
                value = parser.getAttributeValue(null, "media-group-mask");
                if (value != null) {
                    item.mediaGroupMask = Long.parseLong(value);
                }
                value = parser.getAttributeValue(null, "runtime");
                if (value != null) {
                    item.runtime = Integer.parseInt(value);
                }
                items.add(item);
            }
        } catch (Exception e) {
            Log.d(TAG, "failed to parse shop xml", e);
        }

        long end = System.nanoTime();
        Log.d(TAG, String.format(Locale.ROOT, "shop xml parsed in %.3f s (%d items)", (end - startTime) / 1e9, items.size()));
        return items;
    }

    /**
     * Follows the same channel, name, address and iconUrl layout as the TV list, but gives no
     * codes. An empty icon becomes null, and a relative icon is resolved against base. Parsing
     * stops at the first exception, and the channels completed before it are returned.
     */
    private static List<Storage.RadioChannel> parseRadioXml(URI base, InputStream is) {
        long startTime = System.nanoTime();
        List<Storage.RadioChannel> items = new ArrayList<Storage.RadioChannel>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(is, null);

            int eventType;
            Storage.RadioChannel channel = null;
            while (true) {
                parser.next();
                eventType = parser.getEventType();
                if (eventType == XmlPullParser.END_DOCUMENT)
                    break;
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equals("channel")) {
                        channel = new Storage.RadioChannel();
                        continue;
                    }
                    if (name.equals("name")) {
                        if (channel == null) continue;
                        channel.name = parser.nextText();
                        continue;
                    }
                    if (name.equals("address")) {
                        if (channel == null) continue;
                        channel.url = parser.nextText();
                        continue;
                    }
                    if (name.equals("iconUrl")) {
                        if (channel == null) continue;
                        channel.logo_url = parser.nextText();
                        if ("".equals(channel.logo_url)) {
                            channel.logo_url = null;
                        }
                        if (channel.logo_url != null) {
                            channel.logo_url = base.resolve(channel.logo_url).toString();
                        }
                        continue;
                    }
                    continue;
                }
                if (eventType == XmlPullParser.END_TAG) {
                    String name = parser.getName();
                    if (name.equals("channel")) {
                        // Adds the current channel at its END_TAG. Fields read after an earlier
                        // channel ended but before the next start tag would still go into that
                        // earlier channel object.
                        items.add(channel);
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "failed to parse radio channels xml", e);
        }

        long end = System.nanoTime();
        Log.d(TAG, String.format(Locale.ROOT, "radio channels xml parsed in %.3f s (%d items)", (end - startTime) / 1e9, items.size()));
        return items;
    }

    @Override
    public void checkPersistentConnection() {
        // do nothing
    }

    @Override
    public void onDestroy() {
        // do nothing
    }
}
