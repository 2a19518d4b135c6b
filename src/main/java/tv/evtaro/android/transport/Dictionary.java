/*
 * Declares the int codes named for a binary transport format: header signature words, value type
 * tags, and grouped codes for types, units, states, currencies, errors and event fields. The one
 * method, toString, turns a code into display text by looking it up in a private map of string
 * resource ids. The static initializer fills that map once, with just the two account-state codes,
 * and any other code comes back as "#" plus its decimal value.
 */
package tv.evtaro.android.transport;

import android.content.Context;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

/**
 * The class is abstract and has only static members, so it serves as a constant holder. Being
 * public static final ints, the constants are inlined by javac into the classes that use them, so
 * a changed value takes effect only after those classes are recompiled.
 */
public abstract class Dictionary {
	/**
	 * INITIALIZATION_SIGNATURE and every V2 signature below share the low 16 bits 0x0002, while
	 * the V1 transaction signature has 0xff in its upper three bytes and 0x00 in its low byte.
	 */
	public static final int INITIALIZATION_SIGNATURE = 0x19170002;
	/**
	 * As a Java int 0xffffff00 is -256, and the event and data header signatures below are also
	 * negative because their top bit is set; widening them to long sign-extends, while == against
	 * an int read from a stream is unaffected.
	 */
	public static final int TRANSACTION_HEADER_SIGNATURE_V1 = 0xffffff00;
	public static final int TRANSACTION_HEADER_SIGNATURE_V2 = 0x72a95002;
	public static final int EVENT_HEADER_SIGNATURE_V2 = 0xe3e97002;
	public static final int ROUTE_HEADER_SIGNATURE_V2 = 0x2087e002;
	public static final int DATA_HEADER_SIGNATURE_V2 = 0xda7a0002;

	/**
	 * Type tags run from 0x01 to 0x0c with no gaps, one per name.
	 */
	public static final int BINARY_TRANSPORT_TYPE_INT = 0x01;
	public static final int BINARY_TRANSPORT_TYPE_LONG = 0x02;
	public static final int BINARY_TRANSPORT_TYPE_WORD_ID = 0x03;
	public static final int BINARY_TRANSPORT_TYPE_DOUBLE = 0x04;
	public static final int BINARY_TRANSPORT_TYPE_STRING = 0x05;
	public static final int BINARY_TRANSPORT_TYPE_BINARY = 0x06;
	/**
	 * The array tags are not one contiguous range: 0x07 to 0x0a are arrays, 0x0b is the template
	 * tag and 0x0c is again an array, so a test such as tag >= 0x07 would also catch the template.
	 */
	public static final int BINARY_TRANSPORT_TYPE_ARRAY_OF_INT = 0x07;
	public static final int BINARY_TRANSPORT_TYPE_ARRAY_OF_LONG = 0x08;
	public static final int BINARY_TRANSPORT_TYPE_ARRAY_OF_DOUBLE = 0x09;
	public static final int BINARY_TRANSPORT_TYPE_ARRAY_OF_WORD_ID = 0x0a;
	public static final int BINARY_TRANSPORT_TYPE_TEMPLATE = 0x0b;
	public static final int BINARY_TRANSPORT_TYPE_ARRAY_OF_STRING = 0x0c;

	/**
	 * Every TYPE_ code has 0x64 above bit 16: 0x640010 >>> 16 is 0x64 and 0x640010 & 0xffff is
	 * 0x10. The other groups split the same way with their own upper part: 0x0e for UNIT_, 0x0b
	 * for RESOURCE_, 0x1f4 for STATE_, 0x04 for ERROR_ and 0x02 for EVENT_.
	 */
	public static final int TYPE_DEFAULT = 0x64007e;
	public static final int TYPE_TEMPLATE = 0x640082;
	public static final int TYPE_PAYMENT = 0x640077;
	public static final int TYPE_DEBTS = 0x640079;
	public static final int TYPE_CREDIT = 0x6400ee;
	public static final int TYPE_IPTV_TV = 0x640010;
	public static final int TYPE_IPTV_VOD = 0x640011;
	public static final int TYPE_IPTV_NVOD = 0x64005f;
	public static final int TYPE_IPTV_RADIO = 0x64008d;
	public static final int TYPE_IPTV_STB_CLIENT = 0x640101;

	public static final int UNIT_DAY = 0x0e0003;
	public static final int UNIT_MONTH = 0x0e0004;

	public static final int RESOURCE_VOD = 0x0b0058;

