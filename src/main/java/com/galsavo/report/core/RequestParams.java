package com.galsavo.report.core;

import java.util.ArrayList;

/** The form fields sent with an upload, in the order they were put. */
public final class RequestParams
{
	public final ArrayList<String> keys = new ArrayList<String>();
	public final ArrayList<String> values = new ArrayList<String>();

	public void put(String key, String value) {
		keys.add(key);
		values.add(value);
	}
}
