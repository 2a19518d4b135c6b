package tv.evtaro.android.transport;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BinaryTransactionSerializer {
	private static final String TAG = "BinaryTransactionSerializer";

	public static byte[] serialize(int eventName, int eventFamily, int eventVersion) {
		// header 12 + header area 8 + event 28
		byte[] data = new byte[12 + 8 + 28];
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.putInt(Dictionary.TRANSACTION_HEADER_SIGNATURE_V2);
		buffer.putInt(data.length);// dataSize
		buffer.putInt(0x100);
		buffer.putInt(Dictionary.ROUTE_HEADER_SIGNATURE_V2);
		buffer.putInt(8);// headerAreaSize
		buffer.putInt(Dictionary.EVENT_HEADER_SIGNATURE_V2);
		buffer.putInt(28);// event data size
		buffer.putInt(eventName);
		buffer.putInt(eventFamily);
		buffer.putInt(eventVersion);
		buffer.putInt(0);
		buffer.putInt(0);
		return data;
	}
	
	public static byte[] serialize(int eventName, int eventFamily, int eventVersion, Map<Integer, Object> parameters) {
		try {
			ByteArrayDataOutputStream stream = new ByteArrayDataOutputStream();
			stream.writeInt(Dictionary.TRANSACTION_HEADER_SIGNATURE_V2);
			int dataSizePosition = stream.getDataLength();
			stream.writeInt(0);
			stream.writeInt(0x100);
			stream.writeInt(Dictionary.ROUTE_HEADER_SIGNATURE_V2);
			stream.writeInt(8);// headerAreaSize
			int eventSizePosition = stream.getDataLength();
			stream.writeInt(Dictionary.EVENT_HEADER_SIGNATURE_V2);
			int eventStartPosition = stream.getDataLength();
			stream.writeInt(0);// event data size
			stream.writeInt(eventName);
			stream.writeInt(eventFamily);
			stream.writeInt(eventVersion);
			stream.writeInt(0);
			stream.writeInt(0);
			for (Map.Entry<Integer, Object> pair : parameters.entrySet()) {
				int parameterSizePosition = stream.getDataLength();
				stream.writeInt(Dictionary.DATA_HEADER_SIGNATURE_V2);
				int parameterStartPosition = stream.getDataLength();
				stream.writeInt(0);// parameter data size
				stream.writeInt(pair.getKey());
				Object value = pair.getValue();
				if (value instanceof Integer) {
					stream.writeInt(Dictionary.BINARY_TRANSPORT_TYPE_INT);
					stream.writeInt((Integer) value);
				} else if (value instanceof Long) {
					stream.writeInt(Dictionary.BINARY_TRANSPORT_TYPE_LONG);
					stream.writeLong((Long) value);
				} else if (value instanceof String) {
					stream.writeInt(Dictionary.BINARY_TRANSPORT_TYPE_STRING);
					stream.write(((String) value).getBytes("utf8"));
				} else if (value instanceof Double) {
					stream.writeInt(Dictionary.BINARY_TRANSPORT_TYPE_DOUBLE);
					stream.writeDouble((Double) value);
				} else if (value instanceof byte[]) {
					stream.writeInt(Dictionary.BINARY_TRANSPORT_TYPE_BINARY);
					stream.write((byte[]) value);
				} else
					throw new RuntimeException("unknown parameter type " + value.getClass().getName());
				stream.writeInt(parameterStartPosition, stream.getDataLength() - parameterSizePosition);
			}
			stream.writeInt(eventStartPosition, stream.getDataLength() - eventSizePosition);
			stream.writeInt(dataSizePosition, stream.getDataLength());
			return stream.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public final static byte[] requiredOttTvChannelsTransaction = BinaryTransactionSerializer.serialize(
		0x208C7,
			0x20290,
			0x20D64);

	public final static byte[] requiredTvChannelsTransaction = BinaryTransactionSerializer.serialize(
		0x2090E,
			0x20290,
			0x2090A,
				Collections.singletonMap(0x20198, (Object) 0x640010));

	public final static byte[] requiredRadioChannelsTransaction = BinaryTransactionSerializer.serialize(
		0x20929,
			0x20290,
			0x2090A,
				Collections.singletonMap(0x20198, (Object) 0x64008D));

	public final static byte[] connectTransaction = BinaryTransactionSerializer.serialize(
		0x200B4,
			0x200A9,
			0x200AE);

	public final static byte[] requiredVodFilmsTransaction = BinaryTransactionSerializer.serialize(
		0x2091F,
			0x20290,
			0x2090A);

	public final static byte[] requiredBuyableMediaContentsTransaction = BinaryTransactionSerializer.serialize(
		0x20351,
			0x20290,
			0x20547,
				Collections.singletonMap(0x2008D, (Object) 0x640011));

	public final static byte[] checkSettlementAccountTransaction = BinaryTransactionSerializer.serialize(
		0x208C5,
			0x200A7,
			0x200AE);

	public final static byte[] requiredSettlementAccountsTransaction = BinaryTransactionSerializer.serialize(
		0x20127,
			0x201E8,
			0x200AE);

	public final static byte[] requiredAccountingPeriodsTransaction = BinaryTransactionSerializer.serialize(
		0x201B3,
			0x201E8,
			0x200AE);

	public final static byte[] requiredTariffPlansTransaction = BinaryTransactionSerializer.serialize(
		0x201E1,
			0x200A7,
			0x200AE);

	public final static byte[] requiredMediaGroupsTransaction = BinaryTransactionSerializer.serialize(
		0x203E5,
			0x20290,
			0x200AE);

	public final static byte[] requiredPersonalAccountsTransaction;
	static {
		TemplateParameter databaseParameterTemplate = new TemplateParameter(1, 0x20115, 0x201E8, 0x200AE, 0x20050);
		TemplateParameter propertiesParameterTemplate = new TemplateParameter(2, 0x20186, 0x201E8, 0x200AE, 0x20050);
		TemplateParameter tariffPlanAccountTypeTemplate = new TemplateParameter(3, 0x201FE, 0x200A7, 0x20185, 0x20099,
				1);
		TemplateParameter visavisAccountTypeTemplate = new TemplateParameter(4, 0x201FE, 0x200A7, 0x20187, 0x20099, 1);
		Transaction transaction = new Transaction();
		transaction.addEvent(0x20118, 0x201E8, 0x200AE, null, 1);
		transaction.addEvent(0x201B3, 0x201E8, 0x200AE, Collections.singletonMap(0x20092, (Object) 0x1F40001), 2);
		transaction.addEvent(0x208C5, 0x200A7, 0x200AE, Collections.singletonMap(0x20116, (Object) databaseParameterTemplate), 0);
		Map<Integer, Object> getPersonalAccountsParameters = new HashMap<Integer, Object>();
		getPersonalAccountsParameters.put(0x20116, databaseParameterTemplate);
		getPersonalAccountsParameters.put(0x201AB, propertiesParameterTemplate);
		transaction.addEvent(0x20127, 0x201E8, 0x200AE, getPersonalAccountsParameters, 0);
		transaction.addEvent(0x20202, 0x200A7, 0x20185, Collections.singletonMap(0x20116, (Object) databaseParameterTemplate), 3);
		transaction.addEvent(0x20202, 0x200A7, 0x20187, Collections.singletonMap(0x20116, (Object) databaseParameterTemplate), 4);
		transaction.addEvent(0x201E1, 0x200A7, 0x200AE, Collections.singletonMap(0x20050, (Object) tariffPlanAccountTypeTemplate), 0);
		transaction.addEvent(0x201E1, 0x200A7, 0x200AE, Collections.singletonMap(0x20050, (Object) visavisAccountTypeTemplate), 0);
		requiredPersonalAccountsTransaction = transaction.toByteArray();
	}

	public final static byte[] requiredPaymentsTransaction;
	static {
		TemplateParameter databaseParameterTemplate = new TemplateParameter(1, 0x20115, 0x201E8, 0x200AE, 0x20050);
		TemplateParameter propertiesParameterTemplate = new TemplateParameter(2, 0x20186, 0x201E8, 0x200AE, 0x20149);
		Transaction transaction = new Transaction();
		transaction.addEvent(0x20118, 0x201E8, 0x200AE, null, 1);
		transaction.addEvent(0x201B3, 0x201E8, 0x200AE, Collections.singletonMap(0x20092, (Object) 0x1F40001), 2);
		
		Map<Integer, Object> getPaymentsParameters = new HashMap<Integer, Object>();
		getPaymentsParameters.put(0x20116, databaseParameterTemplate);
		getPaymentsParameters.put(0x20149, propertiesParameterTemplate);
		transaction.addEvent(0x200F2, 0x200A7, 0x200AE, getPaymentsParameters, 0);
		requiredPaymentsTransaction = transaction.toByteArray();
	}

	public final static byte[] requiredChargesTransaction;
	static {
		TemplateParameter databaseParameterTemplate = new TemplateParameter(1, 0x20115, 0x201E8, 0x200AE, 0x20050);
		TemplateParameter propertiesParameterTemplate = new TemplateParameter(2, 0x20186, 0x201E8, 0x200AE, 0x20149);
		Transaction transaction = new Transaction();
		transaction.addEvent(0x20118, 0x201E8, 0x200AE, null, 1);
		transaction.addEvent(0x201B3, 0x201E8, 0x200AE, Collections.singletonMap(0x20092, (Object) 0x1F40001), 2);
		
		Map<Integer, Object> getInvoicesParameters = new HashMap<Integer, Object>();
		getInvoicesParameters.put(0x20116, databaseParameterTemplate);
		getInvoicesParameters.put(0x20149, propertiesParameterTemplate);
		transaction.addEvent(0x202AB, 0x200A7, 0x200AE, getInvoicesParameters, 0);
		requiredChargesTransaction = transaction.toByteArray();
	}
}
