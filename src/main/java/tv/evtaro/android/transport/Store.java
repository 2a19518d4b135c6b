/*
 * Fetches shop data (the catalog, movie, TV and radio details, payment methods and order checkout)
 * on the shared Storage.executor, parses the XML replies with XmlPullParser, and hands each result
 * to a listener on the UI thread through activity.runOnUiThread. Catalog and checkout URLs start
 * from the "shop catalog url" string in the default shared preferences. State is static and
 * shared: Catalog.stack and Catalog.selected_item hold catalog navigation, and Store.cart holds
 * the items that Order.checkOut sends. Item, getFormattedPrice and getFormattedSum turn an item's
 * price and currency into display text.
 */
package tv.evtaro.android.transport;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Store {
	
	private static final String TAG = "Store";

	public static class Catalog {
		
		/**
		 * Static and shared by all callers; nothing in this class reads or writes it.
		 */
		public static Item selected_item = null;
		public final static String ROOT_CATALOG = "";
		
		/**
		 * Navigation history of catalog items, cleared whenever the root catalog is downloaded.
		 */
		public static Stack<Item> stack = new Stack<Item>();
		
		public static interface Listener {
			public abstract void onCatalogReceived(final String url, final List<Item> items);
		}
		
		/**
		 * Returns at once; the download runs on Storage.executor and the listener is called on the
		 * UI thread. The listener gets the url as passed in, so a root request is reported with
		 * ROOT_CATALOG rather than the resolved preference URL.
		 */
		public static void download(final Activity activity, final String url, final Listener listener) {
			Log.d(TAG, "downloadShopCatalog " + url + " enter");
			Runnable task = new Runnable() {
				public void run() {
					
					String finalUrl = url;
					
					// The == check compares references, so only the ROOT_CATALOG constant itself
					// is swapped for the configured shop URL from preferences.
					if (finalUrl == Catalog.ROOT_CATALOG) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				        finalUrl = prefs.getString("shop catalog url", "");
				        
				        // Opening the root resets the navigation history so it never holds entries
				        // from an earlier browse.
				        Catalog.stack.clear();						
					} 
		        	        	        
					Log.d(TAG, "downloadShopCatalog " + url + " downloading");
					
					List<Item> shopCatalogFinal = Storage.dataSource.downloadShopCatalog(finalUrl);
					Log.d(TAG, "downloadShopCatalog " + url + " download complete");						
					
					// The parsed list is built on the worker thread; only the callback moves to
					// the UI thread.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							listener.onCatalogReceived(url, shopCatalogFinal);
						}
					});																							
				}
			};
			Storage.executor.execute(task);
		}
		
	}
	
	
	
	public static class MovieDetails {
		
		public interface Listener {
			public void onReceived(String url, MovieDetails movie);
		}
		
		public String title;
		public String summary;		
		public String slogan;		
		public String director;		
		public String writer;		
		public String star;
		public String storyline;
		public String trailer_url;
		public String poster_url;
		public long   genre_mask;
		
		public int  runtime;
		public float rating = 0;
		public String media_content_code;
		
		/**
		 * On any failure (stream, URI or XML parsing) the exception is only logged and the
		 * listener is never called, so callers must not wait for a reply.
		 */
		public static void download(final Activity activity, final String url, final Listener listener) {
			Runnable task = new Runnable() {
				public void run() {
					InputStream in = null;
					try {
						in = CacheManager.getLocalizedInputStream(url, CacheManager.Type.WEB);
						final MovieDetails movie = parse(url, in);
						Log.d(TAG, "loaded " + url);
						activity.runOnUiThread(new Runnable() {
							public void run() {
								listener.onReceived(url, movie);								
							}
						});						
					} catch(Exception ex) {
						Log.d(TAG, "Can't get movie description", ex);						
					} finally {
						// Closed in finally so the stream is released on both the success and the
						// error path.
						if (in != null) try { in.close(); } catch (IOException ignored) {}
					}
				}
			};
			Storage.executor.execute(task);
		}
		
		/**
		 * Reads every start tag until END_DOCUMENT and ignores tags it does not know; a tag that
		 * repeats overwrites the earlier value. The url is also the base for resolving relative
		 * links in the XML.
		 */
		private static MovieDetails parse(String url, InputStream in) throws Exception {
			
			URI uri = new URI(url);			
			
			MovieDetails movie = new MovieDetails();
			
			XmlPullParser xpp = null;
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();																									        															
	        factory.setNamespaceAware(false);
	        xpp = factory.newPullParser();
	        xpp.setInput(in, "utf-8");
	        String tag = null;
	        while(true) {
	        	int event = xpp.next();
	        	if (event == XmlPullParser.START_TAG) {							
					tag = xpp.getName();
					if ("id".equals(tag)) {
						// nextText returns the element's text and moves the parser to its end tag.
						movie.media_content_code = xpp.nextText(); 
					} else if ("title".equals(tag)) {
						movie.title = xpp.nextText();
					} else if ("summary".equals(tag)) {
						movie.summary = xpp.nextText();
					} else if ("slogan".equals(tag)) {
						movie.slogan = xpp.nextText();
					} else if ("director".equals(tag)) {
						movie.director = xpp.nextText();
					} else if ("writer".equals(tag)) {
						movie.writer = xpp.nextText();
					} else if ("star".equals(tag)) {
						movie.star = xpp.nextText();
					} else if ("storyline".equals(tag)) {
						movie.storyline = xpp.nextText();					
					} else if ("genre_mask".equals(tag)) {
						// A non-numeric value leaves genre_mask at 0 rather than failing the whole
						// parse; rating below behaves the same way and stays 0.
						try {
							movie.genre_mask = Long.parseLong(xpp.nextText());
						} catch(Exception ex) {
							//do nothing
						}
					} else if ("rating".equals(tag)) {
						try {
							movie.rating = Float.parseFloat(xpp.nextText());
						} catch(Exception ex) {
							//do nothing
						}
					} else if ("trailer_url".equals(tag)) {
						movie.trailer_url = uri.resolve(xpp.nextText()).toString();
						movie.trailer_url = movie.trailer_url.replaceFirst("https://", "http://");
					} else if ("poster_url".equals(tag)) {
						movie.poster_url = uri.resolve(xpp.nextText()).toString();						
					}																		
				} else if (event == XmlPullParser.END_DOCUMENT) {
					break;
				}
			}
	        return movie;
		}
	}
	
	public static class TvDetails {
		
		public interface Listener {
			public void onReceived(String url, TvDetails item);
		}
		
		public String title;		
		public String description;
		public String logo_url;
		public long available_till;
		public String media_content_code;
				
		/**
		 * Same flow as MovieDetails.download: the result arrives on the UI thread, and a failure
		 * is only logged, with no callback.
		 */
		public static void downloadTvShopItem(final Activity activity, final String url, final Listener listener) {
			Runnable task = new Runnable() {
				public void run() {
					InputStream in = null;
					try {
						in = CacheManager.getLocalizedInputStream(url, CacheManager.Type.WEB);
						final TvDetails item = parse(url, in);
						Log.d(TAG, "loaded " + url);
						activity.runOnUiThread(new Runnable() {
							public void run() {
								listener.onReceived(url, item);
							}
						});						
					} catch(Exception ex) {
						Log.d(TAG, "Can't get tv description", ex);
					} finally {
						if (in != null) try { in.close(); } catch (IOException ignored) {}
					}
				}
			};
			Storage.executor.execute(task);
		}
		
		private static TvDetails parse(String url, InputStream in) throws Exception {
			
			URI uri = new URI(url);			
			
			TvDetails item = new TvDetails();
			
			XmlPullParser xpp = null;
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();																									        															
	        factory.setNamespaceAware(false);
	        xpp = factory.newPullParser();
	        xpp.setInput(in, "utf-8");
	        String tag = null;
	        while(true) {
	        	int event = xpp.next();
	        	if (event == XmlPullParser.START_TAG) {							
					tag = xpp.getName();
					if ("id".equals(tag)) {
						item.media_content_code = xpp.nextText(); 
					} else if ("title".equals(tag)) {
						item.title = xpp.nextText();
					} else if ("logo_url".equals(tag)) {
						item.logo_url = uri.resolve(xpp.nextText()).toString();																							
					} else if ("description".equals(tag)) {
						item.description = xpp.nextText();					
					} else if ("till".equals(tag)) {
						// Unlike the movie numeric fields, this parse is not guarded, so a
						// non-numeric till aborts the whole parse and the listener is not called.
						item.available_till = Long.parseLong(xpp.nextText());						
					}																		
				} else if (event == XmlPullParser.END_DOCUMENT) {
					break;
				}
			}
	        return item;
		}
	}
	
	
	public static class RadioDetails {
		
		/**
		 * Package-private, so only classes in this package can implement it.
		 */
		interface Listener {
			public void onReceived(String url, RadioDetails item);
		}
		
		public String title;		
		public String description;
		public String logo_url;
		public long available_till;
		public String media_content_code;
				
		/**
		 * Same background-load, parse and UI-callback flow as the TV version, with the same XML
		 * tags.
		 */
		public static void downloadRadioShopItem(final Activity activity, final String url, final Listener listener) {
			Runnable task = new Runnable() {
				public void run() {
					InputStream in = null;
					try {
						in = CacheManager.getLocalizedInputStream(url, CacheManager.Type.WEB);
						final RadioDetails item = parse(url, in);
						Log.d(TAG, "loaded " + url);
						activity.runOnUiThread(new Runnable() {
							public void run() {
								listener.onReceived(url, item);
							}
						});						
					} catch(Exception ex) {
						Log.d(TAG, "Can't get radio description", ex);
					} finally {
						if (in != null) try { in.close(); } catch (IOException ignored) {}
					}
				}
			};
			Storage.executor.execute(task);
		}
		
		private static RadioDetails parse(String url, InputStream in) throws Exception {
			
			URI uri = new URI(url);			
			
			RadioDetails item = new RadioDetails();
			
			XmlPullParser xpp = null;
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();																									        															
	        factory.setNamespaceAware(false);
	        xpp = factory.newPullParser();
	        xpp.setInput(in, "utf-8");
	        String tag = null;
	        while(true) {
	        	int event = xpp.next();
	        	if (event == XmlPullParser.START_TAG) {							
					tag = xpp.getName();
					if ("id".equals(tag)) {
						item.media_content_code = xpp.nextText(); 
					} else if ("title".equals(tag)) {
						item.title = xpp.nextText();
					} else if ("logo_url".equals(tag)) {
						item.logo_url = uri.resolve(xpp.nextText()).toString();
					} else if ("description".equals(tag)) {
						item.description = xpp.nextText();					
					} else if ("till".equals(tag)) {
						item.available_till = Long.parseLong(xpp.nextText());						
					}																		
				} else if (event == XmlPullParser.END_DOCUMENT) {
					break;
				}
			}
	        return item;
		}		
	}
	
	public static class PaymentMethod {
		
		public interface Listener {
			public void onReceived(List<PaymentMethod> result);
			public void onError(String description);
		}
						
		public String type;
		/**
		 * Display label, returned by toString.
		 */
		String name;
		
		public PaymentMethod(String type, String name) {
			this.type = type;
			this.name = name;
		}
		
		public String toString() {
			return name;
		}
		
		final static String URL = "/payment-methods.xml";
		
		/**
		 * Unlike the detail loaders, failures are reported through onError with the exception
		 * text, on the UI thread.
		 */
		public static void download(final Activity activity, final Listener listener) {
			Runnable task = new Runnable() {
				public void run() {
					List<PaymentMethod> methods = new ArrayList<PaymentMethod>();
					InputStream in = null;
					try {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				        // URL is appended to the configured shop base, so an empty preference
				        // leaves only the relative path.
				        String url = prefs.getString("shop catalog url", "") + URL;
						Log.d(TAG, "load payment methods @ " + url);
				        in = CacheManager.getInputStream(url, CacheManager.Type.WEB);		        
				        XmlPullParser xpp = null;
						XmlPullParserFactory factory = XmlPullParserFactory.newInstance();																									        															
				        factory.setNamespaceAware(false);
				        xpp = factory.newPullParser();
				        xpp.setInput(in, "utf-8");
				        
				        while(true) {
				        	int event = xpp.next();
				        	if (event == XmlPullParser.START_TAG) {								
								// Each payment_method element becomes one entry; a missing type or
								// name attribute yields null for that field.
								if ("payment_method".equals(xpp.getName())) {
									PaymentMethod method = new PaymentMethod(
										xpp.getAttributeValue(null, "type"),  
										xpp.getAttributeValue(null, "name")
									);
									methods.add(
										method
									);
								}								
							} else if (event == XmlPullParser.END_DOCUMENT) {
								break;
							}
						}
				        final List<PaymentMethod> finalMethods = methods;
				        activity.runOnUiThread(new Runnable() {
							public void run() {
								listener.onReceived(finalMethods);								
							}
						});
					} catch(final Exception ex) {
						Log.e(TAG, "Cant' load payment methods", ex);
						activity.runOnUiThread(new Runnable() {
							public void run() {
								listener.onError(ex.toString());
							}
						});						
					} finally {
						if (in != null) try { in.close(); } catch (IOException ignored) {}
					}
				}
			};
			Storage.executor.execute(task);
		}
		
	}
	
	public static class Order {
		
		public interface Listener {
			public void onResult(String result);
		}
		
		public final static String STATUS_ERROR = "error";
		public final static String STATUS_UNKNOWN = "unknown";		
		
		/**
		 * Result is the status attribute of the last order element in the reply. It stays
		 * STATUS_UNKNOWN if there is none, is null if that element lacks the attribute, and
		 * becomes STATUS_ERROR on any exception.
		 */
		public static void checkOut(final Activity activity, final String payment_method, final Listener listener) {
			Runnable task = new Runnable() {
				public void run() {
					String result = STATUS_UNKNOWN;
					InputStream in = null;
					try {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				        String url = prefs.getString("shop catalog url", "");
				        // Values are appended as they are, with no escaping.
				        url += "/new-order?payment_method=" + payment_method;
				        // Adds one uri[]/quanity[] pair per cart item in cart order, e.g. two
				        // items give "&uri[]=a&quanity[]=1&uri[]=b&quanity[]=2".
				        for(Item item: Store.cart) {
				        	url += "&uri[]=" + item.uri;
				        	url += "&quanity[]=" + item.quantity;
				        }
						Log.d(TAG, "send a new order to " + url);
				        in = CacheManager.getInputStream(url, CacheManager.Type.WEB);		        
				        XmlPullParser xpp = null;
						XmlPullParserFactory factory = XmlPullParserFactory.newInstance();																									        															
				        factory.setNamespaceAware(false);
				        xpp = factory.newPullParser();
				        xpp.setInput(in, "utf-8");
				        
				        while(true) {
				        	int event = xpp.next();
				        	if (event == XmlPullParser.START_TAG) {
				        		String tag = xpp.getName();
				        		if ("order".equals(tag)) {
				        			result = xpp.getAttributeValue(null, "status");
				        		}												
							} else if (event == XmlPullParser.END_DOCUMENT) {
								break;
							}
						}
				        
				        final String finalResult = result;
				        
				        activity.runOnUiThread(new Runnable() {
							public void run() {
								listener.onResult(finalResult);
							}
				        });
					} catch(Exception ex) {
						Log.e(TAG, "Cant' check out new order", ex);						
						activity.runOnUiThread(new Runnable() {
							public void run() {
								listener.onResult(STATUS_ERROR);
							}
						});
					} finally {
						if (in != null) try { in.close(); } catch (IOException ignored) {}
					}
					
				}
			};
			Storage.executor.execute(task);
		}
		
	}
	
	/**
	 * A catalog entry or cart line; type tells which kind of node it is.
	 */
	public static class Item implements Cloneable {

		public enum Type {CART, CATEGORY, ITEM, MOVIE, TV, RADIO, MOVIE_NVOD, SEARCH};
		
		public String name;
		public long genreMask;
		public long mediaGroupMask;
		public int mediaContentCode;
		public double price;	
		public String buyUrl;		
		public String iconUrl;
		String currency;
		public String url;
		public Type type;
		boolean show_cents = true;
		String disableUrl;
		public int quantity;
		String price_unit;
		int position;
		public String uri;
		int runtime;
		boolean searchable;
		long till;
		
		/**
		 * Returns null when no currency is set, which also keeps getFormattedSum from reading a
		 * null currency.
		 */
		public String getFullPrice() {
			if (currency!=null && !currency.equals("")) {
				return Store.getFormattedPrice(this);	
			}
			return null;
		}
		
		/**
		 * Maps price_unit, stored as the text of a Dictionary unit constant, to a localized label;
		 * any other or empty value gives null.
		 */
		String getPriceUnit(Context context) {
			if (price_unit!=null && !price_unit.equals("")) {
				if (price_unit.equals(String.valueOf(Dictionary.UNIT_DAY))) {
					return context.getString(R.string.unit_day);
				} else if (price_unit.equals(String.valueOf(Dictionary.UNIT_MONTH))) {
					return context.getString(R.string.unit_month);
				}									
			} 
			return null;
		}

		/**
		 * Two items with the same uri are equal, whatever their other fields; an item without a
		 * uri equals only itself.
		 */
		@Override
        public boolean equals(Object o) {			
			Log.d("alkor", "this " +this + " equals " + o);
			if (o==null) {
				return false;
			}						
			
			if (!(o instanceof Item)) {
				return false;
			}					
				
			if (uri == null) {
				return this == o;				
			}
						
			return this.uri.equals( ((Item)o).uri );
        }
		
		/**
		 * Object.clone makes a shallow copy: reference fields such as strings are shared, not
		 * duplicated.
		 */
		@Override
        public Object clone() {
	        try {
	            return super.clone();
	        } catch (CloneNotSupportedException e) {
	            e.printStackTrace();
	            return null;
	        }
	    }

	}
	
	static String getFormattedPrice(Item item) {
		return getFormattedSum(item.price, item);
	}

	/**
	 * Uses item only for show_cents and currency, so it can format totals other than the item's
	 * own price; currency must be non-null.
	 */
	public static String getFormattedSum(double sum, Item item) {
		String stringPrice;
		// Two decimals when show_cents is set or the fraction is above 0.009; otherwise the
		// integer part, e.g. 5.004 with show_cents false gives "5" and 5.5 gives "5.50".
		// String.format uses the default locale, so the decimal separator can vary.
		if (item.show_cents || Math.abs(Math.rint(sum)-sum) > 0.009) {
			stringPrice = String.format("%.2f", sum);
		} else {
			stringPrice = String.format("%d", (int)sum);
		}
		// "$" and "€" are placed in front ("$5.50"); any other currency string c goes after a
		// space ("5.50 c").
		if (item.currency.equals("$") || item.currency.equals("€")) {
			stringPrice = item.currency + stringPrice;
		} else {
			stringPrice += " " + item.currency;
		}						
		return stringPrice;
	}

	/**
	 * Shared mutable cart read by Order.checkOut when it builds the order URL.
	 */
	public static List<Item> cart = new ArrayList<Item>();
		
}
