/*
 * Six int fields referring to a parameter by return index, event name, group, version and
 * parameter name, plus a type; Transaction.addEvent writes them in this order, and the
 * five-argument constructor sets type to 0.
 */
package tv.evtaro.android.transport;

class TemplateParameter {
	
	public TemplateParameter(int returnIndex, int eventName, int eventGroup, int eventVersion, int parameterName) {
		this(returnIndex, eventName, eventGroup, eventVersion, parameterName, 0);
	}

	public TemplateParameter(int returnIndex, int eventName, int eventGroup, int eventVersion, int parameterName, int type) {
		super();
		this.returnIndex = returnIndex;
		this.eventName = eventName;
		this.eventGroup = eventGroup;
		this.eventVersion = eventVersion;
		this.parameterName = parameterName;
		this.type = type;
	}
	public int returnIndex;
	public int eventName;
	public int eventGroup;
	public int eventVersion;
	public int parameterName;
	public int type;	

}
