package com.ixvirio.EvalContentProvider;

/**
 * Kind of an evaluation-mode event. The numeric value is stored in the provider's type column and
 * sent as the "eval-msg-type" extra of EvalModeManager's update broadcast.
 */
public enum EvalMsgType {
	EVAL_TYPE_DECISION(0), EVAL_TYPE_SYSTEM_CHANGE(1), EVAL_TYPE_MOBILE_STATS(2), EVAL_TYPE_WIFI_STATS(3);

	private final int mValue;

	EvalMsgType(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}

	/**
	 * @throws IllegalArgumentException for a value no type has, such as the -1 a receiver gets when
	 *             the extra is missing
	 */
	public static EvalMsgType fromValue(int value) {
		for (EvalMsgType t : values()) {
			if (t.mValue == value) {
				return t;
			}
		}
		throw new IllegalArgumentException("Unknown EvalMsgType value " + value);
	}
}
