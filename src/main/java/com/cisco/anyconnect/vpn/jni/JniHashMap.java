package com.cisco.anyconnect.vpn.jni;

import java.util.HashMap;

/**
 * String pairs handed to native code, such as prefilled credentials keyed by
 * PromptEntry.PROMPT_ENTRY_NAMES.
 */
public class JniHashMap {
	protected final HashMap<String, String> mMap;

	public static class JniHashMapCreateException extends Exception {
		private static final long serialVersionUID = 1L;

		public JniHashMapCreateException(String reason) {
			super(reason);
		}
	}

	/**
	 * Copies the map. A null map, or a null key or value in it, cannot be passed to native code.
	 */
	public JniHashMap(HashMap<String, String> map) throws JniHashMapCreateException {
		if (null == map) {
			throw new JniHashMapCreateException("null map");
		}
		if (map.containsKey(null) || map.containsValue(null)) {
			throw new JniHashMapCreateException("null key or value");
		}
		mMap = new HashMap<String, String>(map);
	}

	public HashMap<String, String> getMap() {
		return new HashMap<String, String>(mMap);
	}
}
