/*
 * Builds one binary transaction message in an in-memory buffer: the constructor writes the header,
 * addEvent appends one event block per call, and toByteArray fills in the total length and returns
 * the bytes. Each block reserves an int for its length, records that offset, and overwrites it
 * once the block's size is known.
 */
package tv.evtaro.android.transport;

import java.io.IOException;
import java.util.Map;

class Transaction {
	
	public Transaction() {
		try {
			
			output.writeInt(Dictionary.TRANSACTION_HEADER_SIGNATURE_V2);
			
			// The offset of the placeholder written next, filled in by toByteArray.
			transactionLengthPosition = output.getDataLength();
			
			output.writeInt(0);
			
			output.writeInt(256);
			
			output.writeInt(Dictionary.ROUTE_HEADER_SIGNATURE_V2);
			
			output.writeInt(8);
			
		} catch(IOException e) {
			//write to byte array. won't happen			
		}	
	}	
	
	/**
	 * The event length covers the block from its own signature to its last parameter. Parameters
	 * are written in the map's iteration order, and a null map writes an event with no parameters.
	 */
	public void addEvent(int eventName, int eventGroup, int eventVersion, Map<Integer,Object> parameters, int returnIndex) {							
		try {
			final int start = output.getDataLength();
			
			output.writeInt(Dictionary.EVENT_HEADER_SIGNATURE_V2);
			
			int eventLengthPosition = output.getDataLength();
			
			output.writeInt(0);
			
			output.writeInt(eventName);
			
			output.writeInt(eventGroup);
	
			output.writeInt(eventVersion);
			
			// non-zero when any parameter is a template
			int templateType = 0;
			if (parameters!=null) {
				for(Map.Entry<Integer,Object> entry: parameters.entrySet()) {
					if (entry.getValue() instanceof TemplateParameter) {
						templateType = Dictionary.TYPE_TEMPLATE;
					}
				}
			}
			
			// The template flag must come before any parameter, so the map is scanned once before
			// the parameters are written.
			output.writeInt(templateType);
						
			output.writeInt(returnIndex);			
	        
			if (parameters!=null) {
				for(Map.Entry<Integer,Object> entry: parameters.entrySet()) {
					// Each parameter is its own block: signature, length placeholder, key, type
					// tag, value.
					int parameterStart = output.getDataLength();
					output.writeInt(Dictionary.DATA_HEADER_SIGNATURE_V2);
					int parameterLengthPosition = output.getDataLength();
					output.writeInt(0);
					output.writeInt(entry.getKey());
					Object value = entry.getValue();
					if (value instanceof Integer) {	
						output.writeInt(Dictionary.BINARY_TRANSPORT_TYPE_INT);
						output.writeInt((Integer)value);
					} else if (value instanceof Long) {
						output.writeInt(Dictionary.BINARY_TRANSPORT_TYPE_LONG);
						output.writeLong((Long)value);
					} else if (value instanceof String) {
						output.writeInt(Dictionary.BINARY_TRANSPORT_TYPE_STRING);
						// String bytes carry no length prefix; a reader finds their end from the
						// parameter length, which covers the signature, length, key and type ints
						// plus the bytes, e.g. 16 + 3 = 19 for "abc".
						byte[] bytes = ((String)value).getBytes("utf8");
						output.write(bytes);
					} else if (value instanceof TemplateParameter) {
						TemplateParameter p = (TemplateParameter)value;
						output.writeInt(Dictionary.BINARY_TRANSPORT_TYPE_TEMPLATE);
						output.writeInt(p.returnIndex);
						output.writeInt(p.eventName);
						output.writeInt(p.eventGroup); 
						output.writeInt(p.eventVersion);
						output.writeInt(p.parameterName);
						output.writeInt(p.type);									
					} else {
						throw new RuntimeException("unknown parameter type " + value.getClass().getName());
					}
					int len = output.getDataLength() - parameterStart;
					output.writeInt(parameterLengthPosition, len);									
				}			
			}
			
			int len = output.getDataLength() - start;
			
			output.writeInt(eventLengthPosition, len);
			
			
	        
		} catch(IOException e) {
			throw new RuntimeException(e);
		}									
	}
	
	/**
	 * Fills in the transaction length as the whole buffer size, header included; calling it again
	 * after more events rewrites that length.
	 */
	public byte[] toByteArray() {
		output.writeInt(transactionLengthPosition, output.getDataLength());		
		return output.toByteArray();
	}
	
	private int transactionLengthPosition;	
	private ByteArrayDataOutputStream output = new ByteArrayDataOutputStream();
	
	

}
