/*
 * Implements the storage data source over a binary message protocol. Requests are serialized to
 * byte arrays and sent through a BinaryTransport. One background reader thread receives raw
 * transactions, parses them into lists of events and hands each transaction to every registered
 * TransactionListener. Each request method registers its own queue listener before sending, blocks
 * on that queue with ten-second polls, and picks out the events it needs by name and, where used,
 * by a per-request mark string. A permanent listener reacts to events the server pushes without a
 * request, and lists this protocol does not serve are empty or come from DefaultDataSource.
 */
package tv.evtaro.android.transport;

import android.content.Intent;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import tv.evtaro.android.transport.stub.Application;

public class BinaryTransportDataSource implements Storage.DataSource {
    private static final String TAG = "BinaryTransportDataSource";

    /**
     * Static, so marks are shared by all instances and each request gets a distinct string such as
     * mark-1, mark-2; incrementAndGet keeps them unique when requests run on several threads at
     * once.
     */
    private static AtomicInteger markCounter = new AtomicInteger();

    /**
     * Builds an ordered list of events: for each event the parser exposes family, name and
     * version, then its parameters one by one. Parameters go into a HashMap, so a repeated
     * parameter name keeps only its last value. A parse failure propagates to the reader loop,
     * which logs it and drops the whole transaction.
     */
    private static NbsTransaction parseTransaction(final byte[] transactionData) throws IOException {
        final NbsTransaction transaction = new NbsTransaction();
        BinaryTransactionParser parser = new BinaryTransactionParser(new ByteArrayInputStream(transactionData));
        while (parser.moveToNextEvent()) {
            NbsEvent event = new NbsEvent();
            event.family = parser.eventFamily;
            event.name = parser.eventName;
            event.version = parser.eventVersion;
            while (parser.moveToNextParameter()) {
                event.put(parser.parameterName, parser.parameterValue);
            }
            transaction.add(event);
        }
        return transaction;
    }

