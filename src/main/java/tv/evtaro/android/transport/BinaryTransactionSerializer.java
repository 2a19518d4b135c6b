/*
 * Builds outgoing transactions in the layout BinaryTransactionParser reads: a 12-byte transaction
 * header, an 8-byte route header area, then events made of a 28-byte header followed by parameters
 * that each have a 16-byte header. The three-argument serialize writes one parameterless event
 * into a fixed 48-byte buffer. The map overload writes into a growing stream with zero
 * placeholders for the sizes and patches them once the contents are known. Static fields hold
 * ready-made transactions built once at class load; the multi-event ones are assembled through
 * Transaction with TemplateParameter objects as parameter values.
 */
package tv.evtaro.android.transport;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BinaryTransactionSerializer {
	private static final String TAG = "BinaryTransactionSerializer";

	/**
	 * The output is always 48 bytes: the total size written is 48 and the event size 28, so a
	 * parser reads exactly one event and finds no parameters.
	 */
	public static byte[] serialize(int eventName, int eventFamily, int eventVersion) {
		// header 12 + header area 8 + event 28
		byte[] data = new byte[12 + 8 + 28];
		// ByteBuffer.wrap uses big-endian order by default, the same order DataInputStream reads.
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.putInt(Dictionary.TRANSACTION_HEADER_SIGNATURE_V2);
		buffer.putInt(data.length);// dataSize
		// The third header int is 0x100 here; the parser reads this slot and discards it.
		buffer.putInt(0x100);
		buffer.putInt(Dictionary.ROUTE_HEADER_SIGNATURE_V2);
		// A header area size of 8 covers only the route signature and this size, so the parser
		// skips no further header bytes.
		buffer.putInt(8);// headerAreaSize
		buffer.putInt(Dictionary.EVENT_HEADER_SIGNATURE_V2);
		buffer.putInt(28);// event data size
		buffer.putInt(eventName);
		buffer.putInt(eventFamily);
		buffer.putInt(eventVersion);
		// These two zero ints fill out the seven-int event header; the parser reads them and
		// ignores them.
		buffer.putInt(0);
		buffer.putInt(0);
		return data;
	}
	
	/**
	 * Every size counts from the block's own signature. For one Integer parameter the parameter is
	 * 16+4=20 bytes, the event 28+20=48 and the transaction 20+48=68. Parameters are written in
	 * the map's iteration order.
	 */
	public static byte[] serialize(int eventName, int eventFamily, int eventVersion, Map<Integer, Object> parameters) {
		try {
			ByteArrayDataOutputStream stream = new ByteArrayDataOutputStream();
			stream.writeInt(Dictionary.TRANSACTION_HEADER_SIGNATURE_V2);
			// The offset is recorded before the zero placeholder is written, so writeInt(position,
			// value) can overwrite that slot once the real size is known.
			int dataSizePosition = stream.getDataLength();
			stream.writeInt(0);
			stream.writeInt(0x100);
			stream.writeInt(Dictionary.ROUTE_HEADER_SIGNATURE_V2);
			stream.writeInt(8);// headerAreaSize
			// The event size is measured from the event signature, which matches the parser's
			// count of 28 for the header.
			int eventStartPosition = stream.getDataLength();
			stream.writeInt(Dictionary.EVENT_HEADER_SIGNATURE_V2);
			int eventSizePosition = stream.getDataLength();
			stream.writeInt(0);// event data size
			stream.writeInt(eventName);
			stream.writeInt(eventFamily);
			stream.writeInt(eventVersion);
			stream.writeInt(0);
			stream.writeInt(0);
			// With an empty map the event stays at 28 bytes and the total at 48, the same bytes
			// the three-argument overload produces.
			for (Map.Entry<Integer, Object> pair : parameters.entrySet()) {
				int parameterStartPosition = stream.getDataLength();
				stream.writeInt(Dictionary.DATA_HEADER_SIGNATURE_V2);
				int parameterSizePosition = stream.getDataLength();
				stream.writeInt(0);// parameter data size
				stream.writeInt(pair.getKey());
				Object value = pair.getValue();
				// The type tag written here tells moveToNextParameter how to read the value back.
				// Integer, Long and Double have fixed widths, while String and byte[] carry no
				// length of their own. Their size is recovered as parameterLength-16.
				if (value instanceof Integer) {
					stream.writeInt(Dictionary.BINARY_TRANSPORT_TYPE_INT);
					stream.writeInt((Integer) value);
				} else if (value instanceof Long) {
					stream.writeInt(Dictionary.BINARY_TRANSPORT_TYPE_LONG);
					stream.writeLong((Long) value);
				} else if (value instanceof String) {
					stream.writeInt(Dictionary.BINARY_TRANSPORT_TYPE_STRING);
					// The string is written as UTF-8 bytes, so "abc" becomes 3 bytes and a
					// parameter size of 19.
					stream.write(((String) value).getBytes("utf8"));
				} else if (value instanceof Double) {
					stream.writeInt(Dictionary.BINARY_TRANSPORT_TYPE_DOUBLE);
					stream.writeDouble((Double) value);
				} else if (value instanceof byte[]) {
					stream.writeInt(Dictionary.BINARY_TRANSPORT_TYPE_BINARY);
					stream.write((byte[]) value);
				} else
					throw new RuntimeException("unknown parameter type " + value.getClass().getName());
				// This patches the size placeholder with the full parameter length, including its
				// 16-byte header.
				stream.writeInt(parameterSizePosition, stream.getDataLength() - parameterStartPosition);
			}
			// The event size can only be patched after the loop because it includes every
			// parameter.
			stream.writeInt(eventSizePosition, stream.getDataLength() - eventStartPosition);
			// The transaction size is measured from offset 0, so it equals the whole stream
			// length.
			stream.writeInt(dataSizePosition, stream.getDataLength());
			return stream.toByteArray();
		} catch (IOException e) {
			// IOException from the stream or from the UTF-8 conversion is rethrown unchecked, so
			// callers and the static initializers need no try blocks.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Built once during class initialization; every reader of this field gets the same array.
	 */
	public final static byte[] requiredOttTvChannelsTransaction = BinaryTransactionSerializer.serialize(
		Dictionary.EVENT_REQUIRED_TV_CHANNELS,
			Dictionary.EVENT_EVTARO_IPTV,
			Dictionary.EVENT_OTT);

	/**
	 * The single-entry map produces exactly one parameter, so the size is 20+28+20=68 if
	 * Dictionary.TYPE_IPTV_TV is an Integer.
	 */
	public final static byte[] requiredTvChannelsTransaction = BinaryTransactionSerializer.serialize(
		Dictionary.EVENT_UPLOADING_TV_CHANNELS,
			Dictionary.EVENT_EVTARO_IPTV,
			Dictionary.EVENT_MIDDLEWARE,
				Collections.singletonMap(Dictionary.EVENT_TYPE, Dictionary.TYPE_IPTV_TV));

	public final static byte[] requiredRadioChannelsTransaction = BinaryTransactionSerializer.serialize(
		Dictionary.EVENT_UPLOADING_RADIO_CHANNELS,
			Dictionary.EVENT_EVTARO_IPTV,
			Dictionary.EVENT_MIDDLEWARE,
				Collections.singletonMap(Dictionary.EVENT_TYPE, Dictionary.TYPE_IPTV_RADIO));

	public final static byte[] connectTransaction = BinaryTransactionSerializer.serialize(
		Dictionary.EVENT_CONNECT,
			Dictionary.EVENT_EVTARO_SYS,
			Dictionary.EVENT_1_0);

	public final static byte[] requiredVodFilmsTransaction = BinaryTransactionSerializer.serialize(
		Dictionary.EVENT_REQUIRED_VOD_FILMS,
			Dictionary.EVENT_EVTARO_IPTV,
			Dictionary.EVENT_MIDDLEWARE);

	public final static byte[] requiredBuyableMediaContentsTransaction = BinaryTransactionSerializer.serialize(
		Dictionary.EVENT_REQUIRED_MEDIA_CONTENTS,
			Dictionary.EVENT_EVTARO_IPTV,
			Dictionary.EVENT_1_BILLING,
				Collections.singletonMap(Dictionary.EVENT_SERVICE_TYPE, Dictionary.TYPE_IPTV_VOD));

	public final static byte[] checkSettlementAccountTransaction = BinaryTransactionSerializer.serialize(
		Dictionary.EVENT_CHECK_SETTLEMENT_ACCOUNT,
			Dictionary.EVENT_EVTARO_BUSINESS,
			Dictionary.EVENT_1_0);

	public final static byte[] requiredSettlementAccountsTransaction = BinaryTransactionSerializer.serialize(
		Dictionary.EVENT_REQUIRED_SETTLEMENT_ACCOUNTS,
			Dictionary.EVENT_EVTARO_CUSTOMER,
			Dictionary.EVENT_1_0);

	public final static byte[] requiredAccountingPeriodsTransaction = BinaryTransactionSerializer.serialize(
		Dictionary.EVENT_REQUIRED_ACCOUNTING_PERIODS,
			Dictionary.EVENT_EVTARO_CUSTOMER,
			Dictionary.EVENT_1_0);

	public final static byte[] requiredTariffPlansTransaction = BinaryTransactionSerializer.serialize(
		Dictionary.EVENT_REQUIRED_TARIFF_PLANS,
			Dictionary.EVENT_EVTARO_BUSINESS,
			Dictionary.EVENT_1_0);

	public final static byte[] requiredMediaGroupsTransaction = BinaryTransactionSerializer.serialize(
		Dictionary.EVENT_REQUIRED_MEDIA_GROUPS,
			Dictionary.EVENT_EVTARO_IPTV,
			Dictionary.EVENT_1_0);

	/**
	 * Assigned in the static block below, which assembles several events into one transaction.
	 */
	public final static byte[] requiredPersonalAccountsTransaction;
	static {
		// The template numbers 1 to 4 are the same numbers passed as the last addEvent argument of
		// the events that carry no templates themselves.
		TemplateParameter personalAccountIdTemplate = new TemplateParameter(1, Dictionary.EVENT_PERSONAL_ACCOUNT, Dictionary.EVENT_EVTARO_CUSTOMER, Dictionary.EVENT_1_0, Dictionary.EVENT_ID);
		TemplateParameter accountingPeriodIdTemplate = new TemplateParameter(2, Dictionary.EVENT_ACCOUNTING_PERIOD, Dictionary.EVENT_EVTARO_CUSTOMER, Dictionary.EVENT_1_0, Dictionary.EVENT_ID);
		TemplateParameter currentTariffPlanIdTemplate = new TemplateParameter(3, Dictionary.EVENT_ACTIVATED_TARIFF_PLAN, Dictionary.EVENT_EVTARO_BUSINESS, Dictionary.EVENT_CURRENT, Dictionary.EVENT_TARIFF_PLAN_ID,
				1);
		TemplateParameter nextTariffPlanIdTemplate = new TemplateParameter(4, Dictionary.EVENT_ACTIVATED_TARIFF_PLAN, Dictionary.EVENT_EVTARO_BUSINESS, Dictionary.EVENT_NEXT, Dictionary.EVENT_TARIFF_PLAN_ID, 1);
		Transaction transaction = new Transaction();
		// This first event gets a null parameter map and the number 1, the number that
		// personalAccountIdTemplate also carries.
		transaction.addEvent(Dictionary.EVENT_REQUIRED_PERSONAL_ACCOUNTS, Dictionary.EVENT_EVTARO_CUSTOMER, Dictionary.EVENT_1_0, null, 1);
		transaction.addEvent(Dictionary.EVENT_REQUIRED_ACCOUNTING_PERIODS, Dictionary.EVENT_EVTARO_CUSTOMER, Dictionary.EVENT_1_0, Collections.singletonMap(Dictionary.EVENT_STATE, Dictionary.STATE_CURRENT), 2);
		// Events passed 0 as the last argument are the ones whose parameter values are templates.
		transaction.addEvent(Dictionary.EVENT_CHECK_SETTLEMENT_ACCOUNT, Dictionary.EVENT_EVTARO_BUSINESS, Dictionary.EVENT_1_0, Collections.singletonMap(Dictionary.EVENT_PERSONAL_ACCOUNT_ID, personalAccountIdTemplate), 0);
		Map<Integer, Object> getPersonalAccountsParameters = new HashMap<Integer, Object>();
		getPersonalAccountsParameters.put(Dictionary.EVENT_PERSONAL_ACCOUNT_ID, personalAccountIdTemplate);
		getPersonalAccountsParameters.put(Dictionary.EVENT_ACCOUNTING_PERIOD_ID, accountingPeriodIdTemplate);
		// A HashMap is used because this event needs two template parameters, which singletonMap
		// cannot hold.
		transaction.addEvent(Dictionary.EVENT_REQUIRED_SETTLEMENT_ACCOUNTS, Dictionary.EVENT_EVTARO_CUSTOMER, Dictionary.EVENT_1_0, getPersonalAccountsParameters, 0);
		transaction.addEvent(Dictionary.EVENT_REQUIRED_ACTIVATED_TARIFF_PLANS, Dictionary.EVENT_EVTARO_BUSINESS, Dictionary.EVENT_CURRENT, Collections.singletonMap(Dictionary.EVENT_PERSONAL_ACCOUNT_ID, personalAccountIdTemplate), 3);
		transaction.addEvent(Dictionary.EVENT_REQUIRED_ACTIVATED_TARIFF_PLANS, Dictionary.EVENT_EVTARO_BUSINESS, Dictionary.EVENT_NEXT, Collections.singletonMap(Dictionary.EVENT_PERSONAL_ACCOUNT_ID, personalAccountIdTemplate), 4);
		// The two tariff plan events differ only in their template: this one uses number 3
		// (EVENT_CURRENT) and the next uses number 4 (EVENT_NEXT).
		transaction.addEvent(Dictionary.EVENT_REQUIRED_TARIFF_PLANS, Dictionary.EVENT_EVTARO_BUSINESS, Dictionary.EVENT_1_0, Collections.singletonMap(Dictionary.EVENT_ID, currentTariffPlanIdTemplate), 0);
		transaction.addEvent(Dictionary.EVENT_REQUIRED_TARIFF_PLANS, Dictionary.EVENT_EVTARO_BUSINESS, Dictionary.EVENT_1_0, Collections.singletonMap(Dictionary.EVENT_ID, nextTariffPlanIdTemplate), 0);
		// The transaction is serialized once here, and the templates are no longer referenced
		// afterwards.
		requiredPersonalAccountsTransaction = transaction.toByteArray();
	}

	public final static byte[] requiredPaymentsTransaction;
	static {
		// The templates mirror the personal-accounts block, except that template 2 names
		// EVENT_SINCE in place of EVENT_ID.
		TemplateParameter personalAccountIdTemplate = new TemplateParameter(1, Dictionary.EVENT_PERSONAL_ACCOUNT, Dictionary.EVENT_EVTARO_CUSTOMER, Dictionary.EVENT_1_0, Dictionary.EVENT_ID);
		TemplateParameter accountingPeriodSinceTemplate = new TemplateParameter(2, Dictionary.EVENT_ACCOUNTING_PERIOD, Dictionary.EVENT_EVTARO_CUSTOMER, Dictionary.EVENT_1_0, Dictionary.EVENT_SINCE);
		Transaction transaction = new Transaction();
		transaction.addEvent(Dictionary.EVENT_REQUIRED_PERSONAL_ACCOUNTS, Dictionary.EVENT_EVTARO_CUSTOMER, Dictionary.EVENT_1_0, null, 1);
		transaction.addEvent(Dictionary.EVENT_REQUIRED_ACCOUNTING_PERIODS, Dictionary.EVENT_EVTARO_CUSTOMER, Dictionary.EVENT_1_0, Collections.singletonMap(Dictionary.EVENT_STATE, Dictionary.STATE_CURRENT), 2);
		
		Map<Integer, Object> getPaymentsParameters = new HashMap<Integer, Object>();
		getPaymentsParameters.put(Dictionary.EVENT_PERSONAL_ACCOUNT_ID, personalAccountIdTemplate);
		getPaymentsParameters.put(Dictionary.EVENT_SINCE, accountingPeriodSinceTemplate);
		// The payments event carries both templates, numbers 1 and 2, from the two events added
		// just above.
		transaction.addEvent(Dictionary.EVENT_REQUIRED_PAYMENTS, Dictionary.EVENT_EVTARO_BUSINESS, Dictionary.EVENT_1_0, getPaymentsParameters, 0);
		requiredPaymentsTransaction = transaction.toByteArray();
	}

	public final static byte[] requiredChargesTransaction;
	static {
		// This block matches the payments block and differs only in the final event name,
		// EVENT_REQUIRED_CHARGES.
		TemplateParameter personalAccountIdTemplate = new TemplateParameter(1, Dictionary.EVENT_PERSONAL_ACCOUNT, Dictionary.EVENT_EVTARO_CUSTOMER, Dictionary.EVENT_1_0, Dictionary.EVENT_ID);
		TemplateParameter accountingPeriodSinceTemplate = new TemplateParameter(2, Dictionary.EVENT_ACCOUNTING_PERIOD, Dictionary.EVENT_EVTARO_CUSTOMER, Dictionary.EVENT_1_0, Dictionary.EVENT_SINCE);
		Transaction transaction = new Transaction();
		transaction.addEvent(Dictionary.EVENT_REQUIRED_PERSONAL_ACCOUNTS, Dictionary.EVENT_EVTARO_CUSTOMER, Dictionary.EVENT_1_0, null, 1);
		transaction.addEvent(Dictionary.EVENT_REQUIRED_ACCOUNTING_PERIODS, Dictionary.EVENT_EVTARO_CUSTOMER, Dictionary.EVENT_1_0, Collections.singletonMap(Dictionary.EVENT_STATE, Dictionary.STATE_CURRENT), 2);
		
		Map<Integer, Object> getInvoicesParameters = new HashMap<Integer, Object>();
		getInvoicesParameters.put(Dictionary.EVENT_PERSONAL_ACCOUNT_ID, personalAccountIdTemplate);
		getInvoicesParameters.put(Dictionary.EVENT_SINCE, accountingPeriodSinceTemplate);
		transaction.addEvent(Dictionary.EVENT_REQUIRED_CHARGES, Dictionary.EVENT_EVTARO_BUSINESS, Dictionary.EVENT_1_0, getInvoicesParameters, 0);
		requiredChargesTransaction = transaction.toByteArray();
	}
}
