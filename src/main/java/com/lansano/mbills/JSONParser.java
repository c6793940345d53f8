package com.lansano.mbills;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Fetches a URL with an HTTP GET. getJSONFromUrl parses the body as a JSON object and returns
 * null when the request or the parse fails; getJSONFromUrlSMS returns the body text.
 */
public class JSONParser {

	public JSONObject getJSONFromUrl(String url) {
		try {
			return new JSONObject(getJSONFromUrlSMS(url));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getJSONFromUrlSMS(String url) {
		try {
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(new HttpGet(url));
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
