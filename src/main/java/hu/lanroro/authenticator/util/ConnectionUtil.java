/*
 * Small helpers around Apache HttpClient: one runs a request and returns its text, the other
 * splits a URL's query into a map.
 */
package hu.lanroro.authenticator.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class ConnectionUtil {

    /** The body of a 200 answer; any other status is an IOException. */
    public static String readStringHttpClient(HttpClient httpClient, HttpContext context, HttpUriRequest request)
            throws IOException {
        HttpResponse response = httpClient.execute(request, context);
        // The body is read before the status check, so the entity is consumed whatever the status.
        // It is decoded as UTF-8 unless the entity declares a charset.
        String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new IOException("HTTP status " + response.getStatusLine());
        }
        return body;
    }

    /** The URL's query parameters, decoded. */
    public static Map<String, String> getUrlParams(String url) {
        Map<String, String> params = new HashMap<String, String>();
        int query = url.indexOf('?');
        if (query >= 0) {
            // A repeated name keeps its last value, and a name without '=' maps to null. For
            // example, "a?x=1&x=2&y" gives x=2 and y=null; a URL without '?' gives an empty map.
            for (NameValuePair pair : URLEncodedUtils.parse(url.substring(query + 1), StandardCharsets.UTF_8)) {
                params.put(pair.getName(), pair.getValue());
            }
        }
        return params;
    }
}
