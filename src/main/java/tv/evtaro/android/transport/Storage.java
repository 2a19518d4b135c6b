/*
 * Static hub for the client's server access. It holds the shared state: application context,
 * UI-thread handler, active DataSource, middleware URLs, and in-memory caches with a refresh
 * timestamp per entity. Most requests run as tasks on executor and call rpcCall, which sends an
 * HTTPS GET to the middleware host and fills a small reply object from the XML answer by
 * reflection through FieldDef and parseXmlRpc; the result then goes to a listener through
 * ui_thread_handler. init must run first, on the UI thread, to set the context and handler and to
 * choose the DataSource. setActivatedIptvProvider later switches provider, saves its settings and
 * may replace the DataSource. Channel, group and settings downloads reuse cached data while it is
 * younger than the refresh timeout, unless the WEB download type forces a fetch.
 */
package tv.evtaro.android.transport;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.util.LruCache;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.StringReader;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import tv.evtaro.android.transport.stub.Application;
import tv.evtaro.android.transport.stub.WebPortal;

public class Storage
{
	private static final String TAG = "Storage";
	public static final String DEFAULT_TV_CHANNELS_URL      = "http://ott.provider.example/channels.xml";
	public static final String DEFAULT_RADIO_STATIONS_URL   = "http://ott.provider.example/radio-stations.xml";
	public static final String DEFAULT_UPDATE_URL           = "";

	public static final int POSITION_UNKNOWN = -1;

	static public String access_card_number;
	static public URI middlewareUrl;
	static public URI mediaCatalogUrl;
	/**
	 * The only key the channel downloads put into tvChannelsByGroup; every download stores the
	 * full channel list under it.
	 */
	public static final String GROUP_ALL_CHANNELS = "ALL";

	/**
	 * Chosen by init and setActivatedIptvProvider. Several methods read it when their task runs
	 * rather than when it is queued, so a provider switch affects tasks that are already waiting.
	 */
	public static DataSource dataSource;

	/**
	 * Four core and four maximum threads with an unbounded LinkedBlockingQueue, so at most four
	 * tasks run at once and the rest wait in FIFO order. The pool never grows past its core size,
	 * so the one-second keep-alive never comes into play.
	 */
	public static Executor executor = new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	/**
	 * Keys of entityUpdateTime: each value names one cached dataset that has its own freshness
	 * timestamp.
	 */
	enum Entity
	{
		TV_CHANNELS,
		OTT_TV_CHANNELS,
		RADIO_STATIONS,
		TV_GROUPS,
		RADIO_GROUPS,
		VOD_GROUPS,
		USER_SETTINGS,
	}
	/**
	 * Maps each dataset to the SystemClock.elapsedRealtime() value, in ms, of its last accepted
	 * download. An absent entry is treated as Long.MIN_VALUE so the next request downloads.
	 * Wrapped with synchronizedMap because worker tasks write it while callers on other threads
	 * read it.
	 */
	private static Map<Entity,Long> entityUpdateTime = Collections.synchronizedMap(new HashMap<Entity,Long>());

	/**
	 * Stays null until the first radio download; clearMemoryCache later sets it to an empty list,
	 * not back to null.
	 */
	public static List<RadioChannel> cachedRadioChannels = null;

	public interface RadioChannelsListener
	{
		public void onChannelsReceived(List<RadioChannel> radio_channels);
	}

	/**
	 * Filled field by field from the get-tv-contents XML reply by parseXmlRpc, which matches child
	 * element names to these public field names.
	 */
	public static class TvChannel
	{
		public String media_content_code;
		@IPv4Field
		public int    ip;
		public int    port;
		public String url;
		public String name;
		public long   genre_mask;
		public String logo_url;
		public int    number;
		public int    service_flags; // битовая маска параметров сервиса канала (см. Service)
		public DRMSymmetricKey current_drm_key;
		public DRMSymmetricKey next_drm_key;
		public String media_groups;

		public String toString()
		{
			return name;
		}

		/**
		 * Bit values tested against service_flags. The channel downloads check FLAG_OTT (value 4)
		 * to turn an entry into an OttTvChannel or OttRadioChannel.
		 */
		public static class Service
		{
			public static int FLAG_TV   = 1 << 0;
			public static int FLAG_TVoD = 1 << 1;
			public static int FLAG_OTT  = 1 << 2;
		}
	}

	/**
	 * key is a byte[] field, so FieldDef marks it BASE64 and parseXmlRpc decodes the element text
	 * with Base64.DEFAULT.
	 */
	public static class DRMSymmetricKey
	{
		public long since;
		public long till;
		public byte key[];
	}

	/**
	 * Carries its own Ticket, which starts as NO_TICKET; requestTicket fills it and returns at
	 * once while its status stays VALID_TICKET.
	 */
	public static class OttTvChannel extends TvChannel
	{
		public Ticket ticket = new Ticket();
		public String toString() { return name; } 
	}

	/**
	 * Replaced as a whole map by each successful download rather than edited, so a list already
	 * handed to a caller does not change under it.
	 */
	public static Map<String,List<Storage.TvChannel>> tvChannelsByGroup = new HashMap<String,List<Storage.TvChannel>>();
	
	public static class RadioChannel
	{
		/**
		 * parseXmlRpc creates list items with Class.newInstance, which needs this no-argument
		 * constructor.
		 */
		public RadioChannel()
		{
		}
		public RadioChannel(String n, String u, String l)
		{
			name = n;
			url = u;
			logo_url = l;
		}
		public String toString() { return name; }
		public String media_content_code;
		public String name;
		public String logo_url;
		public String url;
		public long   media_group_mask;
		public int    service_flags; // битовая маска параметров сервиса канала (см. TvChannel.Service)
		public String media_groups;
	}

	/**
	 * Kept at runtime so FieldDef can find it by reflection and send an int field through
	 * string_toIpv4.
	 */
	@Target({ElementType.FIELD})
	@Retention(RetentionPolicy.RUNTIME)
	@interface IPv4Field {}

	public static class OttRadioChannel extends RadioChannel
	{
		OttRadioChannel() {}
		/**
		 * Same ticket handling as OttTvChannel, used by the radio overload of requestTicket.
		 */
		public Ticket ticket = new Ticket();
	}

	public static class BroadcastSchedule
	{
		public long id;
		public long since;
		public long cycle;
		public int shows;
		public int media_content_code; // код контента
	}

	/**
	 * Starts as the immutable empty list; downloadAvailableMovies swaps in the server list on the
	 * UI thread.
	 */
	static public List<Storage.Movie> availableMovies = Collections.emptyList();

	public static class UserSetting
	{
		public String name;
		public String value;
	}
	
	/**
	 * Each list is replaced, not edited, by downloadMediaGroups for its group type.
	 */
	static public List<Storage.MediaGroup> cachedTVGroups = new ArrayList<Storage.MediaGroup>();
	static public List<Storage.MediaGroup> cachedRadioGroups = new ArrayList<Storage.MediaGroup>();
	static public List<Storage.MediaGroup> cachedVODGroups = new ArrayList<Storage.MediaGroup>();
	/**
	 * Filled by downloadUserSettings on the UI thread. Entries are merged, so a name missing from
	 * a later reply keeps its old value until clearMemoryCache empties the map.
	 */
	static public Map<String, String> userSettings = new HashMap<String, String>();

	public static class MediaGroup {
		public long id;
		public long group_code;
		public long parent_id;
		public int level;
		public String name;
		public int type;
	}

	/**
	 * Runs the request on the calling thread, not on executor, so it blocks until the reply
	 * arrives; only the broadcast is posted to the UI thread. The request always sends
	 * media_content_code as 0. An empty or missing message sends nothing, and any failure is only
	 * logged.
	 */
	static public void checkAdvertisingMessages()
	{
		final String url = String.format(Locale.ROOT, "https://%s/android/rpc/get-advertising-messages", middlewareUrl.getHost());
		final String requestUrl = String.format(Locale.ROOT, "%s?media_content_code=%s", url, 0);

		// parseXmlRpc fills these public fields from child elements of the reply's root element
		// that have the same names.
		class Reply {
			public String message;
			public int duration;
		}
		final Reply reply = new Reply();

		try {
			rpcCall(requestUrl, reply);
			ui_thread_handler.post(new Runnable(){
				@Override
				public void run() {
					if(reply.message == null || reply.message.isEmpty())
						return;
					Intent intent = new Intent(Advertising.ACTION)
						.putExtra(Advertising.MESSAGE, reply.message)
						.putExtra(Advertising.DURATION, reply.duration);
					context.sendBroadcast(intent);
				}
			});
		} catch (final Exception e) {
			Log.w(TAG, "Can't get advertising messages", e);
		}
	}

	/**
	 * Queues the report. The data source is checked only when the task runs, and if it is not a
	 * BinaryTransportDataSource the parameters are dropped without notice.
	 */
	public static void sendRemoteCommandStatus(final Map<Integer,Object> parameters)
	{
		Runnable task = new Runnable(){
			public void run() {
				if(dataSource instanceof BinaryTransportDataSource) {
					((BinaryTransportDataSource)dataSource).sendRemoteCommandStatus(parameters);
				}
			}
		};
		executor.execute(task);
	}
	
	/**
	 * Same queuing and data source check as sendRemoteCommandStatus; other data sources drop the
	 * statistics.
	 */
	public static void sendContentWatchingStatistics(final Map<Integer,Object> parameters) {
		Runnable task = new Runnable(){
			public void run() {
				if(dataSource instanceof BinaryTransportDataSource)
					((BinaryTransportDataSource)dataSource).sendContentWatchingStatistics(parameters);
			}
		};
		executor.execute(task);
	}
	
	/**
	 * Same queuing and data source check as sendRemoteCommandStatus; other data sources drop the
	 * log entry.
	 */
	public static void sendRemoteLog(final Map<Integer,Object> parameters) {
		Runnable task = new Runnable(){
			public void run() {
				if(dataSource instanceof BinaryTransportDataSource)
					((BinaryTransportDataSource)dataSource).sendRemoteLog(parameters);
			}
		};
		executor.execute(task);
	}

	/**
	 * Requires dataSource to have been set by init or setActivatedIptvProvider before the task
	 * runs, because it is called without a null check.
	 */
	public static void checkPersistentConnection() {
		Runnable task = new Runnable(){
			public void run() {
				dataSource.checkPersistentConnection();
			}
		};
		executor.execute(task);
	}

	interface CheckTvodRecordListener
	{
		void onReceive(String media_content_code, long since, long till, boolean have_record);
		void onError(String error_description);
	}
	
	/**
	 * since and till go into the query as decimal numbers, and any nonzero have_record becomes
	 * true. Both callbacks run on the UI thread. Every failure, whether network or parsing,
	 * reports the network_error string.
	 */
	public static void checkTvodRecord(final String media_content_code, final long since, final long till, final CheckTvodRecordListener listener)
	{
		Runnable task = new Runnable(){
			public void run() 
			{
				try {
					String url = String.format(Locale.ROOT, "https://%s/android/rpc/check-tvod-record", middlewareUrl.getHost());
					final String requestUrl = String.format(Locale.ROOT, "%s?media_content_code=%s&since=%d&till=%d", url, media_content_code, since, till);
					class Reply { public int have_record; }
					final Reply reply = new Reply();
					rpcCall(requestUrl, reply);
					ui_thread_handler.post(new Runnable(){ public void run() { listener.onReceive(media_content_code, since, till, reply.have_record != 0); } });
				} 
				catch(Exception e) 
				{
					Log.w(TAG, "checkTvodRecord exception", e);
					ui_thread_handler.post(new Runnable(){ public void run() { listener.onError(context.getString(R.string.network_error)); } });
				}
			}
		};
		executor.execute(task);
	}

	enum PasswordType
	{
		ADULT,
		FINANCIAL
	}

	interface CheckPasswordListener
	{
		void onSuccess(PasswordType password_type, String password);
		void onMismatch(PasswordType password_type, String password);
		void onError(PasswordType password_type, String password, String error_description);
	}