	/**
	 * Of the STATE_ codes, only STATE_ACTIVE and STATE_BLOCKED are registered in dictionaryMap, so
	 * toString returns text for those two and "#"-prefixed decimals for the rest.
	 */
	public static final int STATE_CURRENT = 0x1f40001;
	public static final int STATE_NEXT = 0x1f40002;
	public static final int STATE_ACTIVE = 0x1f40006;
	public static final int STATE_BLOCKED = 0x1f40012;
	public static final int STATE_SUCCESS = 0x1f4001f;

	/**
	 * Unlike the other groups, these are small decimal values, the ISO 4217 numeric codes of the
	 * currencies named, so they carry no upper group part: 978 >>> 16 is 0.
	 */
	public static final int CURRENCY_AZN = 944;
	public static final int CURRENCY_EUR = 978;
	public static final int CURRENCY_HRK = 191;
	public static final int CURRENCY_RUB = 643;
	public static final int CURRENCY_USD = 840;

	public static final int ERROR_LIMIT = 0x040077;
	public static final int ERROR_NOT_ENOUGH_FUNDS = 0x04002c;
	public static final int ERROR_NOT_FOUND = 0x040041;
	public static final int ERROR_PERSONAL_ACCOUNT_IS_BLOCKED = 0x040060;

	public static final int EVENT_MEDIA_GROUP_MASK = 0x0203f0;

	public static final int EVENT_GROUP_CODE = 0x0203ea;
	public static final int EVENT_HOST = 0x0203f9;
	public static final int EVENT_EVTARO_BUSINESS = 0x0200a7;
	public static final int EVENT_EVTARO_SYS = 0x0200a9;
	public static final int EVENT_SERVICE_TYPE = 0x02008d;
	public static final int EVENT_SETTLEMENT_ACCOUNT = 0x02008e;

	public static final int EVENT_TARIFF_PLAN_ID = 0x020099;
	public static final int EVENT_OWNER = 0x020247;
	public static final int EVENT_PORT = 0x020229;
	public static final int EVENT_MAC = 0x020217;
	public static final int EVENT_KEY = 0x02027d;
	public static final int EVENT_IP = 0x020277;
	public static final int EVENT_HTTP_PORT = 0x020db3;

	/**
	 * These five tariff-plan codes are consecutive, from 0x0201fe to 0x020202, in the numeric
	 * order ACTIVATED, NEW, DELETED, MODIFIED, REQUIRED, which differs from the declaration order.
	 */
	public static final int EVENT_NEW_ACTIVATED_TARIFF_PLAN = 0x0201ff;
	public static final int EVENT_MODIFIED_ACTIVATED_TARIFF_PLAN = 0x020201;
	public static final int EVENT_DELETED_ACTIVATED_TARIFF_PLAN = 0x020200;
	public static final int EVENT_ACTIVATED_TARIFF_PLAN = 0x0201fe;
	public static final int EVENT_REQUIRED_ACTIVATED_TARIFF_PLANS = 0x020202;

	public static final int EVENT_EVTARO_CUSTOMER = 0x0201e8;
	public static final int EVENT_EVTARO_INFORMATION = 0x0201e9;
	public static final int EVENT_EVTARO_IPTV = 0x020290;
	public static final int EVENT_MIDDLEWARE = 0x02090a;

