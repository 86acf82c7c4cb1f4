/*
 * Icon fetch states, each with an int code; valueOf(int) maps a code back through a table filled
 * once, and an unknown code gives null.
 */
package com.dralarix.urlreader;

import java.util.HashMap;
import java.util.Map;

enum ICON_RESULT {

	GET_ICON_FAILED(0),
	GET_ICON_STARTED(1),
	GET_ICON_COMPLETE(2),
	GET_ICON_INTERRUPTED(3);
	
	
	private int numVal;
	
	
	ICON_RESULT(int numVal) {
		this.numVal = numVal;
	}
	
	private static final Map<Integer,ICON_RESULT> BY_INT = new HashMap<Integer,ICON_RESULT>();
	
	static{
		for (ICON_RESULT e : values()){
			BY_INT.put(e.numVal,e);
		}
	}
	
	public static ICON_RESULT valueOf(int result){
		return BY_INT.get(result);
	}
}