	/**
	 * Returns the lowercase hex MD5 of the password bytes. A null or empty password gives an empty
	 * string, and so does a missing MD5 provider.
	 */
	private static String getPasswordHash(String password)
	{
		if(password == null || "".equals(password))
			return "";

		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(password.getBytes());
			byte[] digest = messageDigest.digest();
			// Signum 1 makes the digest read as a positive number, so a first byte of 0x80 or more
			// does not print with a minus sign; the zero-padded format then keeps leading zero
			// bytes, e.g. a digest starting 0x0A prints as 0a.
			BigInteger bigInt = new BigInteger(1, digest);
			String hash = String.format(
				Locale.ROOT,
				"%0" + (digest.length << 1) + "x", // делаю длину строки в 2 раза больше длины дайджеста
				bigInt
			);
			return hash;
		} catch (NoSuchAlgorithmException e) {
			Log.wtf(TAG, "No MD5 digest", e);
			return "";
		}
	}

	/**
	 * The endpoint name comes from the enum name, giving check-adult-password or
	 * check-financial-password. Only the hash is sent, and the listener gets the plain password
	 * back. error_code 0 means success and any other value a mismatch; transport or parse failures
	 * go to onError.
	 */
	public static void checkPassword(final PasswordType password_type, final String password, final CheckPasswordListener listener)
	{
		Runnable task = new Runnable(){
			public void run() 
			{
				try {
					String url = String.format(Locale.ROOT, "https://%s/android/rpc/check-%s-password", middlewareUrl.getHost(), password_type.toString().toLowerCase());
					final String requestUrl = String.format(Locale.ROOT, "%s?password=%s", url, getPasswordHash(password));
					class Reply { public int error_code; }
					final Reply reply = new Reply();
					rpcCall(requestUrl, reply);
					ui_thread_handler.post(new Runnable(){ public void run() 
					{ 
						if(reply.error_code == 0) {
							listener.onSuccess(password_type, password); 
						} else {
							listener.onMismatch(password_type, password); 
						}
					}});
				} 
				catch(Exception e) 
				{
					Log.w(TAG, "checkPassword exception", e);
					ui_thread_handler.post(new Runnable(){ public void run() { listener.onError(password_type, password, context.getString(R.string.network_error)); } });
				}
			}
		};
		executor.execute(task);
	}

	interface SetPasswordListener
	{
		void onSuccess(PasswordType password_type, String password);
		void onError(PasswordType password_type, String password, String error_description);
	}

	/**
	 * listener may be null, in which case the result is discarded. A nonzero error_code is
	 * reported through onError with the network_error text, the same as a transport failure.
	 */
	public static void setPassword(final PasswordType password_type, final String password, final SetPasswordListener listener)
	{
		Runnable task = new Runnable(){
			public void run() 
			{
				try {
					String url = String.format(Locale.ROOT, "https://%s/android/rpc/set-%s-password", middlewareUrl.getHost(), password_type.toString().toLowerCase());
					final String requestUrl = String.format(Locale.ROOT, "%s?password=%s", url, getPasswordHash(password));
					class Reply { public int error_code; }
					final Reply reply = new Reply();
					rpcCall(requestUrl, reply);
					if(listener != null) {
						ui_thread_handler.post(new Runnable(){ public void run() 
						{ 
							if(reply.error_code == 0) {
								listener.onSuccess(password_type, password); 
							} else {
								listener.onError(password_type, password, context.getString(R.string.network_error));
							}
						}});
					}
				} 
				catch(Exception e) 
				{
					Log.w(TAG, "setPassword exception", e);
					if(listener != null)
						ui_thread_handler.post(new Runnable(){ public void run() { listener.onError(password_type, password, context.getString(R.string.network_error)); } });
				}
			}
		};
		executor.execute(task);
	}

	interface TvChannelDRMKeysListener
	{
		void onReceived(TvChannel tv_channel);
	}

	/**
	 * The data source writes the keys into tv_channel itself. The listener runs on the UI thread
	 * only when the data source reports success; on failure no callback runs at all.
	 */
	public static void getTvChannelDRMKeys(final Storage.TvChannel tv_channel, final TvChannelDRMKeysListener listener)
	{
		Log.e(TAG, "getTvChannelSymmetricKeys " + tv_channel + ": start");
		Runnable task = new Runnable(){
			public void run() 
			{
				boolean keys_received = dataSource.getTvChannelDRMKeys(tv_channel);
				Log.e(TAG, "getTvChannelSymmetricKeys " + tv_channel + ": keys received " + keys_received);
				if(!keys_received)
					return;
				ui_thread_handler.post(new Runnable(){ public void run() { listener.onReceived(tv_channel); } });
			}
		};
		Storage.executor.execute(task);
	}

	interface MovieDRMKeysListener
	{
		void onReceived(Storage.DRMSymmetricKey[] keys);
	}

	/**
	 * Calls back only when at least one key came back; an empty array produces no callback.
	 */
	public static void getMovieDRMKeys(final MovieDRMKeysListener listener)
	{
		Log.e(TAG, "getMovieSymmetricKeys : start");
		Runnable task = new Runnable(){
			public void run() 
			{
				Storage.DRMSymmetricKey[] keys = dataSource.getMovieDRMKeys();
				Log.e(TAG, "getMovieSymmetricKeys : keys received " + (keys.length > 0));
				if(keys.length <= 0)
					return;
				ui_thread_handler.post(new Runnable(){ public void run() { listener.onReceived(keys); } });
			}
		};
		executor.execute(task);
	}

	interface NVODSeancesListener
	{
		public void onReceived(List<Storage.BroadcastSchedule> broadcast_schedules);
	}

	/**
	 * The list from the data source is passed on unchanged. There is no error callback, so the
	 * listener receives whatever the data source returned.
	 */
	public static void getNVODSeances(final int media_content_code, final long since, final long till, final NVODSeancesListener listener)
	{
		Log.e(TAG, "getNVODSeances");
		Runnable task = new Runnable(){
			public void run() 
			{
				final List<Storage.BroadcastSchedule> broadcast_schedules = 
					dataSource.getNVODSeances(media_content_code, since, till);
				ui_thread_handler.post(new Runnable(){ public void run() { listener.onReceived(broadcast_schedules); } });
			}
		};
		Storage.executor.execute(task);
	}

	public static class MediaStreamContent 
	{
		int   media_stream_ip;
		int   media_stream_port;
	}

	public static class Seance
	{
		BroadcastSchedule broadcastSchedule;
		long since;
		long till;
	}

	interface NVODMulticastAddressListener
	{
		public void onReceived(final Storage.MediaStreamContent multicast_address);
	}

	/**
	 * Same pattern as getNVODSeances: the data source result is posted unchanged, with no error
	 * path.
	 */
	public static void getNVODMulticastAddress(final long broadcast_schedule_id, final long since, final NVODMulticastAddressListener listener)
	{
		Log.e(TAG, "getNVODMulticastAddress");
		Runnable task = new Runnable(){
			public void run() 
			{
				final Storage.MediaStreamContent multicast_address = 
					dataSource.getNVODMulticastAddress(broadcast_schedule_id, since);
				ui_thread_handler.post(new Runnable(){ public void run() { listener.onReceived(multicast_address); } });
			}
		};
		Storage.executor.execute(task);
	}

	/**
	 * Билет на получение потока
	 */

	public static class Ticket
	{
		public static enum Status
		{
			NO_TICKET,
			WAITING_TICKET,
			VALID_TICKET
		}
		/**
		 * A null url means there is no playable stream; requestTicket uses that to choose between
		 * NO_TICKET and VALID_TICKET.
		 */
		public String     url;
		public String     media_content_code = "";
		public DRMSymmetricKey   current_drm_key;
		public DRMSymmetricKey   next_drm_key;
		public Status     status = Status.NO_TICKET;
		long    since;
	}

	/**
	 * Обработчик, получающий билет на воспроизведение VOD-контента
	 */

	public interface VodTicketListener
	{
		public void onTicketReceived(final Ticket ticket);
		public void onTicketError(int error_code);
		public void onNetworkError();
	}

	/**
	 * Получение билета на воспроизведение VOD-контента
	 */
	public static void getVodTicket(final String url, final long virtual_period_id, final long period, final int position, final VodTicketListener handler)
	{
		// A null ticket from the data source is replaced by an empty Ticket, so onTicketReceived
		// always gets an object. NbsErrorException passes the server error code to onTicketError,
		// and NetworkException maps to onNetworkError.
		Runnable task = new Runnable(){
			public void run() {
				try {
					final Ticket ticket = dataSource.getVodTicket(url, virtual_period_id,period,position);
					ui_thread_handler.post(new Runnable(){ public void run() { handler.onTicketReceived(ticket != null ? ticket : new Ticket()); } });
				} catch(final BinaryTransportDataSource.NbsErrorException ex) {
					ui_thread_handler.post(new Runnable(){ public void run() { handler.onTicketError(ex.getErrorCode()); } });
				} catch(final BinaryTransportDataSource.NetworkException e) {
					ui_thread_handler.post(new Runnable(){ public void run() { handler.onNetworkError(); } });
				}
			}
		};
		executor.execute(task);
	}

	/**
	 * Получение билета на воспроизведение VOD-контента по коду контента
	 */
	public static void getVodTicket(final String media_content_code, final VodTicketListener handler) 
	{
		// Fetches a VOD link from the middleware by content code; error_code 0 yields a Ticket
		// with only url set, any other code goes to onTicketError, and exceptions go to
		// onNetworkError.
		Runnable task = new Runnable()
		{
			public void run() 
			{
				try {
					String url = String.format(Locale.ROOT, "https://%s/android/rpc/get-vod-ticket", middlewareUrl.getHost());
					final String requestUrl = String.format(Locale.ROOT, "%s?media_content_code=%s", url, media_content_code);
					class Reply { public String link; public int error_code; }
					final Reply reply = new Reply();
					rpcCall(requestUrl, reply);
					ui_thread_handler.post(new Runnable(){ public void run() 
					{ 
						if(reply.error_code == 0) {
							Ticket ticket = new Ticket();
							ticket.url = URI.create("http://" + middlewareUrl.getHost()).resolve(reply.link).toString();
							handler.onTicketReceived(ticket); 
						} else {
							handler.onTicketError(reply.error_code); 
						}
					}});
				} catch (Exception e) {
					Log.w(TAG, "getVodTicket exception", e);
					ui_thread_handler.post(new Runnable(){ public void run() { handler.onNetworkError(); } });
				}
			}
		};
		executor.execute(task);
	}

	/**
	 * since and till are sent as given, because %s of a long prints the decimal number, and
	 * type=event is fixed. The returned url is used unchanged; a reply without url reports
	 * onTicketError(-1).
	 */
	public static void getCatchupTicket(final String media_content_code, final long since, final long till, final VodTicketListener handler)
	{
		Runnable task = new Runnable()
		{
			public void run() 
			{
				try {
					String url = String.format(Locale.ROOT, "https://%s/android/rpc/get-catchup-ticket", middlewareUrl.getHost());
					final String requestUrl = String.format(Locale.ROOT, "%s?media_content_code=%s&since=%s&till=%s&type=event", url, media_content_code, since, till);
					class Reply { public String url; }
					final Reply reply = new Reply();
					rpcCall(requestUrl, reply);
					ui_thread_handler.post(new Runnable()
					{ 
						public void run() 
						{ 
							if(reply.url != null)
							{
								Ticket ticket = new Ticket();
								ticket.url = reply.url;
								handler.onTicketReceived(ticket); 
							}
							else
								handler.onTicketError(-1);
						}
					});
				} catch (Exception e) {
					Log.e(TAG, "getCatchupTicket exception", e);
					ui_thread_handler.post(new Runnable(){ public void run() { handler.onNetworkError(); } });
				}
			}
		};
		executor.execute(task);
	}

	/**
	 * Обработчик получения билета для OTT TV канала
	 */
	public interface OttTvTicketListener
	{
		public void onTicketReceived(final OttTvChannel channel);
	}

	/**
	 * Обработчик получения билета для OTT Radio канала
	 */
	public interface OttRadioTicketListener
	{
		public void onTicketReceived(final OttRadioChannel channel);
	}

	/**
	 * Only VALID_TICKET short-circuits, and then the listener runs at once on the caller's thread.
	 * NO_TICKET and WAITING_TICKET both start a new request, so two calls in a row can send two
	 * requests.
	 */
	public static void requestTicket(final OttTvChannel channel, final OttTvTicketListener listener)
	{
		if(channel.ticket.status == Ticket.Status.VALID_TICKET) {
			listener.onTicketReceived(channel);
			return;
		}

		channel.ticket.status = Ticket.Status.WAITING_TICKET;
		Runnable task = new Runnable()
		{
			public void run() 
			{
				final Ticket ticket = dataSource.getOttTicket(channel.media_content_code);
				ui_thread_handler.post(new Runnable()
				{
					public void run() 
					{ 
						// Runs on the UI thread and replaces the channel's Ticket object. A null
						// ticket becomes an empty one, and the status depends only on whether url
						// is set.
						channel.ticket               = ticket != null ? ticket : new Ticket();
						channel.ticket.status        = channel.ticket.url == null ? Ticket.Status.NO_TICKET : Ticket.Status.VALID_TICKET;
						listener.onTicketReceived(channel); 
					}
				});
			}
		};
		executor.execute(task);
	}

	/**
	 * Same flow as the OttTvChannel overload, applied to a radio channel's ticket.
	 */
	public static void requestTicket(final OttRadioChannel channel, final OttRadioTicketListener listener)
	{
		if(channel.ticket.status == Ticket.Status.VALID_TICKET) {
			listener.onTicketReceived(channel);
			return;
		}

		channel.ticket.status = Ticket.Status.WAITING_TICKET;
		Runnable task = new Runnable()
		{
			public void run() 
			{
				final Ticket ticket = dataSource.getOttTicket(channel.media_content_code);
				ui_thread_handler.post(new Runnable()
				{
					public void run() 
					{
						channel.ticket               = ticket != null ? ticket : new Ticket();
						channel.ticket.status        = channel.ticket.url == null ? Ticket.Status.NO_TICKET : Ticket.Status.VALID_TICKET;
						listener.onTicketReceived(channel); 
					}
				});
			}
		};
		executor.execute(task);
	}

	public interface BuyListener
	{
		public void onSuccess (final String url, final Long since, final Long till);
		public void onError   (final String url, final String error_description, final int error_code);
	}

	/**
	 * Fetches buyUrl directly, not through rpcCall, and reads a JSON reply. A certificate setup
	 * failure reports Authorisation failed with code 0. Any other exception reports Unknown error
	 * with code 0. All callbacks are posted to the UI thread.
	 */
	public static void buyItem(final String buyUrl, final BuyListener listener)
	{
		Log.d(TAG, "buyItem " + buyUrl);
		Runnable task = new Runnable()
		{
			public void run() {
				Log.d(TAG, "buyItem opening connection");
			    try {
					URLConnection connection = new URL(buyUrl).openConnection();
					if(connection instanceof HttpsURLConnection) {
						try {
							BinaryTransport.setClientCertificate((HttpsURLConnection) connection);
						} catch (Exception e) {
							Log.w(TAG, "buyItem can't get client certificate");
							ui_thread_handler.post(new Runnable(){ public void run() { listener.onError(buyUrl, "Authorisation failed", 0); } });
							return;
						}
					}
					InputStream is = connection.getInputStream();

					// вычитываем поток ответа сервера и отображаем в логе
					final StringBuilder sb = new StringBuilder();
					// readLine drops line breaks, so the body is joined into one line before
					// parsing; raw line breaks cannot appear inside JSON strings, so joining the
					// lines does not change the parsed JSON.
					BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF8"));
					String line;
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
					Log.d(TAG, "buyItem got response: " + sb.toString());
					
					final JSONObject jsonObject = new JSONObject(sb.toString());
					// isNull is true both for a missing error key and for an explicit JSON null.
					// Otherwise since and till are passed as Long, or as null when the key is
					// absent.
					if (!jsonObject.isNull("error")) {
						final String errorMessage = jsonObject.getJSONObject("error").getString("message");
						final int errorCode = jsonObject.getJSONObject("error").getInt("code");
						ui_thread_handler.post(new Runnable() { public void run() { listener.onError(buyUrl, errorMessage, errorCode); } });
					} else {
						final Long since = jsonObject.has("since") ? jsonObject.getLong("since") : null;
						final Long till = jsonObject.has("till") ? jsonObject.getLong("till") : null;
						ui_thread_handler.post(new Runnable() { public void run() { listener.onSuccess(buyUrl, since, till); } });
					}
				} catch(Exception e) {
					Log.w(TAG, "buyItem", e);
					ui_thread_handler.post(new Runnable()
					{ 
						public void run() 
						{ 
							listener.onError(buyUrl, "Unknown error", 0);
						}
					});
				}
			}
		};
		executor.execute(task);
	}

	interface DisableListener
	{
		public void onSuccess (final String url, final Long since, final Long till);
		public void onError   (final String url, final String error_description, final int error_code);
	}

	/**
	 * Same request and reply handling as buyItem, with disableUrl and its own listener type.
	 */
	public static void disableItem(final String disableUrl, final DisableListener listener)
	{
		Log.d(TAG, "disableItem " + disableUrl);
		Runnable task = new Runnable()
		{
			public void run() {
				Log.d(TAG, "disableItem opening connection");
			    try {
					URLConnection connection = new URL(disableUrl).openConnection();
					if(connection instanceof HttpsURLConnection) {
						try {
							BinaryTransport.setClientCertificate((HttpsURLConnection) connection);
						} catch (Exception e) {
							Log.w(TAG, "disableItem can't get client certificate");
							ui_thread_handler.post(new Runnable(){ public void run() { listener.onError(disableUrl, "Authorisation failed", 0); } });
							return;
						}
					}
					InputStream is = connection.getInputStream();

					// вычитываем поток ответа сервера и отображаем в логе
					final StringBuilder sb = new StringBuilder();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF8"));
					String line;
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
					Log.d(TAG, "disableItem got response: " + sb.toString());
					
					final JSONObject jsonObject = new JSONObject(sb.toString());
					if (!jsonObject.isNull("error")) {
						final String errorMessage = jsonObject.getJSONObject("error").getString("message");
						final int errorCode = jsonObject.getJSONObject("error").getInt("code");
						ui_thread_handler.post(new Runnable() { public void run() { listener.onError(disableUrl, errorMessage, errorCode); } });
					} else {
						final Long since = jsonObject.has("since") ? jsonObject.getLong("since") : null;
						final Long till = jsonObject.has("till") ? jsonObject.getLong("till") : null;
						ui_thread_handler.post(new Runnable() { public void run() { listener.onSuccess(disableUrl, since, till); } });
					}
				} catch(Exception e) {
					Log.w(TAG, "disableItem", e);
					ui_thread_handler.post(new Runnable()
					{ 
						public void run() 
						{ 
							listener.onError(disableUrl, "Unknown error", 0);
						}
					});
				}
			}
		};
		executor.execute(task);
	}

	/**
	 * ключи настроек
	 */

	public static class Keys
	{
		/**
		 * Keys into the default SharedPreferences. setActivatedIptvProvider writes most of the
		 * provider keys together, and deactivate wipes them all.
		 */
		public static final String LANGUAGE = "language";
		public static final String APPLICATION_LOCALE = "applicationLocale";
		public static final String GUEST_LOCALE = "guestLocale";
		public static final String SUBTITLE_LANGUAGE = "subtitle language";
		public static final String LAST_TV_CHANNEL_CODE = "last tv channel code";
		public static final String TV_CHANNEL_CODE = "tv channel code";

		public static final String ASPECT_RATIO_MOVIE = "aspect ratio movie";
		public static final String ASPECT_RATIO = "aspect ratio";
		public static final String ASPECT_RATIO_MODE_MOVIE = "aspect ratio mode movie";
		public static final String ASPECT_RATIO_MODE = "aspect ratio mode";

		public static final String SERVICE_TYPE    = "provider type";
		public static final String INFO_CHANNEL_URL  ="info channel url";
		public static final String TV_CHANNELS_URL  ="tv channels url";
		public static final String RADIO_STATIONS_URL ="radio stations url";
		public static final String TV_CHANNELS_REFRESH_TIMEOUT = "tv_channels_refresh_timeout";
		public static final String RADIO_STATIONS_REFRESH_TIMEOUT = "radio_stations_refresh_timeout";
		public static final String SHOW_RADIO = "show radio";
		public static final String SHOW_APPS = "show apps";
		public static final String BLOCKED_SAVE_TIME = "blocked save time";

		public static final String SERVICE_PASSWORD = "service password";
		public static final String UPDATE_URL = "update url";
		public static final String UPDATE_FLAGS = "update flags";
		public static final String DEFAULT_CHANNEL_URL = "default channel url";
		public static final String ENABLE_WIFI_AP_ON_STARTUP = "enable_wifi_ap_on_startup";
		public static final String CONTENT_WATCHING_NOTIFICATION_PERIOD = "content_watching_notification_period";
		public static final String AUTO_LOGOUT_TIMEOUT = "auto_logout_timeout";
		public static final String RESERVATION_ID = "reservation_id";

		//константы провайдера
		public static final String ADULT_PASSWORD = "adult password";
		public static final String FINANCIAL_PASSWORD = "financial password";
		public static final String PROVIDER_ID = "provider id";
		public static final String ACTIVATION_URL = "activation url";
		public static final String MIDDLEWARE_URL = "middleware url";
		public static final String MEDIA_CATALOG_URL = "media catalog url";
		public static final String HOME_PAGE_URL = "home page url";
		public static final String MENU_URL = "menu url";
		public static final String SHOP_CATALOG_URL = "shop catalog url";
		public static final String STYLE_URL = "style url";
		public static final String APPLICATIONS_URL = "applications url";
		public static final String HOTEL_PORTAL_URL = "hotel portal url";
		public static final String CHECK_HOTEL_ROOM_STATUS = "check hotel room status";
		public static final String PREPAID_CARDS_AVAILABLE = "prepaid cards available";
		public static final String SHOP_MOVIES_SORT_FIELD = "shop movies sort field";
		public static final String SHOP_MOVIES_SORT_DIRECTION = "shop movies sort direction";
		public static final String START_LAUNCHER_MODE = "start launcher mode";
		public static final String LAUNCHER_BACKGROUND_URL = "launcher background url";
		public static final String PLAYBACK_IDLE_TIME_LIMIT = "playback idle time limit";
	}

	public static boolean UNSTABLE_FEATURES = true;
	/**
	 * Created in init with new Handler(), which binds to the looper of the thread that calls init.
	 * All result callbacks are posted through it, so init must run on the UI thread for them to
	 * arrive there.
	 */
	public static Handler ui_thread_handler;
	public static Context context;

	/**
	 * Reads only the eth0 interface; a missing interface, a missing address or a SocketException
	 * all give an empty string. Each byte prints as two uppercase hex digits followed by a colon,
	 * and the final colon is cut off, e.g. bytes 00 1A FF give 00:1A:FF.
	 */
	public static String getMacAddress()
	{
		NetworkInterface iface;
		try {
			iface = NetworkInterface.getByName("eth0");
		} catch (SocketException e) {
			Log.e(TAG, "Can't get eth0 interface", e);
			return "";
		}
		if (iface == null) {
			Log.e(TAG, "Can't get eth0 interface (null)");
			return "";
		}
		try {
			byte[] mac = iface.getHardwareAddress();
			if (mac == null)
				return "";
			String result = "";
			for (byte b : mac)
				result += String.format(Locale.ROOT, "%02X:", b);
			return result.substring(0, result.length()-1);
		} catch (SocketException e) {
			Log.e("XXX", "Can't get eth0 MAC address", e);
			return "";
		}
	}

	/**
	 * Only the channel and radio entities have a configured value, in seconds. Every other entity,
	 * and any value of 0 or less, falls back to 3600000 ms, one hour. Example: a stored 300 gives
	 * 300000 ms. The product is computed as long so large second counts cannot overflow int.
	 */
	private static long getEntityRefreshTimeout(Entity entity)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Storage.context);
		int timeout_seconds = 0;
		switch(entity) {
			case TV_CHANNELS:
			case OTT_TV_CHANNELS: timeout_seconds = prefs.getInt(Keys.TV_CHANNELS_REFRESH_TIMEOUT, 0); break;
			case RADIO_STATIONS: timeout_seconds = prefs.getInt(Keys.RADIO_STATIONS_REFRESH_TIMEOUT, 0); break;
		}
		long timeout_msec = timeout_seconds > 0 ? (long)timeout_seconds * 1000 : 3600000;
		return timeout_msec;
	}

	/**
	 * Backend for channel lists, DRM keys, NVOD data and tickets. init and
	 * setActivatedIptvProvider pick DefaultDataSource when no middleware URL is set and
	 * BinaryTransportDataSource otherwise, and several methods here act differently depending on
	 * which one is active.
	 */
	public interface DataSource
	{
		public List<TvChannel>        downloadTvChannels();
		public boolean                getTvChannelDRMKeys(Storage.TvChannel tv_channel);
		public Storage.DRMSymmetricKey[] getMovieDRMKeys();
		public List<BroadcastSchedule> getNVODSeances(int media_content_code, long since, long till);
		public MediaStreamContent 	  getNVODMulticastAddress(long broadcast_schedule_id, long since);
		public List<RadioChannel>     downloadRadioChannels(String url);
		public List<TvChannel>        downloadOttTvChannels();
		public Storage.Ticket         getOttTicket(String media_content_code);
		/**
		 * Получение билета на воспроизведение VOD-контента
		 */
		public Ticket getVodTicket(final String url, final long virtual_period_id, final long period,final int position) throws BinaryTransportDataSource.NbsErrorException, BinaryTransportDataSource.NetworkException;
		public List<Store.Item>         downloadShopCatalog(final String url);
		void checkPersistentConnection();
		void onDestroy();
	}

	/**
	 * Must run before any other call. It stores the context, creates ui_thread_handler on the
	 * calling thread, and reads the middleware and catalog URLs from preferences. A malformed URL
	 * sets both to null, which selects DefaultDataSource just as an empty URL does.
	 */
	public static void init(Context context)
	{
		Storage.context = context;
		ui_thread_handler = new Handler();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			// An unset preference yields new URI(""), an empty but non-null URI; the isEmpty test
			// below covers that case.
			middlewareUrl = new URI(prefs.getString(Storage.Keys.MIDDLEWARE_URL, ""));
			mediaCatalogUrl = new URI(prefs.getString(Storage.Keys.MEDIA_CATALOG_URL, ""));
		} catch (URISyntaxException e) {
			Log.d(TAG, "incorrect urls system url in preferences", e);
			middlewareUrl = null;
			mediaCatalogUrl = null;
		}

		// на старых версиях платформы отключаем keep-alive
		if(Build.VERSION.SDK_INT < 14)
			System.setProperty("http.keepAlive", "false");

		if((middlewareUrl == null) || middlewareUrl.toString().isEmpty()) {
			dataSource = new DefaultDataSource();
		} else {
			dataSource = new BinaryTransportDataSource();
		}

		// Queued on executor, so it runs only after the data source chosen above is in place.
		checkPersistentConnection();
	}

	/**
	 * Wipes every preference first. setActivatedIptvProvider therefore later compares against an
	 * empty stored middleware URL and rebuilds the data source unless the default config's URL is
	 * also empty. The default provider config is loaded and applied asynchronously. The
	 * certificate files and memory caches are removed right away, and a load error is ignored.
	 */
	public static void deactivate()
	{
		PreferenceManager.getDefaultSharedPreferences(Storage.context).edit().clear().commit();
		getIptvProvider(IptvProvider.NO_PROVIDER, new IptvProviderListener()
		{
			@Override
			public void onProviderReceived(String providerId, IptvProvider provider)
			{
				setActivatedIptvProvider(provider);
			}
			@Override
			public void onError(String providerId, ErrorCode errorCode)
			{
			}
		});

		{
			Context context = Storage.context;
			context.deleteFile("certificate.der");
			context.deleteFile("private_key.der");
		}

		clearMemoryCache();
	}

	/**
	 * Assigns new empty collections instead of clearing the old ones, so lists already handed to
	 * callers stay intact. entityUpdateTime is emptied, so the next download of each entity goes
	 * to the network.
	 */
	public static void clearMemoryCache()
	{
		tvChannelsByGroup = new HashMap<String,List<Storage.TvChannel>>();
		cachedRadioChannels = new ArrayList<Storage.RadioChannel>();
		cachedTVGroups = new ArrayList<Storage.MediaGroup>();
		cachedRadioGroups = new ArrayList<Storage.MediaGroup>();
		cachedVODGroups = new ArrayList<Storage.MediaGroup>();
		availableMovies = Collections.emptyList();

		entityUpdateTime.clear();
		userSettings.clear();
	}

	/**
	 * Starts an external service by explicit component name and asks it to set
	 * persist.sys.standby.timeout to the decimal text of timeout. No reply or error comes back.
	 */
	public static void setStandbyTimeout(int timeout)
	{
		Log.d(TAG, "set standby timeout to " + timeout);
		Intent intent = new Intent();
		intent.setClassName("com.smart.systempropsetter", "com.smart.systempropsetter.SetProp");
		intent.putExtra("propName", "persist.sys.standby.timeout");
		intent.putExtra("propValue", "" + timeout);
		context.startService(intent);
	}

	/**
	 * Calls android.os.SystemProperties.get(key, default) through reflection; any failure,
	 * including a missing class or method, returns defaultValue.
	 */
	public static String getSystemProperty(String key, String defaultValue)
	{
		try {
			return (String) context.getClassLoader().loadClass("android.os.SystemProperties")
				.getMethod("get", String.class, String.class).invoke(null, key, defaultValue);
		} catch (Exception e) {
			Log.e(TAG, "failed to get system property " + key, e);
			return defaultValue;
		}
	}

	public static String getFirmwareVersion()
	{
		return getSystemProperty("ro.fwversion", "???");
	}

	/**
	 * Falls back to ??? when the package info can't be read.
	 */
	public static String getApplicationVersion()
	{
		String version = "???";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			Log.e(TAG, "failed to get application version: package title not found.");
		}
		return version;
	}

	/**
	 * Получатель конфигурации IPTV-провайдера
	 */

	public interface IptvProviderListener
	{
		public static enum ErrorCode
		{
			NETWORK_ERROR,
			NO_SUCH_PROVIDER,
		}
		void onProviderReceived(String providerId, IptvProvider provider);
		void onError(String providerId, ErrorCode errorCode);
	}
  	
	/**
	 * Settings read from a provider config by parseIptvProviders and saved to preferences by
	 * setActivatedIptvProvider.
	 */
	public static class IptvProvider
	{
		/**
		 * Special provider ids: getIptvProvider maps NO_PROVIDER to a bundled asset and
		 * LOCAL_PROVIDER to a fixed local host; any other id is fetched as its own XML file.
		 */
		public static final String NO_PROVIDER       = "no provider";
		public static final String INTERNET_PROVIDER = "internet provider";
		public static final String LOCAL_PROVIDER    = "local provider";

		public String id;
		public String name;
		public String logoUrl;

		public URI    middlewareUrl;
		public URI    mediaCatalogUrl;
		public URI    activationUrl;
		public URI    homePageUrl;
		public URI    menuUrl;
		public URI    shopCatalogUrl;
		public String styleUrl;
		public String update_url;
		public String default_channel_url;
		public String applications_url;
		public String hotelPortalUrl;
		public URI launcherBackgroundUrl;
		public String service_password;

		public boolean checkHotelRoomStatus;
		public boolean prepaidCardsAvailable;
		public long    update_flags;
		public int     playback_idle_time_limit;
		public int     tv_channels_refresh_timeout;
		public int     radio_stations_refresh_timeout;
		public int     content_watching_notification_period;
		public String  startLauncherMode;
		public int     standby_timeout = 0; // 0 - не указано
		public int     auto_logout_timeout = 0;
	}

	/**
	 * Parses the whole XML into a DOM and reads each setting with an XPath //name/text() query, so
	 * the first matching element anywhere in the document wins. An empty or missing id returns
	 * null, which getIptvProvider reports as NO_SUCH_PROVIDER. The returned id is the providerId
	 * argument, not the XML value.
	 */
	private static IptvProvider parseIptvProviders(InputStream inputStream, String providerId) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		try {
			// Doctype declarations are refused where the parser supports this feature; if it does
			// not, the exception is swallowed and parsing goes on without it.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch(Exception e) {}
		DocumentBuilder builder;
		builder = factory.newDocumentBuilder();
		Document doc = builder.parse(inputStream);
		XPath xpath = XPathFactory.newInstance().newXPath();

		Object pid = xpath.compile("//id/text()").evaluate(doc, XPathConstants.STRING);
		Log.d(TAG, "parseIptvProviders " + pid);
	  	if (!(pid instanceof String) || "".equals((String) pid))
	  		return null;

		IptvProvider provider = new IptvProvider();
		provider.id = providerId;
		provider.name = (String) xpath.compile("//name/text()").evaluate(doc, XPathConstants.STRING);
		// logo_url and style_url use NODE queries, so a missing element gives null instead of an
		// empty string.
		Node nodeLogoUrl = (Node)xpath.compile("//logo_url/text()").evaluate(doc, XPathConstants.NODE);
		provider.logoUrl = nodeLogoUrl == null ? null : nodeLogoUrl.getTextContent();

		// A STRING query returns an empty string for a missing element, so URI.create gives an
		// empty URI rather than null and the later toString() calls always have an object. A
		// malformed value throws IllegalArgumentException, which getIptvProvider reports as
		// NETWORK_ERROR.
		provider.activationUrl  = URI.create((String) xpath.compile("//activation_url/text()").evaluate(doc, XPathConstants.STRING));
		provider.middlewareUrl  = URI.create((String) xpath.compile("//middleware_url/text()").evaluate(doc, XPathConstants.STRING));
		provider.mediaCatalogUrl  = URI.create((String) xpath.compile("//media_catalog_url/text()").evaluate(doc, XPathConstants.STRING));
		provider.shopCatalogUrl = URI.create((String) xpath.compile("//shop_catalog_url/text()").evaluate(doc, XPathConstants.STRING));
		provider.homePageUrl    = URI.create((String) xpath.compile("//home_page_url/text()").evaluate(doc, XPathConstants.STRING));
		provider.menuUrl        = URI.create((String) xpath.compile("//menu_url/text()").evaluate(doc, XPathConstants.STRING));
		Node nodeStyle = (Node)xpath.compile("//style_url/text()").evaluate(doc, XPathConstants.NODE);
		provider.styleUrl       = nodeStyle != null ? nodeStyle.getTextContent() : null;
		provider.applications_url = (String) xpath.compile("//applications_url/text()").evaluate(doc, XPathConstants.STRING);
		provider.hotelPortalUrl       = (String) xpath.compile("//hotel_portal_url/text()").evaluate(doc, XPathConstants.STRING);
		String stringCheckHotelRoomStatus = (String) xpath.compile("//check_hotel_room_status/text()").evaluate(doc, XPathConstants.STRING);
		// Only the exact text 1 turns the flag on; true, yes or a missing element leave it false.
		provider.checkHotelRoomStatus = "1".equals(stringCheckHotelRoomStatus);
		String stringPrepaidCardsAvailable = (String) xpath.compile("//prepaid_cards_available/text()").evaluate(doc, XPathConstants.STRING);
		provider.prepaidCardsAvailable = "1".equals(stringPrepaidCardsAvailable);
		provider.update_url     = (String) xpath.compile("//update_url/text()").evaluate(doc, XPathConstants.STRING);
		provider.service_password = (String) xpath.compile("//personnel_password/text()").evaluate(doc, XPathConstants.STRING);
		provider.default_channel_url = (String) xpath.compile("//default_channel_url/text()").evaluate(doc, XPathConstants.STRING);
		provider.startLauncherMode = (String) xpath.compile("//start_launcher_mode/text()").evaluate(doc, XPathConstants.STRING);
		provider.launcherBackgroundUrl = URI.create((String) xpath.compile("//launcher_background_url/text()").evaluate(doc, XPathConstants.STRING));
		// Each number is parsed on its own. A failure, including the empty text of a missing
		// element, leaves that field at 0. update_flags is parsed as an int, so a value above
		// Integer.MAX_VALUE also stays 0.
		try {
			provider.playback_idle_time_limit = Integer.parseInt((String) xpath.compile("//playback_idle_time_limit/text()").evaluate(doc, XPathConstants.STRING));
		} catch(Exception e) {}
		try {
			provider.update_flags   = Integer.parseInt((String) xpath.compile("//update_flags/text()").evaluate(doc, XPathConstants.STRING));
		} catch(Exception e) {}
		try {
			provider.tv_channels_refresh_timeout = Integer.parseInt((String) xpath.compile("//tv_channels_refresh_timeout/text()").evaluate(doc, XPathConstants.STRING));
		} catch(Exception e) {}
		try {
			provider.radio_stations_refresh_timeout = Integer.parseInt((String) xpath.compile("//radio_stations_refresh_timeout/text()").evaluate(doc, XPathConstants.STRING));
		} catch(Exception e) {}
		try {
			provider.standby_timeout = Integer.parseInt((String) xpath.compile("//standby_timeout/text()").evaluate(doc, XPathConstants.STRING));
		} catch(Exception e) {}
		try {
			provider.content_watching_notification_period = Integer.parseInt((String) xpath.compile("//content_watching_notification_period/text()").evaluate(doc, XPathConstants.STRING));
		} catch(Exception e) {}

		try {
			provider.auto_logout_timeout = Integer.parseInt((String) xpath.compile("//auto_logout_timeout/text()").evaluate(doc, XPathConstants.STRING));
		} catch(Exception e) {}

		return provider;
	}

	/**
	 * Switches the static URLs to the provider's and rebuilds the data source only when the
	 * middleware URL differs from the one saved in preferences. It then saves every provider
	 * setting and starts the follow-up work. Caches and entityUpdateTime are left as they are, so
	 * data loaded for the previous provider stays until clearMemoryCache or its refresh timeout.
	 */
	public static void setActivatedIptvProvider(IptvProvider provider)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Storage.context);

		middlewareUrl = provider.middlewareUrl;
		mediaCatalogUrl = provider.mediaCatalogUrl;
		String prev_middleware_url = prefs.getString(Storage.Keys.MIDDLEWARE_URL, "");

		if((prev_middleware_url == null) || (middlewareUrl == null) || (!prev_middleware_url.equals(middlewareUrl.toString())))
		{
			// The old source is shut down on executor rather than here, so onDestroy does not
			// block the caller; it waits behind any tasks already queued.
			if(dataSource != null) {
				final DataSource ds = dataSource;
				Runnable task = new Runnable(){
					public void run() {
						ds.onDestroy();
					}
				};
				executor.execute(task);
			}

			if((middlewareUrl == null) || middlewareUrl.toString().isEmpty()) {
				dataSource = new DefaultDataSource();
			} else {
				dataSource = new BinaryTransportDataSource();
			}
		}

		// commit writes synchronously, so the new MIDDLEWARE_URL is stored before
		// checkPersistentConnection is queued.
		prefs
			.edit()
			.putString(Storage.Keys.PROVIDER_ID, provider.id)
			.putString(Storage.Keys.ACTIVATION_URL, provider.activationUrl.toString())
			.putString(Storage.Keys.MIDDLEWARE_URL, provider.middlewareUrl.toString())
			.putString(Storage.Keys.MEDIA_CATALOG_URL, provider.mediaCatalogUrl.toString())
			.putString(Storage.Keys.HOME_PAGE_URL, provider.homePageUrl.toString())
			.putString(Storage.Keys.MENU_URL, provider.menuUrl.toString())
			.putString(Storage.Keys.SHOP_CATALOG_URL, provider.shopCatalogUrl.toString())
			.putString(Storage.Keys.STYLE_URL, provider.styleUrl)
			.putString(Storage.Keys.APPLICATIONS_URL, provider.applications_url)
			.putString(Storage.Keys.HOTEL_PORTAL_URL, provider.hotelPortalUrl)
			.putBoolean(Storage.Keys.CHECK_HOTEL_ROOM_STATUS, provider.checkHotelRoomStatus)
			.putBoolean(Storage.Keys.PREPAID_CARDS_AVAILABLE, provider.prepaidCardsAvailable)
			.putInt(Storage.Keys.TV_CHANNELS_REFRESH_TIMEOUT, provider.tv_channels_refresh_timeout)
			.putInt(Storage.Keys.RADIO_STATIONS_REFRESH_TIMEOUT, provider.radio_stations_refresh_timeout)
			.putString(Storage.Keys.UPDATE_URL, provider.update_url)
			.putLong(Storage.Keys.UPDATE_FLAGS, provider.update_flags)
			.putString(Storage.Keys.SERVICE_PASSWORD, provider.service_password)
			.putInt(Storage.Keys.PLAYBACK_IDLE_TIME_LIMIT, provider.playback_idle_time_limit)
			.putString(Storage.Keys.DEFAULT_CHANNEL_URL, provider.default_channel_url)
			.putString(Storage.Keys.START_LAUNCHER_MODE, provider.startLauncherMode)
			.putString(Storage.Keys.LAUNCHER_BACKGROUND_URL, provider.launcherBackgroundUrl.toString())
			.putInt(Storage.Keys.CONTENT_WATCHING_NOTIFICATION_PERIOD, provider.content_watching_notification_period)
			.putInt(Storage.Keys.AUTO_LOGOUT_TIMEOUT, provider.auto_logout_timeout)
			.commit();

		Log.d(TAG, "setActivatedIptvProvider done (iptv provider id=" + provider.id + ")");

		checkPersistentConnection();

		WebPortal.refreshHotelStatus();

		// системное значение таймаута установки никак не связано со значение сохраняемым в настройках - таймаут остановки воспроизведения ролика
		setStandbyTimeout(provider.standby_timeout);
	}

	interface AppFolderListener
	{
		void onFolderReceived(List<App> folder);
	}

	/**
	 * Reads the application list through CacheManager with the WEB type and adds one App per
	 * application element, in document order; secured is true only for the text true or 1. On any
	 * error the entries parsed so far are kept. The listener is called directly on the worker
	 * thread, not posted to ui_thread_handler.
	 */
	public static void getApplications(final String applications_url, final AppFolderListener listener)
	{
		Runnable task = new Runnable()
		{
			public void run()
			{
				List<App> apps = new ArrayList<App>();
				try {
					InputStream is = CacheManager.getInputStream(applications_url, CacheManager.Type.WEB);
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(false);
					XmlPullParser app_folder_parser = factory.newPullParser();
					app_folder_parser.setInput(is, "utf-8");
					for(int eventType = app_folder_parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = app_folder_parser.next())
					{
						if (eventType == XmlPullParser.START_TAG && "application".equals(app_folder_parser.getName()))
						{
							App app = new App(app_folder_parser.getAttributeValue(null,"package"));
							String secured = app_folder_parser.getAttributeValue(null,"secured");
							app.secured = (secured != null) && (secured.equals("true")||(secured.equals("1")));
							apps.add(app);
						}
					}
					is.close();
				} catch(Exception e) {
					Log.e(TAG, "Cant'load appfolder",e);
				}
				listener.onFolderReceived(apps);
			}
		};
		executor.execute(task);
	}

	interface LauncherMenuListener {
		public void onMenuReceived(List<LauncherMenuItem> items);
		public void onError(String error_description);
	}

	static class LauncherMenuItem {
		int    index;
		String id;
		String name;
		String title;
		Class  activity;
		String application;
		String iconURL;
		String logoURL;
		String options;
		Intent intent = null;
		String data;

		LauncherMenuItem(int index, String id, String name, String menuTitle, Class activity, String application, String iconURL, String logoURL, String options, String data)
		{
			super();
			this.index       = index;
			this.id          = id;
			this.name        = name;
			// A missing title falls back to the name, so title is null only when name is null too.
			this.title       = menuTitle != null ? menuTitle : name;
			this.activity    = activity;
			this.application = application;
			this.iconURL     = iconURL;
			this.logoURL     = logoURL;
			this.options     = options;
			this.data        = data;
		}
	}

	/**
	 * Builds the launcher menu on a worker thread. It loads the menu XML named by the MENU_URL
	 * preference, collects its launcher-item elements, then applies names and titles from an
	 * optional localization file for the current language. The result is posted to the listener on
	 * the UI thread.
	 */
	public static void downloadLauncherMenu(final LauncherMenuListener listener, final CacheManager.Type download_type) {
		// Created outside the task. A retry with the WEB type builds its own list in a new call,
		// and this list is then never reported.
		final List<LauncherMenuItem> items = new ArrayList<LauncherMenuItem>();
		Runnable task = new Runnable() {
			public void run() {
				URI menuUri;
				XmlPullParser menuParser = null;
				String menu_locale_url = null;
				try {
					String menuUrl = PreferenceManager.getDefaultSharedPreferences(Storage.context).getString(Storage.Keys.MENU_URL, null);
					if(menuUrl == null) {
						Log.d(TAG, "menu url is not set");
						throw new Exception("Failed to load menu");
					}
					menuUri = new URI(menuUrl);
					// строим menuParser
					InputStream is = CacheManager.getLocalizedInputStream(menuUrl, download_type);
					if(is == null)
						throw new Exception("Failed to load menu");
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(false);
					menuParser = factory.newPullParser();
					menuParser.setInput(is, "utf-8");
					menuParser.nextTag();
					// The root element's locale-url is resolved against the menu URL, so a
					// relative value points to a file next to the menu.
					menu_locale_url = menuParser.getAttributeValue("", "locale-url");
					if (menu_locale_url != null)
						menu_locale_url = menuUri.resolve(menu_locale_url).toString();
					// заполняем список пунктов меню
					for (int eventType = 0, index = 0; (eventType = menuParser.next()) != XmlPullParser.END_DOCUMENT; ) {
						if (eventType == XmlPullParser.START_TAG && menuParser.getName().equals("launcher-item")) {
							String id          = menuParser.getAttributeValue("", "id");
							String name        = menuParser.getAttributeValue("", "name");
							String menuTitle   = menuParser.getAttributeValue("", "title");
							String activityName  = menuParser.getAttributeValue("", "activity");
							String application = menuParser.getAttributeValue("", "application");

							// старое имя активности плеера заменяем на актуальное
							if("tv.evtaro.android.OttTvPlayer".equals(activityName))
								activityName = "tv.evtaro.android.TvPlayer";

							Class activity;
							// An activity class that can't be loaded leaves activity null; the
							// item is kept.
							try { activity = Class.forName(activityName); } catch (Exception e) { activity = null; }
							String iconURL = menuParser.getAttributeValue("", "icon-url");
							if (iconURL != null) iconURL = menuUri.resolve(iconURL).toString();
							String logoURL = menuParser.getAttributeValue("", "logo-url");
							if (logoURL != null) logoURL = menuUri.resolve(logoURL).toString();
							String options = menuParser.getAttributeValue("", "options");
							String data = menuParser.getAttributeValue("", "data");

							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Storage.context);
							// The SHOW_RADIO and SHOW_APPS switches apply only when the provider
							// is NO_PROVIDER, and both default to true.
							if(IptvProvider.NO_PROVIDER.equals(prefs.getString(Keys.PROVIDER_ID, null))) {
								boolean show_radio = prefs.getBoolean(Keys.SHOW_RADIO, true);
								boolean show_apps = prefs.getBoolean(Keys.SHOW_APPS, true);
								if((!show_radio && id.equals("radio")) || (!show_apps && id.equals("apps")))
									continue; // пропускаем пункт меню по настройкам
							}
							
							// index grows only for items that are kept, so hidden items leave no
							// gaps in the numbering.
							items.add(new LauncherMenuItem(index++, id, name, menuTitle, activity, application, iconURL, logoURL, options, data));
						}
					}
					is.close();
					// загружаем локализацию меню и записываем имена и заголовки пунктов
					if (menu_locale_url != null) {
						try {
							String language = Application.getCurrentLanguage();
							is = CacheManager.getLocalizedInputStream(menu_locale_url, download_type);
							if(is == null) throw new Exception();
							// Items are indexed by id so each localized string can find its item;
							// when two items share an id, the later one wins and only it gets
							// translated.
							Map<String,LauncherMenuItem> items_map = new HashMap<String,LauncherMenuItem>();
							for(LauncherMenuItem item : items)
								items_map.put(item.id, item);
							factory = XmlPullParserFactory.newInstance();
							factory.setNamespaceAware(false);
							menuParser = factory.newPullParser();
							menuParser.setInput(is, "utf-8");
							menuParser.nextTag();
							for(int event = 0; (event = menuParser.next())!=XmlPullParser.END_DOCUMENT;) {
								if(event != XmlPullParser.START_TAG)
									continue;
								// Only the locale element whose language attribute equals the
								// current language is read. Each of its children must be a string
								// element, or require throws and localization stops; names already
								// replaced stay replaced.
								if (menuParser.getName().equals("locale") && language.equals(menuParser.getAttributeValue("","language")))
								{
									while(menuParser.nextTag() == XmlPullParser.START_TAG) 
									{
										menuParser.require(XmlPullParser.START_TAG, "", "string");
										String id = menuParser.getAttributeValue("", "id");
										String name = menuParser.getAttributeValue("", "name");
										String menuTitle = menuParser.getAttributeValue("", "title");
										LauncherMenuItem item = items_map.get(id);
										// A string without a name leaves the item unchanged, and a
										// missing title falls back to the new name.
										if(item != null && name != null) {
											item.name = name;
											item.title = menuTitle != null ? menuTitle : name;
										}
										menuParser.nextTag();
										menuParser.require(XmlPullParser.END_TAG, "", "string");
									}
								}
								else
									for (int i = 1; i != 0;) {
										// Any other element is skipped with its whole subtree: the
										// counter starts at 1 for the open tag and reaches 0 at
										// its matching end tag.
										int eventType = menuParser.next();
										if(eventType == XmlPullParser.END_DOCUMENT) break;
										if(eventType == XmlPullParser.END_TAG) i--;
										if(eventType == XmlPullParser.START_TAG) i++;
									}
							}
							is.close();
						} catch (FileNotFoundException e) {
						} catch (Exception e) {
							// A missing localization file is ignored without a log entry; other
							// failures are logged. In both cases the menu keeps its untranslated
							// names.
							Log.w(TAG, "Can't load menu localization", e);
						}
					}
				} catch (XmlPullParserException xpe) {
					Log.e(TAG, "failed to parse launcher menu(" + download_type + "), cause - " + xpe, xpe);
					// A malformed menu clears the items and logs up to 16K characters of the file.
					// If the file came from a cache, the load is retried once with the WEB type;
					// the retry is a new task that reports to the listener itself, so this run
					// returns without a callback.
					items.clear();
					try {
						String menuUrl = PreferenceManager.getDefaultSharedPreferences(Storage.context).getString(Storage.Keys.MENU_URL, null);
						if(menuUrl != null) {
							InputStream is = CacheManager.getLocalizedInputStream(menuUrl, download_type);
							if(is != null) {
								char[] buffer = new char[16*1024];
								// latin1 decodes any byte sequence, so the dump works even when
								// the file is not valid UTF-8.
								BufferedReader in = new BufferedReader(new InputStreamReader(is, "latin1"));
								int size = in.read(buffer);
								Log.e(TAG, "Menu file content(" + menuUrl + "): " + new String(buffer,0,size));
								is.close();
							}
						}
					} catch(Exception ee) {
						Log.e(TAG, "Can't gather debug info", ee);
					}
					// A WEB download that also fails to parse falls through and reports the empty
					// list as an error, so the retry happens only once.
					if(download_type != CacheManager.Type.WEB)
					{
						downloadLauncherMenu(listener, CacheManager.Type.WEB);
						return;
					}
				} catch (Exception e) {
					Log.e(TAG, "failed to parse launcher menu, cause - " + e, e);
					items.clear();
				}

				if (listener != null) {
					ui_thread_handler.post(new Runnable() {
						public void run() {
							// An empty menu, whether from a failure or because every item was
							// hidden, is reported as network_unavailable.
							if(items.size() == 0)
								listener.onError(context.getString(R.string.network_unavailable));
							else
								listener.onMenuReceived(items);
						}
					});
				}
			}
		};
		executor.execute(task);
	}

	/**
	 * group_type selects the entity and the cache list, and it is also sent as the type parameter.
	 * Groups have no configured timeout, so a cached list is reused for one hour unless
	 * download_type is WEB. When the cache is fresh, done runs at once on the caller's thread.
	 * Otherwise done is posted to the UI thread after the download, whether or not it succeeded.
	 */
	public static void downloadMediaGroups(final Runnable done, final CacheManager.Type download_type, final int group_type)
	{
		Entity entity = null;
		String typeLog = null;
		if(group_type == Dictionary.TYPE_IPTV_TV)
		{
			entity = Entity.TV_GROUPS;
			typeLog = "downloadTVGroups";
		}
		else if(group_type == Dictionary.TYPE_IPTV_VOD)
		{
			entity = Entity.VOD_GROUPS;
			typeLog = "downloadVODGroups";
		}
		else if(group_type == Dictionary.TYPE_IPTV_RADIO)
		{
			entity = Entity.RADIO_GROUPS;
			typeLog = "downloadRadioGroups";
		}

		// Long.MIN_VALUE for a never-loaded entity makes MIN_VALUE plus the timeout a very
		// negative number, so the comparison fails and the download goes ahead. A load 10 minutes
		// ago, with the one-hour default, passes the test and is reused.
		long last_entity_update_time = entityUpdateTime.containsKey(entity) ? entityUpdateTime.get(entity) : Long.MIN_VALUE;
		if((download_type != CacheManager.Type.WEB) && (SystemClock.elapsedRealtime() < (last_entity_update_time + getEntityRefreshTimeout(entity))))
		{
			done.run();
			return;
		}
		
		final String finalTypeLog = typeLog;
		final Entity finalEntity = entity;
		Runnable task = new Runnable()
		{
			public void run() {
				try {
					final String requestUrl = String.format(Locale.ROOT, "https://%s/android/rpc/get-media-groups?type=%d", middlewareUrl.getHost(), group_type);
					class Reply { public List<Storage.MediaGroup> media_groups; }
					final Reply reply = new Reply();
					rpcCall(requestUrl, reply);
					// If the reply has no media_groups element the field stays null, size() throws
					// here, and the catch leaves every cache unchanged.
					Log.d(TAG, finalTypeLog + " rpcCall media_groups count " + reply.media_groups.size());

					if(group_type == Dictionary.TYPE_IPTV_TV)
						cachedTVGroups = reply.media_groups;
					else if(group_type == Dictionary.TYPE_IPTV_VOD)
						cachedVODGroups = reply.media_groups;
					else if(group_type == Dictionary.TYPE_IPTV_RADIO)
						cachedRadioGroups = reply.media_groups;
					
					// Only a non-empty result is stamped, so an empty reply is requested again on
					// the next call instead of being kept for an hour.
					if(!reply.media_groups.isEmpty())
						entityUpdateTime.put(finalEntity, SystemClock.elapsedRealtime());
				} catch (Exception e) {
					Log.w(TAG, finalTypeLog + " exception", e);
				}
				ui_thread_handler.post(done);
			}
		};
		executor.execute(task);
	}

	/**
	 * Middleware channel download, used when the data source is BinaryTransportDataSource. The
	 * freshness test runs twice: here, to answer at once from the cache, and again inside the
	 * task, because queued requests may wait behind one that already filled the cache. Returns
	 * false on both paths.
	 */
	private static boolean downloadTvChannelsNew(final Runnable done, final Entity entity, final CacheManager.Type download_type)
	{
		long last_entity_update_time = entityUpdateTime.containsKey(entity) ? entityUpdateTime.get(entity) : Long.MIN_VALUE;
		if((download_type != CacheManager.Type.WEB) && (SystemClock.elapsedRealtime() < (last_entity_update_time + getEntityRefreshTimeout(entity)))) {
			done.run();
			return false;
		}

		Runnable task = new Runnable() {
			public void run() {
				// проверим, не получены ли данные, пока задача ждала выполнения
				long last_entity_update_time = entityUpdateTime.containsKey(entity) ? entityUpdateTime.get(entity) : Long.MIN_VALUE;
				if((download_type != CacheManager.Type.WEB) && (SystemClock.elapsedRealtime() < (last_entity_update_time + getEntityRefreshTimeout(entity)))) {
					ui_thread_handler.post(done);
					return;
				}

				try {
					Log.d(TAG, "Trying to download TV channels list");
					// mode is local only for the LOCAL_PROVIDER id and internet for every other
					// value, including no id at all. type is unicast for the OTT entity and all
					// otherwise.
					String mode = IptvProvider.LOCAL_PROVIDER.equals(PreferenceManager.getDefaultSharedPreferences(Storage.context).getString(Keys.PROVIDER_ID, null)) ? "local" : "internet";
					String type = entity == Entity.OTT_TV_CHANNELS ? "unicast" : "all";
					String urlS = String.format(Locale.ROOT, "https://%s/android/rpc/get-tv-contents?type=%s&mode=%s&options=%d", Storage.middlewareUrl.getHost(), type, mode, WebPortal.hotel_options);
					URI url = URI.create(urlS);
					final List<Storage.TvChannel> channels;
					if(entity == Entity.TV_CHANNELS)
					{
						class Reply { public List<Storage.TvChannel> channels; }
						Reply reply = new Reply();
						rpcCall(urlS, reply);
						channels = new ArrayList<Storage.TvChannel>();
						for(Storage.TvChannel ch : reply.channels)
						{
							// Plain channels without a url are dropped. Channels with the FLAG_OTT
							// bit are copied into new OttTvChannel objects, which start with an
							// empty ticket; ip, port and url are not copied.
							if((ch.service_flags & TvChannel.Service.FLAG_OTT) == 0)
							{
								if(ch.url != null && !ch.url.isEmpty())
									channels.add(ch);
							}
							else
							{
								OttTvChannel ottTvChannel = new OttTvChannel();
								ottTvChannel.media_content_code = ch.media_content_code;
								ottTvChannel.name = ch.name;
								ottTvChannel.genre_mask = ch.genre_mask;
								ottTvChannel.logo_url = ch.logo_url;
								ottTvChannel.number = ch.number;
								ottTvChannel.service_flags = ch.service_flags;
								ottTvChannel.current_drm_key = ch.current_drm_key;
								ottTvChannel.next_drm_key = ch.next_drm_key;
								ottTvChannel.media_groups = ch.media_groups;
								channels.add(ottTvChannel);
							}
						}
					}
					else // ott channels
					{
						class Reply { public List<Storage.OttTvChannel> channels; }
						Reply reply = new Reply();
						rpcCall(urlS, reply);
						// The OTT reply is parsed straight into OttTvChannel items and used as a
						// list of TvChannel through an unchecked cast.
						channels = (List) reply.channels;
					}

					// ссылки на логотипы разрешаем относительно адреса запроса
					for(Storage.TvChannel ch : channels)
					{
						if(ch.logo_url != null)
							ch.logo_url = url.resolve(ch.logo_url).toString();
						if((ch.url == null) && (ch.ip != 0))
							ch.url = String.format(Locale.ROOT, "udp://%s:%d", ipv4_toString(ch.ip), ch.port);
					}

					// A new map replaces the old one instead of the old map being edited; after a
					// failure the previous map stays in place.
					Map<String,List<Storage.TvChannel>> m = new HashMap<String,List<Storage.TvChannel>>();
					m.put(GROUP_ALL_CHANNELS, channels);
					tvChannelsByGroup = m;
					if(!channels.isEmpty())
						entityUpdateTime.put(entity, SystemClock.elapsedRealtime());
					Log.d(TAG, "TV channels list downloaded from server (size=" + channels.size() + ")");
				} catch(Exception e) {
					Log.d(TAG, "Can't get tv channels", e);
				}

				ui_thread_handler.post(done);
			}
		};

		executor.execute(task);
		return false;
	}

	/**
	 * When the cache is fresh, the listener gets cachedRadioChannels synchronously on the caller's
	 * thread. Otherwise the downloaded list, or on failure the previous cache, is posted to the UI
	 * thread. Stations with FLAG_OTT become OttRadioChannel copies with an empty url.
	 */
	private static void downloadRadioChannelsNew(final RadioChannelsListener listener, final Entity entity, final CacheManager.Type download_type)
	{
		long last_entity_update_time = entityUpdateTime.containsKey(entity) ? entityUpdateTime.get(entity) : Long.MIN_VALUE;
		if((download_type != CacheManager.Type.WEB) && (SystemClock.elapsedRealtime() < (last_entity_update_time + getEntityRefreshTimeout(entity)))) {
			listener.onChannelsReceived(cachedRadioChannels);
			return;
		}

		Runnable task = new Runnable() {
			public void run() {
				List<Storage.RadioChannel> channels;
				try {
					Log.d(TAG, "Trying to download radio channels list");
					String mode = IptvProvider.LOCAL_PROVIDER.equals(PreferenceManager.getDefaultSharedPreferences(Storage.context).getString(Keys.PROVIDER_ID, null)) ? "local" : "internet";
					// The radio entity asks for all stations; any other entity asks for unicast
					// ones only.
					String type = entity == Entity.RADIO_STATIONS ? "all" : "unicast";
					String urlS = String.format(Locale.ROOT, "https://%s/android/rpc/get-radio-contents?type=%s&mode=%s&options=%d", Storage.middlewareUrl.getHost(), type, mode, WebPortal.hotel_options);
					URI url = URI.create(urlS);
					if(entity == Entity.RADIO_STATIONS)
					{
						class Reply { public List<Storage.RadioChannel> channels; }
						Reply reply = new Reply();
						rpcCall(urlS, reply);
						channels = new ArrayList<Storage.RadioChannel>();
						for(Storage.RadioChannel ch : reply.channels)
						{
							if((ch.service_flags & TvChannel.Service.FLAG_OTT) == 0)
								channels.add(ch);
							else
							{
								OttRadioChannel ottRadioChannel = new OttRadioChannel();
								ottRadioChannel.media_content_code = ch.media_content_code;
								ottRadioChannel.name = ch.name;
								ottRadioChannel.media_group_mask = ch.media_group_mask;
								ottRadioChannel.logo_url = ch.logo_url;
								ottRadioChannel.service_flags = ch.service_flags;
								ottRadioChannel.url = "";
								ottRadioChannel.media_groups = ch.media_groups;
								channels.add(ottRadioChannel);
							}
						}
					}
					else
					{
						class Reply { public List<Storage.OttTvChannel> channels; }
						Reply reply = new Reply();
						rpcCall(urlS, reply);
						channels = (List) reply.channels;
					}

					for(Storage.RadioChannel ch : channels)
					{
						if(ch.logo_url != null)
							ch.logo_url = url.resolve(ch.logo_url).toString();
					}
					cachedRadioChannels = channels;
					if(!channels.isEmpty())
						entityUpdateTime.put(entity, SystemClock.elapsedRealtime());
					Log.d(TAG, "radio channels list downloaded from server (size=" + channels.size() + ")");
					ui_thread_handler.post(new Runnable(){ public void run() { listener.onChannelsReceived(channels); }});
				} catch(Exception e) {
					Log.d(TAG, "Can't get radio channels", e);
					ui_thread_handler.post(new Runnable(){ public void run() { listener.onChannelsReceived(cachedRadioChannels); }});
				}
			}
		};
		executor.execute(task);
	}

	/**
	 * Uses CACHE_OR_WEB, so a list fetched within the refresh timeout is reused.
	 */
	public static boolean downloadTvChannels(Runnable done)
	{
		return downloadTvChannels(done, CacheManager.Type.CACHE_OR_WEB);
	}

	/**
	 * Delegates to the middleware path for BinaryTransportDataSource. Otherwise the data source
	 * downloads the list, which is then sorted with NaturalOrderComparator, unlike the middleware
	 * path that keeps server order. A null result leaves the cache as it was. Returns false on
	 * every path.
	 */
	public static boolean downloadTvChannels(Runnable done, final CacheManager.Type download_type)
	{
		if(dataSource instanceof BinaryTransportDataSource) {
			return downloadTvChannelsNew(done, Entity.TV_CHANNELS, download_type);
		}

		long last_entity_update_time = entityUpdateTime.containsKey(Entity.TV_CHANNELS) ? entityUpdateTime.get(Entity.TV_CHANNELS) : Long.MIN_VALUE;
		if((download_type != CacheManager.Type.WEB) && (SystemClock.elapsedRealtime() < (last_entity_update_time + getEntityRefreshTimeout(Entity.TV_CHANNELS))))
		{
			done.run();
			return false;
		}

		Runnable task = new Runnable()
		{
			public void run()
			{
				long last_entity_update_time = entityUpdateTime.containsKey(Entity.TV_CHANNELS) ? entityUpdateTime.get(Entity.TV_CHANNELS) : Long.MIN_VALUE;
				if((download_type != CacheManager.Type.WEB) && (SystemClock.elapsedRealtime() < (last_entity_update_time + getEntityRefreshTimeout(Entity.TV_CHANNELS))))
				{
					ui_thread_handler.post(done);
					return;
				}

				List<TvChannel> channels = dataSource.downloadTvChannels();
				if(channels != null)
				{
					// сортируем и кэшируем
					Collections.sort(channels, new NaturalOrderComparator());
					Map<String,List<Storage.TvChannel>> m = new HashMap<String,List<Storage.TvChannel>>();
					m.put(GROUP_ALL_CHANNELS, channels);
					tvChannelsByGroup = m;

					if(!channels.isEmpty())
						entityUpdateTime.put(Entity.TV_CHANNELS, SystemClock.elapsedRealtime());
				}
				ui_thread_handler.post(done);
			}
		};
		executor.execute(task);

		return false;
	}

	public static void downloadRadioChannels(String url, RadioChannelsListener listener)
	{
		downloadRadioChannels(url, listener, CacheManager.Type.CACHE_OR_WEB);
	}

	/**
	 * With a data source other than BinaryTransportDataSource, the result replaces
	 * cachedRadioChannels even when it is null or empty, but only a non-empty list is stamped as
	 * fresh.
	 */
	public static void downloadRadioChannels(String url, RadioChannelsListener listener, final CacheManager.Type download_type)
	{
		if(dataSource instanceof BinaryTransportDataSource) {
			downloadRadioChannelsNew(listener, Entity.RADIO_STATIONS, download_type);
			return;
		}

		long last_entity_update_time = entityUpdateTime.containsKey(Entity.RADIO_STATIONS) ? entityUpdateTime.get(Entity.RADIO_STATIONS) : Long.MIN_VALUE;
		if((download_type != CacheManager.Type.WEB) && (SystemClock.elapsedRealtime() < (last_entity_update_time + getEntityRefreshTimeout(Entity.RADIO_STATIONS))))
		{
			listener.onChannelsReceived(cachedRadioChannels);
			return;
		}

		Runnable task = new Runnable()
		{
			public void run()
			{
				List<RadioChannel> radio_channels = dataSource.downloadRadioChannels(url);
				cachedRadioChannels = radio_channels;
				if((radio_channels != null) && !radio_channels.isEmpty())
					entityUpdateTime.put(Entity.RADIO_STATIONS, SystemClock.elapsedRealtime());
				ui_thread_handler.post(new Runnable(){ public void run() { listener.onChannelsReceived(radio_channels); }});
			}
		};
		executor.execute(task);
	}

	/**
	 * Picks the config source from providerId: the bundled asset for NO_PROVIDER, a fixed local
	 * host for LOCAL_PROVIDER, and a file named after the id for any other value, with the id
	 * inserted unencoded. Asset URLs go through CacheManager and the others through a plain
	 * URLConnection. Any exception other than FileNotFoundException, parsing errors included,
	 * gives NETWORK_ERROR.
	 */
	public static void getIptvProvider(final String providerId, final IptvProviderListener listener)
	{
		Runnable task = new Runnable()
		{
			public void run()
			{
				IptvProvider bestProvider = null;
				try
				{
					String iptvProviderConfigURL;
					if (IptvProvider.NO_PROVIDER.equals(providerId))
						iptvProviderConfigURL = "asset://iptv-provider.xml";
					else if (IptvProvider.LOCAL_PROVIDER.equals(providerId))
						iptvProviderConfigURL = "https://mw.iptv/android/iptv-provider.xml";
					else
						iptvProviderConfigURL = "https://provider.example/iptv-providers/" + providerId + ".xml";

					Log.d(TAG, "Loading IPTV Provider config @ " + iptvProviderConfigURL);

					InputStream inputStream;
					if (CacheManager.isAssetsUrl(iptvProviderConfigURL)) {
						inputStream = 
							CacheManager.getInputStream(iptvProviderConfigURL, CacheManager.Type.WEB);
					} else {
						inputStream = 
							new URL(iptvProviderConfigURL).openConnection().getInputStream();
					}

					try {
						// The stream is closed in finally, so it is released even when parsing
						// throws.
						bestProvider = parseIptvProviders(inputStream, providerId);
					} finally {
						inputStream.close();
					}
				}
				catch (FileNotFoundException fne) {
					// no config: reported below as NO_SUCH_PROVIDER
				}
				catch (Exception e)
				{
					Log.d(TAG, "failed to parse iptv providers config, cause - " + e, e);
					ui_thread_handler.post(new Runnable()
					{
						public void run() { listener.onError(providerId, IptvProviderListener.ErrorCode.NETWORK_ERROR); }
					});
					return;
				}

				final IptvProvider finalBestProvider = bestProvider;
				ui_thread_handler.post(new Runnable()
				{
					public void run()
					{
						if (finalBestProvider != null)
							listener.onProviderReceived(providerId, finalBestProvider);
						else
							listener.onError(providerId, IptvProviderListener.ErrorCode.NO_SUCH_PROVIDER);
					}
				});
			}
		};
		executor.execute(task);
	}

	/**
	 * Settings use the default one-hour freshness. The reply is merged into userSettings on the UI
	 * thread before done runs. The timestamp is set on the worker right after posting, even for an
	 * empty list, unlike the channel downloads. On failure done is still posted.
	 */
	public static void downloadUserSettings(final Context context, final Runnable done, final CacheManager.Type download_type)
	{
		long last_entity_update_time = entityUpdateTime.containsKey(Entity.USER_SETTINGS) ? entityUpdateTime.get(Entity.USER_SETTINGS) : Long.MIN_VALUE;
		if ((download_type != CacheManager.Type.WEB) && (SystemClock.elapsedRealtime() < (last_entity_update_time + getEntityRefreshTimeout(Entity.USER_SETTINGS))))
		{
			done.run();
			return;
		}
		
		Runnable task = new Runnable()
		{
			public void run()
			{
				try {

					final String requestUrl = String.format(Locale.ROOT, "https://%s/android/rpc/get-customer-settings", middlewareUrl.getHost());
					class Reply { public List<UserSetting> settings; }
					final Reply reply = new Reply();
					rpcCall(requestUrl, reply);
					ui_thread_handler.post(new Runnable()
					{
						public void run()
						{
							for(UserSetting setting : reply.settings)
								userSettings.put(setting.name, setting.value);

							done.run();
						}
					});
					entityUpdateTime.put(Entity.USER_SETTINGS, SystemClock.elapsedRealtime());
				} catch (Exception e) {
					Log.w(TAG, "downloadSettings exception", e);
					ui_thread_handler.post(done);
				}
			}
		};
		executor.execute(task);
	}

	/**
		Описание фильма в полной версии
	 */
	public static class Movie {
		public String media_content_code; // id контента
		public String title;
		public int service_type; // тип услуги
		public long genre_mask; // битовая маска жанров
		public int runtime; // продолжительность фильма
		public long since; // дата начала показа
		public long till; // дата окончания показа
		public String poster_url; // ссылка на постер
	}

	/**
	 * Always downloads, with no freshness check, and always returns false. Poster links are
	 * resolved against the request URL like channel logos. availableMovies is replaced on the UI
	 * thread just before done runs; on failure the old list stays and done still runs.
	 */
	public static boolean downloadAvailableMovies(final Context context, Runnable done)
	{
		Runnable task = new Runnable()
		{
			public void run()
			{
				try {
					final String urlS = String.format(Locale.ROOT, "https://%s/android/rpc/get-vod-contents?options=%d", middlewareUrl.getHost(), WebPortal.hotel_options);
					URI url = URI.create(urlS);
					class Reply { public List<Storage.Movie> movies; }
					final Reply reply = new Reply();
					rpcCall(urlS, reply);

					// ссылки на постеры разрешаем относительно адреса запроса
					for(Storage.Movie movie : reply.movies) {
						if (movie.poster_url != null)
							movie.poster_url = url.resolve(movie.poster_url).toString();
					}

					ui_thread_handler.post(new Runnable() {
						public void run() {
							availableMovies = reply.movies;
							done.run();
						}
					});
				} catch(Exception e) {
					Log.w(TAG, "downloadAvailableMovies exception", e);
					ui_thread_handler.post(done);
				}
			}
		};
		executor.execute(task);

		return false;
	}

	public static class TvProgram implements Serializable
	{
		private static final long serialVersionUID = 5759423650211738031L;
		public String title;
		public String info;
		public String media_content_code; // код контента
		public Date since; // дата событию
		public int duration; // продолжительность в секундах
		public boolean isFake;

		/**
		 * Concatenates the content code with since.toString(). The id therefore depends on the
		 * default time zone used by Date.toString, and it ends in null when since is unset.
		 */
		public String getId()
		{
			return media_content_code + since; 
		}
	}

	/**
	 * Concrete type used as the value type of epgCache and as the empty result after a failure.
	 */
	public static class TvProgramMap extends HashMap<String, List<Storage.TvProgram>> 
	{ 
	}

	public static class Message
	{
		public String message;
	}

	/**
	 * Runs on the calling thread and returns the list directly. Any failure, including a reply
	 * without a messages element, returns the immutable empty list.
	 */
	public static List<Message> downloadNewMessages()
	{
		try {
			final String requestUrl = String.format(Locale.ROOT, "https://%s/android/rpc/get-new-messages", middlewareUrl.getHost());
			class Reply { public List<Message> messages; }
			final Reply reply = new Reply();
			rpcCall(requestUrl, reply);
			Log.d(TAG, "downloadNewMessages rpcCall messages count " + reply.messages.size());
			return reply.messages;
		} 
		catch(Exception e) 
		{
			Log.w(TAG, "downloadNewMessages exception", e);
			return Collections.emptyList();
		}
	}

	public static class Subtitle
	{
		public String language;
		public String url;

		private Locale locale;
		public void setLocale(Locale locale) {
			this.locale = locale;
		}
		public Locale getLocale() {
			return locale;
		}

		/**
		 * Shows the language name in that language, e.g. a Locale for de prints Deutsch; without a
		 * locale it falls back to Object.toString.
		 */
		@Override
		public String toString() {
			if(locale != null)
				return locale.getDisplayLanguage(locale);
			else
				return super.toString();
		}
	}

	public static interface DataListener<T>
	{
		void onReceived(T data);
	}

	/**
	 * since and till are sent as Unix seconds. Each code is added as an mcc[] parameter, unencoded
	 * and in list order. The full URL is also the cache key, so the same codes in another order
	 * miss the cache. Programs are grouped by media_content_code in reply order, adjusted by
	 * fixEPG, and cached. A failure posts an empty TvProgramMap.
	 */
	public static void downloadEPG(final Date since, final Date till, final List<String> media_content_codes, final DataListener<Map<String,List<Storage.TvProgram>>> listener)
	{
		Runnable task = new Runnable() {
			public void run() {
				try {
					String url = String.format(Locale.ROOT, "https://%s/android/rpc/get-epg", middlewareUrl.getHost());
					final String requestUrl = String.format(Locale.ROOT, "%s?since=%d&till=%d", url, since.getTime()/1000, till.getTime()/1000);
					String requestUrlWithMCC = requestUrl;
					if((media_content_codes != null) && !media_content_codes.isEmpty())
					{
						for(String mediaContentCode : media_content_codes )
 							requestUrlWithMCC = String.format(Locale.ROOT, "%s&mcc[]=%s", requestUrlWithMCC, mediaContentCode);
					}
					// A hit returns the same map object that earlier callers received, so changes
					// a listener makes to it are seen by later hits.
					TvProgramMap programsByMediaContent = epgCache.get(requestUrlWithMCC);
					if(programsByMediaContent == null)
					{
						class Reply { public List<Storage.TvProgram> programs; }
						final Reply reply = new Reply();
						rpcCall(requestUrlWithMCC, reply);
						Log.d(TAG, "downloadEPG rpcCall programs count " + reply.programs.size());
						programsByMediaContent = new TvProgramMap();
						for(Storage.TvProgram program : reply.programs ) {
							List<Storage.TvProgram> programs = programsByMediaContent.get(program.media_content_code);
							if(programs == null) {
								programs = new ArrayList<Storage.TvProgram>();
								programsByMediaContent.put(program.media_content_code, programs);
							}
							programs.add(program);
						}
						fixEPG(programsByMediaContent);
						epgCache.put(requestUrlWithMCC, programsByMediaContent);
					}
					final Map<String,List<Storage.TvProgram>> finalProgramsByMediaContent = programsByMediaContent;
					ui_thread_handler.post(new Runnable() {
						public void run() {
							listener.onReceived(finalProgramsByMediaContent);
						}
					});
				} catch (Exception e) {
					Log.w(TAG, "downloadEPG exception", e);
					ui_thread_handler.post(new Runnable() {
						public void run() {
							listener.onReceived(new TvProgramMap());
						}
					});
				}
			}
		};
		executor.execute(task);
	}

	/**
	 * Holds the ten most recently used EPG replies; sizeOf is not overridden, so LruCache counts
	 * entries, not bytes.
	 */
	static LruCache<String, TvProgramMap> epgCache = new LruCache<String, TvProgramMap>(10);

	/**
	 * Walks each channel's list in its given order without sorting it. When a program starts
	 * before the previous kept one ends, its start moves to that end and its duration shrinks by
	 * the overlap. A program left with no time is removed, and the previous program stays the
	 * reference for the next one.
	 */
	public static void fixEPG( Map<String, List<Storage.TvProgram> > epg )
	{
		for(Map.Entry<String, List<TvProgram>> ch : epg.entrySet())
		{
			Storage.TvProgram prev = null;
			for(Iterator<Storage.TvProgram> i = ch.getValue().iterator(); i.hasNext(); )
			{
				Storage.TvProgram p = i.next();
				if(prev != null)
				{
					long prevEnd = prev.since.getTime()/1000 + prev.duration;
					long curStart = p.since.getTime()/1000;
					// Example: previous program at 10:00 lasting 3600 s ends at 11:00. The current
					// one starts at 10:50 with 1800 s, so the overlap is 600 s; it becomes 11:00
					// with 1200 s. Had it lasted only 600 s, it would drop to 0 and be removed.
					if(prevEnd > curStart )
					{
						p.since = new Date(prev.since.getTime() + prev.duration*1000L);
						p.duration -= prevEnd - curStart;
						if(p.duration <= 0) {
							i.remove();
							continue;
						}
					}
				}
				prev = p;
			}
		}
	}

	public static interface CheckMovieBoughtListener
	{
		void onError(String error_description);
		void onReceived(boolean movie_bought, boolean is_required_financial_password, long since, long till);
	}

	/**
	 * movie_bought and is_required_financial_password arrive as ints, and any nonzero value counts
	 * as true. since and till are passed through unchanged.
	 */
	public static void checkMovieBought(final String media_content_code, final int service_type, final CheckMovieBoughtListener listener)
	{
		Runnable task = new Runnable()
		{
			public void run()
			{
				try {
					String url = String.format(Locale.ROOT, "https://%s/android/rpc/is-movie-bought?media_content_code=%s&service_type=%s", middlewareUrl.getHost(), media_content_code, service_type);
					class Reply
					{
						public int movie_bought;
						public int is_required_financial_password;
						public long since;
						public long till;
					};
					final Reply reply = new Reply();
					rpcCall(url, reply);
					ui_thread_handler.post(new Runnable()
					{
						public void run()
						{
							listener.onReceived(reply.movie_bought != 0, reply.is_required_financial_password != 0, reply.since, reply.till);
						}
					});
				} catch(Exception e) {
					Log.w(TAG, "checkMovieBought exception", e);
					ui_thread_handler.post(new Runnable() { public void run() { listener.onError(context.getString(R.string.network_error)); } });
				}
			}
		};
		executor.execute(task);
	}

	/**
	 * Reflection data for one public field: how parseXmlRpc and parseJsonRpc read it, and, for
	 * lists and nested objects, which class to create.
	 */
	static class FieldDef
	{
		Field			field;
		Type			type;
		Class<?>		itemClass;
		
		enum Type	{ INT, LONG, DOUBLE, STRING, DATE, LIST, OBJECT, DICTIONARY_WORD, IPV4_FIELD, BASE64 }

		@SuppressWarnings("rawtypes")
		FieldDef(Field field)
		{
			super();
			Class<?> cl = field.getType();
			this.field = field;
			if(cl == byte[].class)
				type = Type.BASE64;
			else if(cl == int.class) {
				if(field.isAnnotationPresent(IPv4Field.class))
					type = Type.IPV4_FIELD;
				else 
					type = Type.INT;
			}
			else if(cl == long.class)
				type = Type.LONG;
			else if(cl == double.class)
				type = Type.DOUBLE;
			else if(cl == String.class) {
				if(field.isAnnotationPresent(DictionaryWord.class))
					type = Type.DICTIONARY_WORD;
				else
					type = Type.STRING;
			}
			else if(cl == Date.class)
				type = Type.DATE;
			else if(cl.isAssignableFrom(ArrayList.class))
			{
				// Any declared type that ArrayList can be assigned to, such as List or ArrayList,
				// is read as a list. The element class is the first type argument, so the field
				// must be declared with one, like List<MediaGroup>.
				type = Type.LIST;
				itemClass = (Class<?>)((ParameterizedType)field.getGenericType()).getActualTypeArguments()[0];
			}
			else {
				// Any other type is read as a nested object, created through its no-argument
				// constructor.
				type = Type.OBJECT;
				itemClass = cl;
			}
		}
	}

	/**
	 * Parses a decimal long with an optional leading minus. Null, empty input or a lone minus
	 * throws NumberFormatException, and so does any non-digit, including a leading plus.
	 */
	public static long longValueOf(final String value)
	{
		if (value == null || value.length() == 0)
			throw new NumberFormatException(value);

		boolean positive = true;
		int offset = 0;
		int cmin = '0';

		char c = value.charAt(0);
		if (c == '-') {
			positive = false;
			offset = 1;
			if (value.length() == 1)
				throw new NumberFormatException(value);
		}

		long localValue = 0;
		for (; offset < value.length(); offset++) {
			localValue *= 10;
			c = value.charAt(offset);
			if (c >= '0' && c <= '9') {
				// n is '0' minus the digit, so the value is built as a negative number and negated
				// at the end. Example: "42" goes 0, -4, -42 and returns 42; "-7" returns -7
				// unchanged. Building it negative also lets -9223372036854775808 parse without
				// overflow.
				int n = cmin - c;
				localValue += n;
			}
			else
				throw new NumberFormatException(value);
		}
		return positive ? -localValue : localValue;
	}

	/**
	 * JSON reader for reply objects. Each name in the current object is matched to a public field,
	 * and a JSON null leaves the field at its default. Dates are seconds multiplied by 1000, and
	 * arrays of objects become lists of new itemClass instances parsed recursively. The FieldDef
	 * table is shared with the XML reader through classFields.
	 */
	private static void parseJsonRpc(JsonReader r, Object rpcObject) throws Exception
	{
		Class<?> cl = rpcObject.getClass();
		String clName = cl.getName();
		Map<String,FieldDef> fields;
		fields = classFields.get(clName);
		if(fields == null) {
			fields = new HashMap<String,FieldDef>(128);
			classFields.put(clName, fields);
			for(Field f : cl.getFields())
				fields.put(f.getName(), new FieldDef(f));
		}
		r.beginObject();
		while(r.peek() == JsonToken.NAME) {
			String name = r.nextName();
			if(r.peek() == JsonToken.NULL) {
				r.nextNull();
				continue;
			}
			FieldDef fd = fields.get(name);
			if(fd == null) continue;
			switch(fd.type) {
				case INT:
					fd.field.set(rpcObject, r.nextInt());
					break;
				case LONG:
					fd.field.set(rpcObject, r.nextLong());
					break;
				case DOUBLE:
					fd.field.set(rpcObject, r.nextDouble());
					break;
				case STRING:
					fd.field.set(rpcObject, r.nextString());
					break;
				case DATE:
				{
					fd.field.set(rpcObject, new Date(r.nextLong()*1000));
					break;
				}
				case LIST:
				{
					@SuppressWarnings({ "rawtypes", "unchecked" })
					List list = new ArrayList();
					fd.field.set(rpcObject, list);
					r.beginArray();
					while(r.peek() == JsonToken.BEGIN_OBJECT) {
						Object item = fd.itemClass.newInstance();
						parseJsonRpc(r, item);
						list.add(item);
					}
					r.endArray();
					break;
				}
				case DICTIONARY_WORD:
					fd.field.set(rpcObject, Dictionary.toString(context, r.nextInt()));
					break;
			}
		}
		r.endObject();
	}

	/**
	 * Caches the FieldDef table per class under Class.getName(); as an IdentityHashMap it compares
	 * those name strings with ==, not equals.
	 */
	private static Map<String, Map<String,FieldDef> > classFields = new IdentityHashMap<String, Map<String,FieldDef> >(128);
	/**
	 * Numbers each rpcCall so the start and completion log lines of one request can be matched.
	 */
	private static AtomicInteger rpcCallCounter = new AtomicInteger();

	/**
	 * Expects the parser on the start tag of the element that stands for rpcObject and reads child
	 * elements up to its end tag, where it returns. Each child is matched by tag name to a public
	 * field. Example: <reply><error_code>0</error_code><link>/v/1</link></reply> sets error_code
	 * to 0 and link to /v/1.
	 */
	private static void parseXmlRpc(XmlPullParser r, Object rpcObject) throws Exception
	{
		Class<?> cl = rpcObject.getClass();
		String clName = cl.getName();
		
		Map<String,FieldDef> fields;
		// The table for a class is built only once, under the map's lock, because several executor
		// threads can parse replies of the same class at the same time.
		synchronized(classFields) {
			fields = classFields.get(clName);
			if(fields == null) {
				fields = new HashMap<String,FieldDef>(128);
				classFields.put(clName, fields);
				for(Field f : cl.getFields())
					fields.put(f.getName(), new FieldDef(f));
			}
		}
		
		while(r.nextTag() == XmlPullParser.START_TAG) {
			FieldDef fd = fields.get(r.getName());
			if(fd == null) {
				// Unknown elements are skipped with their whole subtree: the counter starts at 1
				// for the open tag and reaches 0 at the matching end tag.
				for (int i = 1; i != 0;) {
					int eventType = r.next();
					if(eventType == XmlPullParser.END_DOCUMENT) break;
					if(eventType == XmlPullParser.END_TAG) i--;
					if(eventType == XmlPullParser.START_TAG) i++;
				}
				continue;
			}
			switch(fd.type) {
				case INT:
					// nextText reads the element's text and leaves the parser on its end tag, so
					// the next nextTag moves to the following sibling. Text that is not a number
					// throws, and the caller's catch treats that as a failed request.
					fd.field.set(rpcObject, Integer.parseInt(r.nextText()));
					break;
				case LONG:
					fd.field.set(rpcObject, Long.parseLong(r.nextText()));
					break;
				case DOUBLE:
					fd.field.set(rpcObject, Double.parseDouble(r.nextText()));
					break;
				case STRING:
					fd.field.set(rpcObject, r.nextText());
					break;
				case DATE:
				{
					// A DATE element holds Unix seconds, multiplied by 1000 for java.util.Date,
					// e.g. 60 becomes 60000 ms.
					fd.field.set(rpcObject, new Date(Long.parseLong(r.nextText())*1000));
					break;
				}
				case DICTIONARY_WORD:
					fd.field.set(rpcObject, Dictionary.toString(context, Integer.parseInt(r.nextText())));
					break;
				case LIST:
				{
					@SuppressWarnings({ "rawtypes", "unchecked" })
					List list = new ArrayList();
					fd.field.set(rpcObject, list);
					// The list element's children are the items, whatever their tag names. Each
					// recursion stops at an item's end tag, and this loop stops at the list's own
					// end tag.
					while(r.nextTag() == XmlPullParser.START_TAG) {
						Object item = fd.itemClass.newInstance();
						parseXmlRpc(r, item);
						list.add(item);
					}
					break;
				}
				case OBJECT:
				{
					Object item = fd.itemClass.newInstance();
					parseXmlRpc(r, item);
					fd.field.set(rpcObject, item);
					break;
				}
				case IPV4_FIELD:
					fd.field.set(rpcObject, string_toIpv4(r.nextText()));
					break;
				case BASE64:
					fd.field.set(rpcObject, Base64.decode(r.nextText(), Base64.DEFAULT));
					break;
			}
		}
	}

	/**
	 * Default form that attaches the client certificate.
	 */
	private static void rpcCall(String url, Object rpcObject) throws Exception
	{
		rpcCall(url, rpcObject, true);
	}

	/**
	 * Synchronous GET used by most requests here. It appends lang, sends a lang cookie, attaches
	 * the client certificate on HTTPS when authorised_access is true, reads the whole body and
	 * fills rpcObject from the XML. Every failure propagates to the caller as an exception, and
	 * nothing is retried.
	 */
	private static void rpcCall(String url, Object rpcObject, boolean authorised_access) throws Exception
	{
		// The counter value tags both log lines. In the logged URL, every password value up to the
		// next & or the end is replaced by ***.
		final int rpcCallId = rpcCallCounter.incrementAndGet();
		// пароли из запроса в лог не пишем
		Log.d(TAG, "Starting http request #" + rpcCallId + " " + url.replaceAll("password=[^&]*", "password=***"));

		// Wall-clock and thread CPU times are taken before connecting and again after reading and
		// after parsing; the completion log reports each span in seconds with three decimals.
		final long start_real_time_ms = SystemClock.elapsedRealtime();
		final long start_cpu_time_ms = SystemClock.currentThreadTimeMillis();
		String urlWithLang = url;
		try
		{
			// Adds lang as one more query parameter, e.g. ...?id=5 becomes ...?id=5&lang=en; if
			// the URL can't be handled, the original URL is used without it.
			urlWithLang = Uri.parse(url)
					.buildUpon()
					.appendQueryParameter("lang", Application.getCurrentLanguage())
					.toString();
		}
		catch (Exception _e)
		{
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(urlWithLang).openConnection();
		connection.setRequestProperty( "Cookie", "lang=" + Application.getCurrentLanguage());

		if(connection instanceof HttpsURLConnection) {
			if(authorised_access) {
				try {
					BinaryTransport.setClientCertificate((HttpsURLConnection) connection);
				} catch (Exception e) {
					Log.w(TAG, "rpcCall can't get client certificate");
					// A certificate failure becomes an IOException, so callers handle it like a
					// network error.
					throw new IOException("can't get client certificate");
				}
			}
		}
		// вычитываем поток ответа сервера и отображаем в логе
		final StringBuilder sb = new StringBuilder();
		try {
			InputStream is = connection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF8"));
			String line;
			// readLine drops line breaks, so text that spans several lines is joined without them;
			// the element structure is unaffected.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			is.close();
		} finally {
			// disconnect runs in finally, so the connection is released even when reading fails;
			// the exception still propagates.
			connection.disconnect();
		}
		final long transport_real_time_end_ms = SystemClock.elapsedRealtime();
		final long transport_cpu_time_end_ms = SystemClock.currentThreadTimeMillis();
		final String response = sb.toString();

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(false);
		XmlPullParser parser = factory.newPullParser();
		StringReader reader_xml = new StringReader(response);
		parser.setInput(reader_xml);
		// nextTag moves to the root element, whose children map to the fields of rpcObject; the
		// root's own name is not checked.
		parser.nextTag();
		parseXmlRpc(parser, rpcObject);

		final long parsing_real_time_end_ms = SystemClock.elapsedRealtime();
		final long parsing_cpu_time_end_ms = SystemClock.currentThreadTimeMillis();
		// ответ на запрос без клиентского сертификата содержит учётные данные — его в лог не пишем
		Log.d(TAG, String.format(Locale.ROOT,
			"Http request #" + rpcCallId +" completed: connect/read %.3f, %.3f(cpu) parse %.3f, %.3f(cpu). Response length %d: %s",
			(double)(transport_real_time_end_ms - start_real_time_ms)/1000,
			(double)(transport_cpu_time_end_ms - start_cpu_time_ms)/1000,
			(double)(parsing_real_time_end_ms - transport_real_time_end_ms)/1000,
			(double)(parsing_cpu_time_end_ms - transport_cpu_time_end_ms)/1000,
			response.length(),
			authorised_access
				? response.substring(0,Math.min(response.length(), 100)) + " ... " + response.substring(Math.max(0, response.length()-100))
				: "***"
		));
	}

	/**
	 * Widens to long so each mask works on one unsigned byte: 0xC0A80001, a negative int, gives
	 * 192.168.0.1.
	 */
	public static String ipv4_toString(int ipv4)
	{
		long a = ipv4;
		String ip_str = Long.toString((0xFF000000L&a) >> 24);
		ip_str += "." + Long.toString((0x00FF0000L&a) >> 16);
		ip_str += "." + Long.toString((0x0000FF00L&a) >> 8);
		ip_str += "." + Long.toString((0x000000FFL&a));
		return ip_str;
	}

	public static int string_toIpv4(String ip_str)
	{
		String[] parts = ip_str.split("\\.");
		int a = Integer.parseInt(parts[0]);
		a = a << 8;
		a += Integer.parseInt(parts[1]);
		a = a << 8;
		a += Integer.parseInt(parts[2]);
		a = a << 8;
		a += Integer.parseInt(parts[3]);
		return a;
	}

	/**
	 * The \A delimiter matches only at the start of input, so the first token is the whole stream
	 * and an empty stream gives an empty string. The stream is decoded with the platform default
	 * charset and left open.
	 */
	public static String convertStreamToString(InputStream is)
	{
		Scanner s = new Scanner(is).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	static class TariffPlan {
		public long id;
		public String name;
		
		@Override
		public String toString()
		{
			return "TariffPlan{" +
					"id=" + id +
					", title='" + name + '\'' +
					'}';
		}
	}
	
	static class BlockedForecast {
		public int error_code; 
		public String error_description;
		public long personal_account_id;
		public long active;
		public long blocked;
		public double cost;

		@Override
		public String toString()
		{
			return "personal_account_id=" + personal_account_id +
				", active=" + active +
				", blocked=" + blocked +
				", cost=" + cost;
		}
	}

	interface BlockedForecastListener {
		void onError( String message );
		void onReceived( BlockedForecast blockedForecast );
	}

	/**
	 * BlockedForecast itself is the reply object. error_code 0 passes it to onReceived; otherwise
	 * its error_description goes to onError.
	 */
	public static void getBlockedForecast( final BlockedForecastListener listener )
	{
		Runnable task = new Runnable(){
			
			public void run()
			{
				try 
				{
					String url = String.format(Locale.ROOT, "https://%s/android/rpc/get-blocked-forecast", middlewareUrl.getHost());
					BlockedForecast reply = new BlockedForecast();
					rpcCall(url, reply);
					ui_thread_handler.post(new Runnable(){
						public void run()
						{
							if((reply.error_code == 0))
								listener.onReceived(reply
								);
							else {
								Log.e(TAG, "getBlockedForecast error_description: " + reply.error_description);
								listener.onError(reply.error_description);
							}
						}});
				}
				catch(Exception e)
				{
					Log.e(TAG, "getBlockedForecast exception", e );
					ui_thread_handler.post(new Runnable(){ public void run() { listener.onError(context.getString(R.string.network_error)); } });
				}
			}
		};
		executor.execute(task);
	}

	/**
	 * On failure no callback is made, so the listener hears nothing.
	 */
	public static void downloadTariffPlansList(final DataListener<List<Storage.TariffPlan>> listener) {
		Runnable task = new Runnable(){
			
			public void run()
			{
				try 
				{
					String url = String.format(Locale.ROOT, "https://%s/android/rpc/get-tariff-plans", middlewareUrl.getHost());
					class Reply { public List<Storage.TariffPlan> tariff_plans;	}
					final Reply reply = new Reply();
					rpcCall(url, reply);
					ui_thread_handler.post(new Runnable(){public void run(){listener.onReceived(reply.tariff_plans);}});
				}
				catch(Exception e)
				{
					Log.w(TAG, "downloadPersonalAccountInfo exception", e);
				}
			}
		};
		executor.execute(task);
	}
		
	public static interface ActivateUserListener {
		void onError       ( String      error_description );
		void onSuccess     ( String      password, byte[] keystore );
	}

	/**
	 * Sent without the client certificate, with authorised_access false, so the response body is
	 * also kept out of the log. Login and password are URL-encoded, and keystore is a byte[]
	 * field, so it is Base64-decoded during parsing. Dictionary.ERROR_NOT_FOUND gives the
	 * incorrect-credentials message; any other nonzero code gives network_error.
	 */
	public static void activateUser(final String login, final String password, final ActivateUserListener listener )
	{
		Runnable task = new Runnable(){
			@SuppressWarnings("unchecked")
			public void run()
			{
				try {
					String url = String.format(Locale.ROOT, "https://%s/android/rpc/activate-user", middlewareUrl.getHost());
					final String requestUrl = String.format(Locale.ROOT, "%s?username=%s&password=%s", url, Uri.encode(login), Uri.encode(password));
					class Reply { public int error_code; public String password; public byte[] keystore; }
					final Reply reply = new Reply();
					rpcCall(requestUrl, reply, false);
					ui_thread_handler.post(new Runnable(){ public void run()
					{
						Log.d(TAG, "activateUser ui_thread_handler.post reply.error_code=" + reply.error_code);
						if(reply.error_code == 0) {
							listener.onSuccess(reply.password, reply.keystore);
						} else {
							String message = context.getString(reply.error_code == Dictionary.ERROR_NOT_FOUND ? R.string.username_or_password_incorrect : R.string.network_error);
							listener.onError(message);
						}
					}});
				}
				catch(Exception e)
				{
					Log.w(TAG, "activateUser exception", e);
					final String message = context.getString(R.string.network_error);
					ui_thread_handler.post(new Runnable(){ public void run() { listener.onError(message); }});
				}
			}
		};
		executor.execute(task);
	}

	public static interface CompletionListener {

		void onError   ( String error_description );
		void onSuccess ( );
	}	

	/**
	 * Series, card number and PIN are sent as decimal numbers. One specific error_code selects the
	 * account_prepaid_code_is_not_valid message; every other nonzero code, and every exception,
	 * reports network_error.
	 */
	public static void activatePrepaidCard(final long seriesNumber, final long cardNumber, final long pin, final CompletionListener listener)
	{
		Runnable task = new Runnable(){
			public void run() 
			{
				try {
					String url = String.format(Locale.ROOT, "https://%s/android/rpc/activate-prepaid-card", middlewareUrl.getHost());
					final String requestUrl = String.format(Locale.ROOT, "%s?series_number=%d&card_number=%d&pin=%d", url, seriesNumber, cardNumber, pin);
					class Reply { public int error_code; }
					final Reply reply = new Reply();
					rpcCall(requestUrl, reply); 
					ui_thread_handler.post(new Runnable(){ public void run() 
					{ 
						if(reply.error_code == 0) {
							listener.onSuccess();
						} else {
							String message = context.getString(reply.error_code == 262209 ? R.string.account_prepaid_code_is_not_valid : R.string.network_error);
							listener.onError(message);
						}
					}});
				} catch(Exception e) {
						Log.w(TAG, "activatePrepaidCard exception", e); 
						final String message = context.getString(R.string.network_error);
			            ui_thread_handler.post( new Runnable() { public void run() { listener.onError(message); } } );
				}
			}
		};
		executor.execute(task);
	}
	/**
	 * Sends the tariff id; any nonzero error_code or exception reports network_error.
	 */
	public static void setNextTariffPlan(long tariffId, final CompletionListener listener )
	{
		Runnable task = new Runnable(){
			
			public void run()
			{
				try 
				{
					String url = String.format(Locale.ROOT, "https://%s/android/rpc/set-next-tariff-plan", middlewareUrl.getHost());
					
					final String requestUrl = String.format(Locale.ROOT, "%s?id=%d", url, tariffId);
					class Reply { public int error_code; }
					final Reply reply = new Reply();
					rpcCall(requestUrl, reply);
					ui_thread_handler.post(new Runnable(){ public void run()
					{
						if(reply.error_code == 0) {
							listener.onSuccess();
						} else {
							listener.onError(context.getString(R.string.network_error));
						}
					}});
				}
				catch(Exception e)
				{
					Log.w(TAG, "activatePrepaidCard exception", e);
					final String message = context.getString(R.string.network_error);
					ui_thread_handler.post( new Runnable() { public void run() { listener.onError(message); } } );
				}
			}
		};
		executor.execute(task);
	}		
	
	/**
	 * Name and value are URL-encoded. The local userSettings map is not updated, so it shows the
	 * change only after the next downloadUserSettings.
	 */
	public static void setUserSetting(final String name, final String value, final CompletionListener listener)
	{
		Runnable task = new Runnable(){
			
			public void run()
			{
				try 
				{
					String url = String.format(Locale.ROOT, "https://%s/android/rpc/set-customer-setting", middlewareUrl.getHost());
					final String requestUrl = String.format(Locale.ROOT, "%s?name=%s&value=%s", url, Uri.encode(name), Uri.encode(value));
					class Reply { public int error_code; }
					final Reply reply = new Reply();
					rpcCall(requestUrl, reply);
					ui_thread_handler.post(new Runnable(){ public void run()
					{
						if(reply.error_code == 0) {
							listener.onSuccess();
						} else {
							listener.onError(context.getString(R.string.network_error));
						}
					}});
				}
				catch(Exception e)
				{
					Log.w(TAG, "setUserSetting exception", e);
					final String message = context.getString(R.string.network_error);
					ui_thread_handler.post( new Runnable() { public void run() { listener.onError(message); } } );
				}
			}
		};
		executor.execute(task);
	}

	public enum ContentWatchingAction {
		START,
		UPDATE,
		STOP
	}
	public enum ServiceType {
		LIVE,
		VOD,
		CATCHUP,
		RADIO
	}

	/**
	 * Action and service type are sent as lowercase names, e.g. START with LIVE gives action=start
	 * and service_type=live. position is added only for VOD and CATCHUP. A nonzero error_code is
	 * reported as the session-limit message.
	 */
	public static void contentWatching(final ContentWatchingAction action, final String media_content_code, final ServiceType service_type, final int position, final String id, final CompletionListener listener)
	{
		Runnable task = new Runnable() {
			public void run() {
				try {
					String url = String.format(Locale.ROOT, "https://%s/android/rpc/content-watching", middlewareUrl.getHost());
					final String params = String.format(Locale.ROOT, "%s?action=%s&media_content_code=%s&service_type=%s&id=%s", url, action.name().toLowerCase(), media_content_code, service_type.name().toLowerCase(Locale.ENGLISH), id);
					final String requestUrl = service_type == ServiceType.VOD || service_type == ServiceType.CATCHUP
						? String.format(Locale.ROOT, "%s&position=%s", params, position)
						: params;
					class Reply { public int error_code; }
					final Reply reply = new Reply();
					rpcCall(requestUrl, reply);
					ui_thread_handler.post(new Runnable() {
						public void run() {
							if((reply.error_code == 0)) {
								listener.onSuccess();
							} else {
								listener.onError(context.getString(R.string.session_limit_error));
							}
						}
					});
				} catch(Exception e) {
					Log.w(TAG, "contentWatching exception", e);
					final String message = context.getString(R.string.network_error);
					ui_thread_handler.post( new Runnable() { public void run() { listener.onError(message); } } );
				}
			}
		};
		executor.execute(task);
	}

	/**
	 * Each subtitle url is resolved against http on the middleware host, and each subtitle gets a
	 * Locale built from its language code. On failure nothing is reported.
	 */
	public static void downloadSubtitles(final int mediaContentCode, final DataListener<List<Storage.Subtitle>> listener)
	{
		Runnable task = new Runnable(){
			
			public void run()
			{
				try 
				{
					String url = String.format(Locale.ROOT, "https://%s/android/rpc/get-subtitles?media_content_code=%d", middlewareUrl.getHost(), mediaContentCode);
					class Reply { public List<Storage.Subtitle> subtitles; }
					final Reply reply = new Reply();
					rpcCall(url, reply);
					Log.d(TAG, "downloadSubtitles rpcCall subtitles count " + reply.subtitles.size());
					// делаем ссылки на субтитры абсолютными и задаём локаль
					for(Storage.Subtitle subtitle : reply.subtitles ) {
						subtitle.url = URI.create("http://" + middlewareUrl.getHost()).resolve(subtitle.url).toString();
						subtitle.setLocale(new Locale(subtitle.language));
					}
					ui_thread_handler.post(new Runnable(){public void run(){listener.onReceived(reply.subtitles);}});
				}
				catch(Exception e)
				{
					Log.w(TAG, "downloadSubtitles exception", e);
				}
			}
		};
		executor.execute(task);
	}

	/**
	 * Reply extends PersonalAccountInfo, and getFields includes inherited public fields, so one
	 * parse fills the account fields together with the charges and payments lists. On failure no
	 * callback is made.
	 */
	public static void downloadPersonalAccountInfo(final PersonalAccountInfoListener listener)
	{
		Runnable task = new Runnable(){
			
			public void run()
			{
				try
				{
					String url = String.format(Locale.ROOT, "https://%s/android/rpc/get-personal-account-info", middlewareUrl.getHost());
					class Reply extends PersonalAccountInfo { public List<Charge> charges;	public List<Payment> payments; }
					final Reply reply = new Reply();
					rpcCall(url, reply);
					ui_thread_handler.post(new Runnable(){public void run(){listener.onReceived(reply, reply.charges, reply.payments);}});
				}
				catch(Exception e)
				{
					Log.w(TAG, "downloadPersonalAccountInfo exception", e);
				}
			}
		};
		executor.execute(task);
	}

	public static interface PersonalAccountInfoListener {
		public void onReceived(PersonalAccountInfo customerData, List<Charge> charges, List<Payment> payments);
	}

	public static class PersonalAccountInfo
	{
		public long id;
		/**
		 * Sent as an integer code and turned into text by Dictionary.toString while parsing.
		 */
		@DictionaryWord public String state;
		public long   access_card_number;
		public String balance;
		public String credit;
		public String    current_tariff_plan;
		public long    current_tariff_plan_id;
		public long current_tariff_plan_till;
		public String    next_tariff_plan;
		public long  next_tariff_plan_id;
	}

	public static class Charge {
		/**
		 * Sent as Unix seconds and converted to a Date by the DATE field type.
		 */
		public Date    date;
		public String cost;
		public String description;
	}

	public static class Payment {
		public Date   date;
		public String amount;
		public String description;
	}

	/**
	 * The reply fills a CustomerInfo directly; on failure no callback is made.
	 */
	public static void downloadCustomerInfo(final CustomerInfoListener listener)
	{
		Runnable task = new Runnable(){
			
			public void run()
			{
				try {
					String url = String.format(Locale.ROOT, "https://%s/android/rpc/get-customer-info", middlewareUrl.getHost());
					final CustomerInfo reply = new CustomerInfo();
					rpcCall(url, reply);
					ui_thread_handler.post(new Runnable(){public void run(){listener.onReceived(reply);}});
				} catch(Exception e) {
					Log.w(TAG, "downloadCustomerInfo exception", e);
				}
			}
		};
		executor.execute(task);
	}

	public static interface CustomerInfoListener {
		public void onReceived(CustomerInfo customerData);
	}

	public static class CustomerInfo
	{
		public String login;
		public String fio;
		public long   personal_account_id;
	}

	/**
	 * Kept at runtime so FieldDef can detect it by reflection and route the field through
	 * Dictionary.toString.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	@interface DictionaryWord {}

	/**
	 * Intent action and extra names that checkAdvertisingMessages uses for its broadcast.
	 */
	class Advertising {
		public static final String ACTION   = "tv.evtaro.android.ADVERTISING";
		public static final String MESSAGE  = "MESSAGE";
		public static final String DURATION = "DURATION";
	}
}
