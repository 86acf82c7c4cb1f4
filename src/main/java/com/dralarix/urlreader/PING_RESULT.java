/*
 * Ping outcome codes with a reverse lookup from each number to its constant.
 */
package com.dralarix.urlreader;

import java.util.HashMap;
import java.util.Map;

enum PING_RESULT {
	PING_FAILED(0),
	PING_NOANSWER(1),
	PING_ANSWERED(2),
	PING_STARTED(3),
	PING_INTERRUPTED(4);

	private int numVal;

	private static final Map<Integer, PING_RESULT> BY_INT = new HashMap<Integer, PING_RESULT>();
	static {
		for (PING_RESULT e : values()) {
			BY_INT.put(e.numVal, e);
		}
	}

	PING_RESULT(int numVal) {
		this.numVal = numVal;
	}

	/**
	 * Returns null for a number no constant has, such as 5.
	 */
	public static PING_RESULT valueOf(int numVal) {
		return BY_INT.get(numVal);
	}
}