    /**
     * The instance fields declared at the bottom are initialized before this body runs, so
     * transport, the listener list and advertisingListener already exist here. The advertising
     * listener is added first, ahead of any request listener, and the reader thread starts at
     * once.
     */
    public BinaryTransportDataSource() {
        transactionListeners.add(advertisingListener);
        readerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs until onDestroy sets the volatile flag. The flag is only checked between
                // steps, so a thread inside receive leaves the loop only after receive returns or
                // throws.
                while (!dataSourceDestroyed) {
                    try {
                        // While disconnected it waits in 500 ms steps instead of calling receive,
                        // and it rechecks the flag on every step so destruction also ends the
                        // wait.
                        while (!dataSourceDestroyed && !transport.isConnected()) {
                            Thread.sleep(500);
                        }
                        NbsTransaction transaction = parseTransaction(transport.receive());
                        // The list is copy-on-write, so request threads can add or remove
                        // listeners while this loop iterates. A listener that throws does not keep
                        // the transaction from the ones after it.
                        for (TransactionListener listener : transactionListeners) {
                            try {
                                listener.onTransaction(transaction);
                            } catch (RuntimeException e) {
                                Log.d(TAG, "Got exception when handling NBS transaction", e);
                            }
                        }
                    } catch (Exception e) {
                        // Catches receive and parse failures, and an interrupted sleep, so one bad
                        // payload or a dropped connection does not end the thread; the loop just
                        // tries again.
                        Log.d(TAG, "Got exception when handling NBS transaction", e);
                    }
                }
            }
        });
        readerThread.start();
    }

    @Override
    public void onDestroy() {
        // The flag is set before the transport is shut down, so whatever the reader loop is doing
        // at that moment, its next check ends the loop.
        dataSourceDestroyed = true;
        transport.onDestroy();
    }

    @Override
    public synchronized void checkPersistentConnection() {
        Log.d(TAG, "checkPersistentConnection");
        try {
            // Failures are only logged, so callers get no sign of whether the connection check
            // succeeded.
            transport.checkConnection();
        } catch (Exception ex) {
            Log.w(TAG, "Can't connect to NBS", ex);
        }
    }

    @Override
    public synchronized List<Storage.TvChannel> downloadTvChannels() {
        // Collections.emptyList is immutable, so callers must not add to the returned list.
        return Collections.emptyList();
    }

    @Override
    public synchronized List<Storage.TvChannel> downloadOttTvChannels() {
        return Collections.emptyList();
    }

    @Override
    public List<Store.Item> downloadShopCatalog(String catalogSid) {
        // Builds a fresh DefaultDataSource on each call and returns its result unchanged;
        // downloadRadioChannels below works the same way.
        return new DefaultDataSource().downloadShopCatalog(catalogSid);
    }

    /**
     * Requests a playback session for a numeric media content code and waits for a session event.
     * mode is sent in the event's version slot and also picks the URL scheme below; since and till
     * are sent only when non-zero. An error event with this request's mark becomes
     * NbsErrorException, and ten seconds with no transaction at all becomes NetworkException. Any
     * other failure, such as a non-numeric url, is logged and the method returns null.
     */
    @Override
    public Storage.Ticket getVodTicket(final String url, final long since, final long till, final int mode)
            throws NbsErrorException, NetworkException {
        Log.d(TAG, "getVodTicket url=" + url + " since=" + since + " till=" + till);
        Storage.Ticket result = null;
        // The listener must be registered before send, or the reader thread could deliver a fast
        // reply while nobody is listening and the reply would be lost to this request.
        final QueueTransactionListener customListener = new QueueTransactionListener();
        transactionListeners.add(customListener);
        try {
            // The server echoes the mark in error events, which lets this call ignore errors that
            // belong to concurrent requests.
            String mark = "mark-" + markCounter.incrementAndGet();
            int urlInt = Integer.parseInt(url);
            final Map<Integer, Object> params = new HashMap<>();
            params.put(Dictionary.EVENT_MEDIA_CONTENT_CODE, urlInt);
            if (since != 0)
                params.put(Dictionary.EVENT_SINCE, since);
            if (till != 0)
                params.put(Dictionary.EVENT_TILL, till);
            params.put(Dictionary.EVENT_MARK, mark);
            byte[] requestData = BinaryTransactionSerializer.serialize(Dictionary.EVENT_NEW_SESSION, Dictionary.EVENT_EVTARO_IPTV, mode, params);
            transport.send(requestData);
            // Every transaction goes to every listener, so this queue also gets replies to other
            // requests and pushed events. The loop keeps polling until a transaction holds a
            // session event, and each poll has its own ten-second window, so steady unrelated
            // traffic can keep the call waiting longer than ten seconds in total.
            while (result == null) {
                final NbsTransaction transaction = customListener.queue.poll(10, TimeUnit.SECONDS);
                if (transaction == null) {
                    throw new NetworkException();
                }
                for (final NbsEvent event : transaction) {
                    if (event.name == Dictionary.EVENT_ERROR && mark.equals(event.get(Dictionary.EVENT_MARK)))
                        throw new NbsErrorException("nbs error " + event.get(Dictionary.EVENT_ERROR_DESCRIPTION), (Integer) event.get(Dictionary.EVENT_ERROR_CODE),
                                (String) event.get(Dictionary.EVENT_ERROR_DESCRIPTION));
                    // Keys are attached only once result exists, and the while loop ends after the
                    // transaction holding the session event has been scanned. So only keys that
                    // follow the session event in that same transaction are kept, and keys whose
                    // state is neither current nor next are dropped.
                    if (result != null && event.name == Dictionary.EVENT_SYMMETRIC_KEY && event.family == Dictionary.EVENT_EVTARO_IPTV && event.version == Dictionary.EVENT_1_0) {
                        Storage.DRMSymmetricKey drmKey = new Storage.DRMSymmetricKey();
                        final int keyType = (Integer) event.get(Dictionary.EVENT_STATE);
                        drmKey.since = (Long) event.get(Dictionary.EVENT_SINCE);
                        if (event.containsKey(Dictionary.EVENT_TILL))
                            drmKey.till = (Long) event.get(Dictionary.EVENT_TILL);
                        drmKey.key = (byte[]) event.get(Dictionary.EVENT_KEY);
                        if (keyType == Dictionary.STATE_CURRENT) {
                            result.current_drm_key = drmKey;
                        } else if (keyType == Dictionary.STATE_NEXT) {
                            result.next_drm_key = drmKey;
                        }
                    }
                    // session ticket parameters
                    if (event.name == Dictionary.EVENT_SESSION) {
                        // The ticket is unboxed straight to long, so a session event without it
                        // throws; the catch below logs that and the call returns null.
                        final long ticket = (Long) event.get(Dictionary.EVENT_SESSION_TICKET);
                        final String address = (String) event.get(Dictionary.EVENT_HOST);
                        final Integer port = (Integer) event.get(Dictionary.EVENT_PORT);
                        final Integer httpPort = (Integer) event.get(Dictionary.EVENT_HTTP_PORT);
                        final Long ticketSince = (Long) event.get(Dictionary.EVENT_SINCE);
                        result = new Storage.Ticket();
                        result.media_content_code = url;
                        // HTTP is used only in TVOD mode with a non-zero HTTP port, and everything
                        // else gets RTSP with the ticket as the path. For example, host h, port
                        // 554 and ticket 42 give scheme rtsp, authority h:554 and path /42.
                        if (mode == Dictionary.EVENT_TVOD && httpPort != null && httpPort != 0) {
                            result.url = String.format(Locale.ROOT, "http://%s:%d/?session_ticket=%d",
                                    address, httpPort, ticket);
                        } else {
                            result.url = String.format(Locale.ROOT, "rtsp://%s:%d/%d", address, port, ticket);
                        }
                        if (ticketSince != null)
                            result.since = ticketSince;
                        result.status = Storage.Ticket.Status.VALID_TICKET;
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "failed to get vod ticket", e);
            // Only the two declared exception types are rethrown. Anything else, including a
            // ClassCastException from an unexpected parameter type, is swallowed, and null is
            // returned.
            if (e instanceof NbsErrorException)
                throw (NbsErrorException) e;
            if (e instanceof NetworkException)
                throw (NetworkException) e;
        } finally {
            // Removal in finally runs on every exit path, so the queue stops collecting
            // transactions once the call is over.
            transactionListeners.remove(customListener);
        }
        Log.d(TAG, "getVodTicket result " + result);
        return result;
    }

    @Override
    public Storage.Ticket getOttTicket(final String url) {
        Log.d(TAG, "getOttTicket " + url);
        Storage.Ticket result = null;
        final QueueTransactionListener customListener = new QueueTransactionListener();
        transactionListeners.add(customListener);
        try {
            String mark = "mark-" + markCounter.incrementAndGet();
            final Map<Integer, Object> params = new HashMap<>();
            params.put(Dictionary.EVENT_MEDIA_CONTENT_CODE, Integer.parseInt(url));
            params.put(Dictionary.EVENT_MARK, mark);
            byte[] requestData = BinaryTransactionSerializer.serialize(Dictionary.EVENT_NEW_SESSION_TICKET, Dictionary.EVENT_EVTARO_IPTV, Dictionary.EVENT_1_0, params);
            transport.send(requestData);
            while (result == null) {
                final NbsTransaction transaction = customListener.queue.poll(10, TimeUnit.SECONDS);
                for (final NbsEvent event : transaction) {
                    if (event.name == Dictionary.EVENT_ERROR && mark.equals(event.get(Dictionary.EVENT_MARK))) {
                        throw new Exception("nbs error " + event.get(Dictionary.EVENT_ERROR_DESCRIPTION));
                    }
                    // session ticket parameters
                    if (event.name == Dictionary.EVENT_SESSION_TICKET) {
                        result = new Storage.Ticket();
                        result.url = (String) event.get(Dictionary.EVENT_URL);
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "failed to get ott ticket", e);
        } finally {
            transactionListeners.remove(customListener);
        }
        return result;
    }

    @Override
    public List<Storage.RadioChannel> downloadRadioChannels(String lang) {
        return new DefaultDataSource().downloadRadioChannels(lang);
    }

    /**
     * Requests symmetric keys for the channel's IP and waits until a current key for that same IP
     * arrives; keys for other IPs are parsed and then discarded. The next key is kept only if it
     * arrives in the same transaction as the current key or an earlier one, so it may stay null.
     * On success both channel fields are overwritten and the method returns true. On any exception
     * the channel is left untouched and it returns false.
     */
    @Override
    public synchronized boolean getTvChannelDRMKeys(Storage.TvChannel channel) {
        final QueueTransactionListener customListener = new QueueTransactionListener();
        transactionListeners.add(customListener);
        try {
            final Map<Integer, Object> params = new HashMap<>();
            params.put(Dictionary.EVENT_IP, channel.ip);
            params.put(Dictionary.EVENT_TILL, 9223372036854775L);
            byte[] requestData = BinaryTransactionSerializer.serialize(Dictionary.EVENT_REQUIRED_SYMMETRIC_KEYS, Dictionary.EVENT_EVTARO_IPTV, Dictionary.EVENT_1_0, params);
            transport.send(requestData);
            Storage.DRMSymmetricKey currentKey = null;
            Storage.DRMSymmetricKey nextKey = null;
            while (currentKey == null) {
                final NbsTransaction transaction = customListener.queue.poll(10, TimeUnit.SECONDS);
                for (final NbsEvent event : transaction) {
                    if (event.name == Dictionary.EVENT_SYMMETRIC_KEY) {
                        Storage.DRMSymmetricKey drmKey = new Storage.DRMSymmetricKey();
                        final int keyType = (Integer) event.get(Dictionary.EVENT_STATE);
                        final int ip = (Integer) event.get(Dictionary.EVENT_IP);
                        drmKey.since = (Long) event.get(Dictionary.EVENT_SINCE);
                        if (event.containsKey(Dictionary.EVENT_TILL))
                            drmKey.till = (Long) event.get(Dictionary.EVENT_TILL);
                        drmKey.key = (byte[]) event.get(Dictionary.EVENT_KEY);
                        if (ip == channel.ip) {
                            if (keyType == Dictionary.STATE_CURRENT) {
                                currentKey = drmKey;
                            } else if (keyType == Dictionary.STATE_NEXT) {
                                nextKey = drmKey;
                            }
                        }
                    }
                }
            }
            // Assigned only after the loop, so a failure part way through never leaves the channel
            // with one new key and one old key.
            channel.current_drm_key = currentKey;
            channel.next_drm_key = nextKey;
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Can't get symmetric keys for ip=" + channel.ip, e);
        } finally {
            transactionListeners.remove(customListener);
        }
        return false;
    }

    /**
     * Sends the same key request without an IP, so any symmetric key event counts, whatever
     * address it names. Success gives a two-element array of current and next key, and the second
     * may be null. Failure gives an empty array, so callers must check the length before indexing.
     */
    @Override
    public synchronized Storage.DRMSymmetricKey[] getMovieDRMKeys() {
        final QueueTransactionListener customListener = new QueueTransactionListener();
        transactionListeners.add(customListener);
        try {
            final Map<Integer, Object> params = new HashMap<>();
            params.put(Dictionary.EVENT_TILL, 9223372036854775L);
            byte[] requestData = BinaryTransactionSerializer.serialize(Dictionary.EVENT_REQUIRED_SYMMETRIC_KEYS, Dictionary.EVENT_EVTARO_IPTV, Dictionary.EVENT_1_0, params);
            transport.send(requestData);
            Storage.DRMSymmetricKey currentKey = null;
            Storage.DRMSymmetricKey nextKey = null;
            while (currentKey == null) {
                final NbsTransaction transaction = customListener.queue.poll(10, TimeUnit.SECONDS);
                for (final NbsEvent event : transaction) {
                    if (event.name == Dictionary.EVENT_SYMMETRIC_KEY) {
                        Storage.DRMSymmetricKey drmKey = new Storage.DRMSymmetricKey();
                        final int keyType = (Integer) event.get(Dictionary.EVENT_STATE);
                        drmKey.since = (Long) event.get(Dictionary.EVENT_SINCE);
                        if (event.containsKey(Dictionary.EVENT_TILL))
                            drmKey.till = (Long) event.get(Dictionary.EVENT_TILL);
                        drmKey.key = (byte[]) event.get(Dictionary.EVENT_KEY);
                        // Within one transaction a later key with the same state replaces an
                        // earlier one.
                        if (keyType == Dictionary.STATE_CURRENT) {
                            currentKey = drmKey;
                        } else if (keyType == Dictionary.STATE_NEXT) {
                            nextKey = drmKey;
                        }
                    }
                }
            }
            return new Storage.DRMSymmetricKey[]{currentKey, nextKey};
        } catch (Exception e) {
            Log.e(TAG, "Can't get vod symmetric keys", e);
        } finally {
            transactionListeners.remove(customListener);
        }
        return new Storage.DRMSymmetricKey[]{};
    }

    /**
     * Unlike the other requests, this one reads exactly one transaction: whatever arrives first on
     * the queue is scanned for broadcast schedule events, and the mark is not compared. Any
     * failure returns an empty list, so an empty result cannot tell "no seances" apart from an
     * error.
     */
    @Override
    public List<Storage.BroadcastSchedule> getNVODSeances(int serviceId, long from, long till) {
        List<Storage.BroadcastSchedule> result = null;
        final QueueTransactionListener customListener = new QueueTransactionListener();
        transactionListeners.add(customListener);
        try {
            String mark = "mark-" + markCounter.incrementAndGet();
            final Map<Integer, Object> params = new HashMap<>();
            params.put(Dictionary.EVENT_MEDIA_CONTENT_CODE, serviceId);
            params.put(Dictionary.EVENT_SINCE, from);
            params.put(Dictionary.EVENT_TILL, till);
            params.put(Dictionary.EVENT_MARK, mark);
            byte[] requestData = BinaryTransactionSerializer.serialize(Dictionary.EVENT_REQUIRED_BROADCAST_SCHEDULES, Dictionary.EVENT_EVTARO_IPTV, Dictionary.EVENT_1_0, params);
            transport.send(requestData);
            result = new ArrayList<>();
            final NbsTransaction transaction = customListener.queue.poll(10, TimeUnit.SECONDS);
            for (final NbsEvent event : transaction) {
                if (event.name == Dictionary.EVENT_BROADCAST_SCHEDULE) {
                    Storage.BroadcastSchedule nvodSeance = new Storage.BroadcastSchedule();
                    nvodSeance.id = (Long) event.get(Dictionary.EVENT_ID);
                    nvodSeance.media_content_code = (Integer) event.get(Dictionary.EVENT_MEDIA_CONTENT_CODE);
                    nvodSeance.since = (Long) event.get(Dictionary.EVENT_SINCE);
                    nvodSeance.cycle = (Long) event.get(Dictionary.EVENT_CYCLE);
                    nvodSeance.shows = (Integer) event.get(Dictionary.EVENT_SHOWS);
                    result.add(nvodSeance);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Can't get NVOD seances", e);
            return Collections.emptyList();
        } finally {
            transactionListeners.remove(customListener);
        }
        return result;
    }

    /**
     * Sends the seance id, with the show id carried in the since parameter, and waits for a media
     * stream content event. The result holds the multicast IP as an int plus the port. An error
     * carrying this mark, and any other failure, is logged and gives null.
     */
    @Override
    public Storage.MediaStreamContent getNVODMulticastAddress(long nvodSeanceId, long nvodShowId) {
        Storage.MediaStreamContent result = null;
        final QueueTransactionListener customListener = new QueueTransactionListener();
        transactionListeners.add(customListener);
        try {
            String mark = "mark-" + markCounter.incrementAndGet();
            final Map<Integer, Object> params = new HashMap<>();
            params.put(Dictionary.EVENT_BROADCAST_SCHEDULE_ID, nvodSeanceId);
            params.put(Dictionary.EVENT_SINCE, nvodShowId);
            params.put(Dictionary.EVENT_MARK, mark);
            byte[] requestData = BinaryTransactionSerializer.serialize(Dictionary.EVENT_REQUIRED_MEDIA_STREAM_CONTENTS, Dictionary.EVENT_EVTARO_IPTV, Dictionary.EVENT_IP, params);
            transport.send(requestData);
            while (result == null) {
                final NbsTransaction transaction = customListener.queue.poll(10, TimeUnit.SECONDS);
                for (final NbsEvent event : transaction) {
                    if (event.name == Dictionary.EVENT_ERROR && mark.equals(event.get(Dictionary.EVENT_MARK)))
                        throw new Exception("nbs error " + event.get(Dictionary.EVENT_ERROR_DESCRIPTION));
                    // nvod multicast address parameters
                    if (event.name == Dictionary.EVENT_MEDIA_STREAM_CONTENT) {
                        final int multicastAddress = (Integer) event.get(Dictionary.EVENT_MEDIA_STREAM_IP);
                        final int multicastPort = (Integer) event.get(Dictionary.EVENT_MEDIA_STREAM_PORT);
                        result = new Storage.MediaStreamContent();
                        result.media_stream_ip = multicastAddress;
                        result.media_stream_port = multicastPort;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Can't get NVOD Multicast IP", e);
        } finally {
            transactionListeners.remove(customListener);
        }
        return result;
    }

    /**
     * Fire-and-forget: the caller's map is serialized into one event and sent without registering
     * a listener or waiting for a reply, and only IOException is caught and logged. serialize runs
     * outside the try, so its failures reach the caller; the two methods below work the same way.
     */
    public void sendRemoteCommandStatus(final Map<Integer, Object> parameters) {
        byte[] requestData = BinaryTransactionSerializer.serialize(Dictionary.EVENT_STATUS, Dictionary.EVENT_EVTARO_IPTV, Dictionary.EVENT_STB, parameters);
        try {
            transport.send(requestData);
        } catch (IOException e) {
            Log.e(TAG, "Can't send remote command status", e);
        }
    }

    public void sendContentWatchingStatistics(final Map<Integer, Object> parameters) {
        // Statistics go out with version 1.0, while status and log events use the STB value in
        // that slot.
        byte[] requestData = BinaryTransactionSerializer.serialize(Dictionary.EVENT_CONTENT_WATCHING_DATUM, Dictionary.EVENT_EVTARO_IPTV, Dictionary.EVENT_1_0, parameters);
        try {
            transport.send(requestData);
        } catch (IOException e) {
            Log.e(TAG, "Can't send content watching statistics", e);
        }
    }

    public void sendRemoteLog(final Map<Integer, Object> parameters) {
        byte[] requestData = BinaryTransactionSerializer.serialize(Dictionary.EVENT_LOG, Dictionary.EVENT_EVTARO_IPTV, Dictionary.EVENT_STB, parameters);
        try {
            transport.send(requestData);
        } catch (IOException e) {
            Log.e(TAG, "Can't send remote log ", e);
        }
    }

    /**
     * Called on the reader thread for every received transaction. A listener that blocks delays
     * the listeners after it and the next receive.
     */
    interface TransactionListener {
        void onTransaction(final NbsTransaction transaction);
    }

    static class NbsTransaction extends ArrayList<NbsEvent> {
    }

    /**
     * Links the reader thread to a waiting request: the unbounded queue buffers every transaction
     * delivered while the listener is registered, and the request thread takes them with a timed
     * poll.
     */
    static class QueueTransactionListener implements TransactionListener {
        LinkedBlockingQueue<NbsTransaction> queue = new LinkedBlockingQueue<>();

        @Override
        public void onTransaction(final NbsTransaction transaction) {
            queue.add(transaction);
        }
    }

    /**
     * Thrown by getVodTicket when ten seconds pass with no transaction at all.
     */
    public static class NetworkException extends Exception {
    }

    /**
     * Carries the server's error code and description. The one-argument constructor leaves the
     * code at 0 and the description null.
     */
    public static class NbsErrorException extends Exception {
        private int errorCode;
        private String errorDescription;

        public NbsErrorException(String message) {
            super(message);
        }

        public NbsErrorException(String message, int errorCode, String errorDescription) {
            super(message);
            this.errorCode = errorCode;
            this.errorDescription = errorDescription;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorDescription() {
            return errorDescription;
        }
    }

    /**
     * Parameters keyed by integer dictionary codes, plus the family, name and version the parser
     * read for the event.
     */
    public static class NbsEvent extends HashMap<Integer, Object> {
        int family, name, version;
    }

    /**
     * The reader thread iterates this list while request threads add and remove their own
     * listeners. Copy-on-write gives each iteration a snapshot, so a listener removed during
     * delivery may still get that transaction.
     */
    CopyOnWriteArrayList<TransactionListener> transactionListeners = new CopyOnWriteArrayList<>();
    Thread readerThread;
    /**
     * volatile, so the reader thread sees the write onDestroy makes from another thread.
     */
    volatile boolean dataSourceDestroyed = false;
    /**
     * Created during field initialization, before the constructor body starts the thread that uses
     * it, so Storage.context must already be set when an instance is built.
     */
    BinaryTransport transport = new BinaryTransport(Storage.context);
    String baseUrl = Storage.middlewareUrl.toString();

    // ========================================================================
    // handles events pushed by the server
    // ========================================================================

    TransactionListener advertisingListener = new TransactionListener() {
        @Override
        public void onTransaction(final NbsTransaction transaction) {
            // Runs on the reader thread for every transaction, including replies meant for
            // requests; events with other names are ignored.
            for (final NbsEvent event : transaction) {
                if (event.name == Dictionary.EVENT_ADVERTISING) {
                    String message = (String) event.get(Dictionary.EVENT_BODY);
                    // A missing timeout makes the int unboxing throw. The reader loop's
                    // per-listener catch handles it, and the rest of this transaction is skipped.
                    int duration = (Integer) event.get(Dictionary.EVENT_TIMEOUT);
                    Intent intent = new Intent("tv.evtaro.android.ADVERTISING").
                            putExtra("MESSAGE", message).
                            putExtra("DURATION", duration);
                    Log.d(TAG, "advertising message received: " + intent);
                    Storage.context.sendBroadcast(intent);
                } else
                if (event.name == Dictionary.EVENT_PLAY) {
                    String urlPlayback = (String) event.get(Dictionary.EVENT_URL);
                    Log.d(TAG, "EVENT_PLAY received: " + urlPlayback);
                    Application.playURL(event, urlPlayback);
                } else if (event.name == Dictionary.EVENT_REQUIRED_LOGS) {
                    // Logs are gathered on the reader thread, so no other transaction is delivered
                    // until the zip is built and handed off. The SID from the request is sent back
                    // with the upload.
                    final int featureId = (Integer) event.get(Dictionary.EVENT_SID);
                    Log.d(TAG, "EVENT_REQUIRED_LOGS received");
                    try {
                        // logcat with -d dumps the current buffer and exits, so reading its output
                        // reaches end of stream. Both processes are started before either output
                        // is read.
                        final Process process = Runtime.getRuntime().exec("logcat -v time -d");
                        final InputStream logcat = process.getInputStream();
                        final Process dmesg = Runtime.getRuntime().exec("dmesg");
                        final InputStream kernelLogs = dmesg.getInputStream();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        ZipOutputStream zos = new ZipOutputStream(baos);
                        // Copies each output into its own in-memory zip entry, logcat first and
                        // then dmesg, 1 KB at a time.
                        try {
                            byte[] buffer = new byte[1024];
                            int read;
                            ZipEntry logcatEntry = new ZipEntry("logcat");
                            zos.putNextEntry(logcatEntry);
                            while ( (read = logcat.read(buffer)) != -1 )
                                zos.write(buffer, 0, read);
                            zos.closeEntry();
                            ZipEntry dmesgEntry = new ZipEntry("dmesg");
                            zos.putNextEntry(dmesgEntry);
                            while ( (read = kernelLogs.read(buffer)) != -1 )
                                zos.write(buffer, 0, read);
                            zos.closeEntry();
                        } finally {
                            // Both processes are killed and the zip closed even if copying fails.
                            // Closing also writes the zip's final directory, so the byte array is
                            // only complete after this block.
                            process.destroy();
                            dmesg.destroy();
                            zos.close();
                        }
                        byte[] dataToSend = baos.toByteArray();
                        final Map<Integer, Object> parameters = new HashMap<>();
                        parameters.put(Dictionary.EVENT_SID, featureId);
                        parameters.put(Dictionary.EVENT_BINARY_VALUE, dataToSend);
                        Storage.sendRemoteLog(parameters);
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }
    };
}
