/*
 * Performs blocking HTTP calls with HttpURLConnection and returns the response body as a string.
 * sendRequest writes an optional JSON body and accepts 200 or 201. sendFormRequest writes an
 * optional URL-encoded form built by encodeParams, and maps a few error statuses to their number
 * as a string. Both add session headers read from SessionPreferences, except for the token URL and
 * the public user endpoint. Both return null on any other failure. HttpResponse is a separate
 * one-field model decoded with Gson.
 */
package com.mimerel.blockchain.mobile.android.uefa.net;

import android.content.ContentValues;
import android.content.Context;

import com.google.gson.Gson;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;
import com.mimerel.blockchain.mobile.android.uefa.helpers.config.ServerConfig;
import com.mimerel.blockchain.mobile.android.uefa.helpers.security.SessionPreferences;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Client to perform HTTP requests.
 */
public final class HttpClient {

    /**
     * Private constructor. This class should be used statically.
     */
    private HttpClient() {
        // Private constructor.
    }

    /**
     * Sends a request through HTTP.
     */
    public static String sendRequest(final String urlString, final Context context, final String jsonEntity, final String method) {
        // Stays null on every path except a 200 or 201 body, so callers cannot tell a network
        // error from a rejected status.
        String result = null;
        InputStream in = null;
        HttpURLConnection httpConnection = null;
        try {
            httpConnection = (HttpURLConnection) new URL(urlString).openConnection();
            // 120000 ms gives two minutes each for connecting and for reading.
            httpConnection.setConnectTimeout(120000);
            httpConnection.setReadTimeout(120000);
            httpConnection.setRequestProperty("X-PLATFORM", "ANDROID");
            httpConnection.setRequestMethod(method);
            // The check uses exact string equality, so only these two precise URLs go out without
            // the token, wallet and bearer headers.
            if (!urlString.equals(ServerConfig.getCurrentTokenUrl()) && !urlString.equals(ServerConfig.getCurrentApiUrl() + "public/user")) {
                final SessionPreferences sessionPreferences = new SessionPreferences(context);
                httpConnection.setRequestProperty("X-TOKEN", sessionPreferences.getIdToken());
                httpConnection.setRequestProperty("X-WALLET-ID", sessionPreferences.getIdentifier());
                httpConnection.setRequestProperty("Authorization", "Bearer " + sessionPreferences.getAccessToken());
            }
            // A null jsonEntity sends the request with headers only and no body.
            if (jsonEntity != null) {
                httpConnection.setDoInput(true);
                httpConnection.setDoOutput(true);
                // A chunk length of 0 asks HttpURLConnection for its default chunk size.
                httpConnection.setChunkedStreamingMode(0);
                httpConnection.setRequestProperty("Content-length", "" + jsonEntity.getBytes().length);
                httpConnection.setRequestProperty("Content-Type", "application/json");
                httpConnection.setRequestProperty("Accept-Charset", "UTF-8");
                // Opening the output stream connects the request, so all headers and the method
                // must already be set above.
                final OutputStream os = httpConnection.getOutputStream();
                os.write(jsonEntity.getBytes("UTF-8"));
                os.close();
            }
            // After a body was written this has no further effect; for body-less requests it opens
            // the connection.
            httpConnection.connect();
            final int statusCode = httpConnection.getResponseCode();
            // For example, 204 or 404 is logged and yields null, and the body is never read.
            if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_CREATED) {
                AppLogger.logInfo(HttpClient.class, "Invalid HTTP response code: %d", statusCode);
                result = null;
            } else {
                in = httpConnection.getInputStream();
                result = IOUtils.toString(in, "UTF-8");
            }
        } catch (final Exception e) {
            // Any exception, such as a malformed URL or a timeout, is logged with the URL and
            // turns into a null result.
            AppLogger.logWarning(HttpClient.class, e, "Exception occurred when trying to access %s", urlString);
            result = null;
        } finally {
            // Runs on every path; closeQuietly accepts a null stream and ignores close errors, and
            // disconnect frees the connection.
            IOUtils.closeQuietly(in);
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        return result;
    }