	/**
	 * From here on the declaration order does not follow numeric order (0x0200ae, then 0x020547,
	 * then 0x020050), so find a code by searching for its value, not by its position.
	 */
	public static final int EVENT_1_0 = 0x0200ae;
	public static final int EVENT_1_BILLING = 0x020547;
	public static final int EVENT_ID = 0x020050;
	public static final int EVENT_MARK = 0x020065;
	public static final int EVENT_NAME = 0x02006b;
	public static final int EVENT_PERSONAL_ACCOUNT_ID = 0x020116;
	public static final int EVENT_PERSONAL_ACCOUNT = 0x020115;
	public static final int EVENT_AMOUNT = 0x020006;
	public static final int EVENT_BALANCE = 0x020008;
	public static final int EVENT_COST = 0x020021;
	public static final int EVENT_CREDIT = 0x020025;
	public static final int EVENT_CUSTOMER_ID = 0x020028;
	public static final int EVENT_DESCRIPTION = 0x02002c;
	public static final int EVENT_ERROR_CODE = 0x02003d;
	public static final int EVENT_ERROR_DESCRIPTION = 0x02003e;
	public static final int EVENT_NEW_MEDIA_CONTENT_ORDER = 0x020424;
	public static final int EVENT_REQUIRED_MEDIA_CONTENTS = 0x020351;
	public static final int EVENT_REQUIRED_MESSAGES = 0x0200f1;
	public static final int EVENT_REQUIRED_PAYMENTS = 0x0200f2;
	public static final int EVENT_REQUIRED_PERSONAL_ACCOUNTS = 0x020118;
	public static final int EVENT_REQUIRED_SETTLEMENT_ACCOUNTS = 0x020127;
	public static final int EVENT_REQUIRED_STAFF = 0x0200f6;
	public static final int EVENT_REQUIRED_TARIFF_PLANS = 0x0201e1;
	public static final int EVENT_SETTLEMENT_ACCOUNT_TYPE = 0x02011e;
	public static final int EVENT_SETTLEMENT_ACCOUNT_KIND = 0x02011f;
	public static final int EVENT_STATUS = 0x020126;
	public static final int EVENT_CURRENT = 0x020185;
	public static final int EVENT_NEXT = 0x020187;
	public static final int EVENT_ACCOUNTING_PERIOD = 0x020186;
	public static final int EVENT_INFO = 0x0201d3;
	public static final int EVENT_MANAGEMENT = 0x020a50;
	public static final int EVENT_ACCOUNTING_PERIOD_ID = 0x0201ab;
	public static final int EVENT_TARIFF_PLAN = 0x0200fc;
	public static final int EVENT_BODY = 0x020178;
	public static final int EVENT_BROADCAST_SCHEDULE = 0x0206e7;
	public static final int EVENT_MEDIA_CONTENT = 0x020365;
	public static final int EVENT_CONNECTION = 0x020268;
	public static final int EVENT_ERROR = 0x0200bb;
	public static final int EVENT_KIND = 0x0204b0;
	public static final int EVENT_MEDIA_STREAM_CONTENT = 0x020382;
	public static final int EVENT_MODIFIED_CONNECTION = 0x0200cc;
	public static final int EVENT_PAYMENT = 0x0200dd;
	public static final int EVENT_MEDIA_GROUPS = 0x0203e9;
	public static final int EVENT_STATE = 0x020092;
	public static final int EVENT_MEDIA_PROGRAM = 0x0204f3;
	public static final int EVENT_NEW_SESSION = 0x020417;
	public static final int EVENT_NEW_SESSION_TICKET = 0x020d5e;
	public static final int EVENT_SESSION = 0x02041b;
	public static final int EVENT_TIME = 0x020209;
	public static final int EVENT_IV = 0x020b5e;
	public static final int EVENT_ONSET_BALANCE = 0x0201ad;
	public static final int EVENT_DEBIT = 0x0201ac;
	public static final int EVENT_PROCESSING = 0x0200e1;
	public static final int EVENT_MEDIA_CONTENT_ORDER = 0x020423;
	public static final int EVENT_MEDIA_PROGRAM_CODE = 0x0204f4;
	public static final int EVENT_CONNECT = 0x0200b4;
	public static final int EVENT_ISO_CURRENCY_CODE = 0x0201b8;
	public static final int EVENT_REQUIRED_ACCOUNTING_PERIODS = 0x0201b3;
	public static final int EVENT_NUMBER = 0x020070;
	public static final int EVENT_MEDIA_STREAM_PORT = 0x020ae9;
	public static final int EVENT_LANGUAGE = 0x020368;
	public static final int EVENT_MEDIA_CONTENT_CODE = 0x020353;
	public static final int EVENT_SUMMARY = 0x020367;
	public static final int EVENT_TITLE = 0x020177;
	public static final int EVENT_QUANTITY = 0x02015e;
	public static final int EVENT_INSTANT = 0x0203d8;
	public static final int EVENT_GENRE_MASK = 0x020366;
	public static final int EVENT_RESOURCE_TYPE = 0x020194;
	public static final int EVENT_SID = 0x020457;
	public static final int EVENT_SINCE = 0x020149;
	public static final int EVENT_TILL = 0x02014a;
	public static final int EVENT_CURRENCY_CODE = 0x020154;
	public static final int EVENT_DURATION = 0x020354;
	public static final int EVENT_LOAN = 0x020b3a;
	public static final int EVENT_PAYMENT_INSTANT = 0x020342;
	public static final int EVENT_URL = 0x020343;
	public static final int EVENT_OTT = 0x020d64;
	public static final int EVENT_TVOD = 0x020933;
	public static final int EVENT_VOD = 0x020932;
	public static final int EVENT_MEDIA_STREAM_IP = 0x020439;
	public static final int EVENT_SYMMETRIC_KEY = 0x020b5d;
	public static final int EVENT_NEW_GUEST = 0x020a7b;
	public static final int EVENT_BINARY_VALUE = 0x020542;
	public static final int EVENT_SESSION_TICKET = 0x020545;
	public static final int EVENT_TARIFFING_INSTANT = 0x020594;
	public static final int EVENT_REQUIRED_CHARGES = 0x0202ab;
	public static final int EVENT_CHARGE = 0x0202aa;
	public static final int EVENT_UNIT_CODE = 0x0202ae;
	public static final int EVENT_LOG = 0x02095c;
	public static final int EVENT_REQUIRED_LOGS = 0x020ddb;
	public static final int EVENT_BROADCAST_SCHEDULE_ID = 0x020856;
	public static final int EVENT_SHOWS = 0x020ae8;
	public static final int EVENT_TYPE = 0x020198;
	/**
	 * Some REQUIRED_ codes sit right next to their item code, such as 0x0208c7 and 0x0208c8 for TV
	 * channels, but others do not, such as REQUIRED_PAYMENTS 0x0200f2 against PAYMENT 0x0200dd, so
	 * no rule derives one from the other.
	 */
	public static final int EVENT_REQUIRED_TV_CHANNELS = 0x0208c7;
	public static final int EVENT_CHECK_SETTLEMENT_ACCOUNT = 0x0208c5;
	public static final int EVENT_TIMEOUT = 0x0209b1;
	public static final int EVENT_REQUIRED_MEDIA_STREAM_CONTENTS = 0x020410;
	public static final int EVENT_RADIO_CHANNEL = 0x020927;
	public static final int EVENT_VOD_FILM = 0x020920;
	public static final int EVENT_REQUIRED_MEDIA_GROUPS = 0x0203e5;
	public static final int EVENT_REQUIRED_SYMMETRIC_KEYS = 0x020b5c;
	public static final int EVENT_REQUIRED_MEDIA_PROGRAMS = 0x0204f7;
	public static final int EVENT_REQUIRED_VOD_FILMS = 0x02091f;
	public static final int EVENT_REQUIRED_BROADCAST_SCHEDULES = 0x0206e6;
	public static final int EVENT_CYCLE = 0x0206eb;
	public static final int EVENT_TV_CHANNEL = 0x0208c8;
	public static final int EVENT_STB = 0x0208c9;
	public static final int EVENT_UPLOADING_TV_CHANNELS = 0x02090e;
	public static final int EVENT_UPLOADING_RADIO_CHANNELS = 0x020929;
	public static final int EVENT_ADVERTISING = 0x020b76;
	public static final int EVENT_PLAY = 0x0209e1;
	public static final int EVENT_CONTENT_WATCHING_DATUM = 0x020d1f;
	public static final int EVENT_RUNTIME = 0x020b09;
	/**
	 * Maps a code to an R.string resource id. Only the static initializer below writes to it, so
	 * after class loading it holds exactly the two STATE_ entries.
	 */
	private static Map<Integer, Integer> dictionaryMap = new HashMap<Integer, Integer>();

	/**
	 * Returns the localized string when the code is mapped and its resource exists, and "#" plus
	 * the decimal code otherwise; context is used only on the mapped path.
	 */
	public static String toString(Context context, int code) {
		// get runs only for a key that is present, and every stored value is a non-null Integer,
		// so unboxing it for getString cannot hit null.
		if(dictionaryMap.containsKey(code)) {
			try {
				// If the resource id is absent from this context's resources, getString throws
				// Resources.NotFoundException, which is swallowed so the call falls through to the
				// "#" result instead of failing.
				return context.getString(dictionaryMap.get(code));
			} catch (Resources.NotFoundException e) {
			}
		}
		// Decimal, not hex: STATE_CURRENT 0x1f40001 gives "#32768001", and STATE_ACTIVE would give
		// "#32768006" if its resource were missing.
		return "#"+code;
	}

	static {
		// This block relies on dictionaryMap already being created, which its textual position
		// after the field declaration guarantees, since static initializers run in order.
		dictionaryMap.put(STATE_ACTIVE, R.string.account_active);
		dictionaryMap.put(STATE_BLOCKED, R.string.account_blocked);
	}
}
