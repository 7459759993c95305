/*
 * Performs one web API call on a background thread. run builds a signed URL from the constructor
 * values plus a latitude,longitude string, issues a GET through httpRequest and hands the body
 * text to the ResultListener. The finished and cancelled flags from StoppableThread decide whether
 * the request is made and whether the result is reported. A request failure is reported through
 * onError instead.
 */
package cn.gardario.proguard;

import android.text.TextUtils;
import android.util.Log;

import cn.gardario.common.util.ErrorUtil;
import cn.gardario.common.util.InputStreamReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class OnlinePvrThread extends StoppableThread {
    private String appKey;
    private String baseUrl;
    private String udid;
    private String version;
    private String gps;
    private String v;
    private String secret;
    private String latitude;
    private String longitude;
    private ResultListener listener = null;
    /**
     * 500 * 1000 = 500000 ms, which run uses as both the connection timeout and the read timeout.
     */
    private int timeoutMs = 500 * 1000;
    
    public OnlinePvrThread(String appKey, String baseUrl, String udid, String version, String gps, String v, String secret, String latitude, String longitude) {
        super();
        this.appKey  = appKey;
        this.baseUrl = baseUrl;
        this.udid    = udid;
        this.version = version;
        this.gps     = gps;
        this.v       = v;
        this.secret  = secret;
        this.latitude = latitude;
        this.longitude = longitude;
    }
    
    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Latitude 31.2 and longitude 121.4 give "31.2,121.4"; a null part appears as "null".
        String location = latitude + "," + longitude;
        String webApiUrl = new UrlRequestBuilder(baseUrl, udid, version, gps, v, location).build("1.0", appKey, secret);
        // Reported as-is when the URL is empty or finished was already set; a thread that was
        // cancelled reports nothing.
        String resultText = "NO_RESULT";
        if(!TextUtils.isEmpty(webApiUrl) && !finished && !cancelled)  {
            try {
                resultText = httpRequest(webApiUrl, "GET", timeoutMs);
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    // The early return skips onResult, so a failed request reports only through
                    // onError.
                    listener.onError(1, new ErrorUtil(-100002, "语义服务器访问异常"));
                }
                return;
            }
        }
        // Cancellation is checked again here, so a cancel that arrives during the request
        // suppresses the result.
        if (!cancelled && listener != null)  {
            listener.onResult(resultText);
        }
    }
    
    /**
     * Returns the body of a 200 response with its line breaks removed, because readLine drops
     * them: lines "a" and "b" come back as "ab". Any other status gives an empty string. Failures
     * from execute propagate to the caller.
     */
    @SuppressWarnings({ "rawtypes", "unused" })
    public static String httpRequest(String url, String method, int timeout)
            throws Exception {
        Log.d("OnlinePVRThread", "getHttpResponse:method " + method + ",url "
                + url + ",timeout " + timeout);
        HttpUriRequest request = null;
        if ("GET".equals(method)) {
            request = new HttpGet(url);
        } else if ("POST".equals(method)) {
            request = new HttpPost(url);
        } else if ("DELETE".equals(method)) {
            request = new HttpDelete(url);
        } else {
            // Only GET, POST and DELETE are supported, and this check happens before any client is
            // built.
            throw new RuntimeException("Method illegal!");
        }

        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
        HttpConnectionParams.setSoTimeout(httpParameters, timeout);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpResponse response = null;
        InputStream is = null;
        BufferedReader reader = null;
        String responseString = "";
        StringBuilder sb = new StringBuilder();
        try {
            response = httpClient.execute(request);
            if (response.getStatusLine().getStatusCode() == 200) {
                is = response.getEntity().getContent();
                reader = new BufferedReader(new InputStreamReader(is, 3));
                String inputLine = "";
                while ((inputLine = reader.readLine()) != null) {
                    sb.append(inputLine);
                }
            }
        } finally {
            // Close failures are only printed, so they never hide the result or an exception from
            // execute.
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }
}