    /**
     * Sends a request through HTTP.
     */
    public static String sendFormRequest(final String urlString, final Context context, final ContentValues params, final String method) {
        String result;
        InputStream in = null;
        OutputStream os = null;
        HttpURLConnection httpConnection = null;
        try {
            httpConnection = (HttpURLConnection) new URL(urlString).openConnection();
            httpConnection.setConnectTimeout(120000);
            httpConnection.setReadTimeout(120000);
            httpConnection.setRequestProperty("X-PLATFORM", "ANDROID");
            if (!urlString.equals(ServerConfig.getCurrentTokenUrl()) && !urlString.equals(ServerConfig.getCurrentApiUrl() + "public/user")) {
                final SessionPreferences sessionPreferences = new SessionPreferences(context);
                httpConnection.setRequestProperty("X-TOKEN", sessionPreferences.getIdToken());
                httpConnection.setRequestProperty("X-WALLET-ID", sessionPreferences.getIdentifier());
                httpConnection.setRequestProperty("Authorization", "Bearer " + sessionPreferences.getAccessToken());
            }
            // The method must be set before getOutputStream, which connects.
            httpConnection.setRequestMethod(method);
            if (params != null) {
                httpConnection.setDoInput(true);
                httpConnection.setDoOutput(true);
                httpConnection.setChunkedStreamingMode(0);
                httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpConnection.setRequestProperty("Accept-Charset", "UTF-8");
                os = httpConnection.getOutputStream();
                // The writer uses the platform default charset, which does not change the bytes,
                // since URLEncoder output is plain ASCII.
                final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
                writer.write(encodeParams(params));
                // Flushing pushes the buffered text into os; os itself is closed in the finally
                // block.
                writer.flush();
            }
            // No explicit connect is needed; getResponseCode connects and sends the request if
            // that has not happened yet.
            final int statusCode = httpConnection.getResponseCode();
            // Only 200 yields a body here; unlike sendRequest, a 201 falls through to the final
            // branch and gives null.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                in = httpConnection.getInputStream();
                result = IOUtils.toString(in, "UTF-8");
            } else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                AppLogger.logInfo(HttpClient.class, "HTTP not found: %d", statusCode);
                result = String.valueOf(HttpURLConnection.HTTP_NOT_FOUND);
            } else if (statusCode == HttpURLConnection.HTTP_UNSUPPORTED_TYPE) {
                AppLogger.logInfo(HttpClient.class, "HTTP unsupported type: %d", statusCode);
                result = String.valueOf(HttpURLConnection.HTTP_UNSUPPORTED_TYPE);
            } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                AppLogger.logInfo(HttpClient.class, "HTTP unauthorized: %d", statusCode);
                result = String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED);
            } else if (statusCode == 460) {
                // Server specific code for an invalid wallet
                AppLogger.logInfo(HttpClient.class, "HTTP invalid wallet: %d", statusCode);
                // 460 has no HttpURLConnection constant, so the literal is used for both the check
                // and the returned "460".
                result = String.valueOf(460);
            } else if (statusCode == HttpURLConnection.HTTP_CONFLICT) {
                AppLogger.logInfo(HttpClient.class, "HTTP already have account: %d", statusCode);
                result = String.valueOf(HttpURLConnection.HTTP_CONFLICT);
            } else {
                AppLogger.logInfo(HttpClient.class, "Invalid HTTP response code: %d", statusCode);
                // Any status not matched above, such as 201 or 500, yields null.
                result = null;
            }
        } catch (final Exception e) {
            AppLogger.logWarning(HttpClient.class, e, "Exception occurred when trying to access %s", urlString);
            result = null;
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(os);
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        return result;
    }

    /**
     * Joins the entries as key=value pairs separated by "&", URL-encoding each key and value as
     * UTF-8. Values go through String.valueOf, so a null value is sent as "null". For example,
     * a="x y" and b=2 give "a=x+y&b=2" in valueSet iteration order, and empty params give "".
     */
    private static String encodeParams(final ContentValues params) throws UnsupportedEncodingException {
        final StringBuilder result = new StringBuilder();
        boolean first = true;
        for (final Map.Entry<String, Object> entry : params.valueSet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        AppLogger.logVerbose(HttpClient.class, "Result", result.toString());
        return result.toString();
    }

    /**
     * Minimal model with a single content string; its fromJson returns null for null input and
     * does not catch Gson parsing exceptions.
     */
    public static class HttpResponse {

        private String content;


        public void setContent(String content) {
            this.content = content;
        }

        public String getContent() {
            return content;
        }

        public static HttpResponse fromJson(final String json) {
            HttpResponse httpResponse = null;
            if (null != json) {
                final Gson gson = new Gson();
                httpResponse = gson.fromJson(json, HttpResponse.class);
            }
            return httpResponse;
        }
    }
}
