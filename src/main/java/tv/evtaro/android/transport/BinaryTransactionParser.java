/*
 * Reads a transaction from a stream as a forward-only cursor over its events and the parameters
 * inside each event. The constructor consumes and checks the transaction and route headers. After
 * that, callers alternate one moveToNextEvent with repeated moveToNextParameter calls and read the
 * public fields after each true return. Both methods share eventPosition, eventLength and
 * transactionPosition to track progress, so any parameters left unread are skipped when moving to
 * the next event. Bad signatures, parameter lengths or types throw RuntimeException.
 */
package tv.evtaro.android.transport;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BinaryTransactionParser {
	static final String TAG = "Binary Transaction Parser";

	public int eventName;
	public int eventFamily;
	public int eventVersion;
	public int parameterName;
	public Object parameterValue;
	private int eventPosition;
	private int eventLength;
	private int transactionPosition;
	private int transactionLength;
	DataInputStream inputStream;
	
	public BinaryTransactionParser(InputStream stream) throws IOException {
		inputStream=new DataInputStream(stream);
		if (inputStream.readInt()!=Dictionary.TRANSACTION_HEADER_SIGNATURE_V2) throw new RuntimeException("Invalid transaction");
		transactionLength=inputStream.readInt();
		// The third header int is read and discarded.
		inputStream.readInt();
		if (inputStream.readInt()!=Dictionary.ROUTE_HEADER_SIGNATURE_V2) throw new RuntimeException("Invalid transaction");
		int headerAreaLength=inputStream.readInt();
		// headerAreaLength includes its own 8 bytes of signature and length, so a value of 8 skips
		// nothing and sets transactionPosition to 12+8=20.
		inputStream.skipBytes(headerAreaLength-8);
		transactionPosition=headerAreaLength+12;
	}
	
	public boolean moveToNextEvent() throws IOException{
		// Both positions start at 0, so the first call skips nothing; later calls jump over
		// whatever parameters the caller did not read.
		if (eventPosition<eventLength){
			inputStream.skipBytes(eventLength-eventPosition);
			transactionPosition+=eventLength-eventPosition;
		}

		if (transactionPosition>=transactionLength) return false;
		if (inputStream.readInt()!=Dictionary.EVENT_HEADER_SIGNATURE_V2) throw new RuntimeException("Invalid event signature");
		eventLength=inputStream.readInt();
		eventName=inputStream.readInt();
		eventFamily=inputStream.readInt();
		eventVersion=inputStream.readInt();
		inputStream.readInt();
		inputStream.readInt();
		
		// The event header is seven 4-byte ints (28 bytes) and counts toward eventLength, so
		// parameters start at eventPosition 28.
		eventPosition=28;
		transactionPosition+=28;
		return true;
	}
	
	public boolean moveToNextParameter() throws IOException{
		if (eventPosition>=eventLength) return false;
		if (inputStream.readInt()!=Dictionary.DATA_HEADER_SIGNATURE_V2) throw new RuntimeException("Invalid data signature in transaction");
		int parameterLength=inputStream.readInt();
		// Every parameter needs at least its 16-byte header, and the length may not run past the
		// end of the current event.
		if (parameterLength<16 || parameterLength>eventLength-eventPosition) throw new RuntimeException("Invalid parameter length in transaction");
		parameterName=inputStream.readInt();
		int parameterType=inputStream.readInt();
		
		switch (parameterType){
			case Dictionary.BINARY_TRANSPORT_TYPE_INT:
				parameterValue=inputStream.readInt();
				break;
			case Dictionary.BINARY_TRANSPORT_TYPE_LONG:
				parameterValue=inputStream.readLong();
				break;
			case Dictionary.BINARY_TRANSPORT_TYPE_WORD_ID:
				parameterValue=inputStream.readInt();
				break;
			case Dictionary.BINARY_TRANSPORT_TYPE_DOUBLE:
				parameterValue=inputStream.readDouble();
				break;
			case Dictionary.BINARY_TRANSPORT_TYPE_STRING:
				// String and binary values take whatever bytes the length leaves after the 16-byte
				// header, e.g. a length of 19 yields 3 bytes.
				int charsLength = parameterLength - 16;
				byte[] charsValue=new byte[charsLength];
				inputStream.readFully(charsValue);
				parameterValue=new String(charsValue, 0, charsLength, "utf8");
				break;
			case Dictionary.BINARY_TRANSPORT_TYPE_BINARY:
				byte[] binaryValue=new byte[parameterLength-16];
				inputStream.readFully(binaryValue);
				parameterValue=binaryValue;
				break;
			default:
				throw new RuntimeException("unknown parameter type "+parameterType);
		}
		// Advancing by the declared length, not by the bytes read, keeps both positions aligned
		// with the next parameter header.
		eventPosition+=parameterLength;
		transactionPosition+=parameterLength;
		return true;
	}

}
