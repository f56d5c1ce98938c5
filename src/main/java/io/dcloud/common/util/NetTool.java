/*
 * Every request goes through execute, which builds a fresh DefaultHttpClient with a 10 s connect
 * timeout and a 20 s read timeout. execute reads the whole body and shuts the client down
 * afterwards. httpGetThrows lets failures propagate, while httpGet and httpPost print them and
 * answer null, so null means either an error or a status other than 200.
 */
package io.dcloud.common.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Plain HTTP requests. A request that gets an answer other than 200 yields null.
 */
public class NetTool {

	private static byte[] execute(HttpRequestBase request) throws Exception {
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 20000);
		DefaultHttpClient client = new DefaultHttpClient(params);
		try {
			HttpResponse response = client.execute(request);
			// The body is read before the status check, so the entity is always consumed; on 200,
			// a response without an entity gives an empty array.
			byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
			return response.getStatusLine().getStatusCode() == 200 ? body : null;
		} finally {
			// Each call makes its own client, so shutting down its connection manager releases
			// that call's connections.
			client.getConnectionManager().shutdown();
		}
	}

	public static byte[] httpGetThrows(String url) throws Exception {
		return execute(new HttpGet(url));
	}

	public static byte[] httpGet(String url) {
		try {
			return httpGetThrows(url);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static byte[] httpPost(String url, String body, HashMap<String, String> headers) {
		HttpPost post = new HttpPost(url);
		if (headers != null) {
			// setHeader replaces rather than adds, so each name carries one value.
			for (Map.Entry<String, String> header : headers.entrySet()) {
				post.setHeader(header.getKey(), header.getValue());
			}
		}
		try {
			// The body is sent as UTF-8 bytes; a null body throws here, and the catch turns that
			// into null.
			post.setEntity(new ByteArrayEntity(body.getBytes("UTF-8")));
			return execute(post);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
