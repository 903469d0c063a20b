package com.ixvirio.EvalContentProvider;

/**
 * One evaluation-mode event as read back from the provider. Fields a type does not record keep
 * their defaults (null, 0 or false).
 */
public class EvalEventData {
	/** Row id; ids grow with every insert, so a higher id is a newer event. */
	public int evalEventId;
	public EvalMsgType evalEventType;
	/** Milliseconds since the epoch. */
	public long evalEventTime;
	/** Connection preference when the event was recorded: 0 prefers Wi-Fi, 1 prefers mobile. */
	public double evalConnPref;
	/** Quality (QoS) of the network a stats event describes. */
	public double signalStrength;
	public double throughput;
	public boolean isCvn;

	/** Decision events. */
	public String evalEventDecision;
	public String evalEventReason;

	public String evalSsid;

	/** System events: the title and the description of the change. */
	public String evalSystemIntent;
	public String evalSystemDesc;

	/** Stats events: the bearer carrying traffic at the time, "WiFi" or "Cellular". */
	public String bearer;
	/** Mobile stats events: the cellular network description and the network type name. */
	public String operatorName;
	public String mobileProtocol;
}
