package com.zensara.util.httpclient;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Form fields of a POST, sent as a UTF-8 application/x-www-form-urlencoded body in the order they
 * were put; putting a name again replaces its value.
 */
public class RequestParams {
	/**
	 * Putting a name again keeps its first position in the form, since LinkedHashMap keeps
	 * insertion order.
	 */
	private Map<String, String> m_params = new LinkedHashMap<String, String>();

	public void put(String key, String value) {
		m_params.put(key, value);
	}

	public HttpEntity getEntity() throws UnsupportedEncodingException {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : m_params.entrySet()) {
			pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		// The charset is fixed, so the declared exception is the only failure this method can
		// raise.
		return new UrlEncodedFormEntity(pairs, "UTF-8");
	}
}
