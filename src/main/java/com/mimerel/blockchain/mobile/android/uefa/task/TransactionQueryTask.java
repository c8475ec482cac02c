/*
 * Sends a transaction payload to the server's query endpoint on a background thread and gives the
 * parsed HttpClient.HttpResponse to QueryCallback on the main thread. It uses the same
 * refresh-and-retry sequence as CancelTransactionTask: a 401 triggers one refresh-token grant, the
 * new tokens are saved in SessionPreferences, and the query is resent once. Failures come back as
 * null, or as a response whose only content is "REFRESH_TOKEN_EXPIRED".
 */
package com.mimerel.blockchain.mobile.android.uefa.task;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.mimerel.blockchain.mobile.android.uefa.helpers.config.ServerConfig;
import com.mimerel.blockchain.mobile.android.uefa.helpers.security.SessionPreferences;
import com.mimerel.blockchain.mobile.android.uefa.json.TokenResponse;
import com.mimerel.blockchain.mobile.android.uefa.lyon.R;
import com.mimerel.blockchain.mobile.android.uefa.net.HttpClient;

import java.net.HttpURLConnection;

public class TransactionQueryTask extends AsyncTask<Void, Void, HttpClient.HttpResponse> {
    private Context context;
    private String transactionData;
    private QueryCallback callback;
    private String userId;

    public TransactionQueryTask(Context context, String userId, String transactionData, QueryCallback callback) {
        this.context = context;
        this.userId = userId;
        this.transactionData = transactionData;
        this.callback = callback;
    }

    @Override
    protected HttpClient.HttpResponse doInBackground(Void... voids) {
        return queryTransaction(voids);
    }

    /**
     * Runs synchronously, since doInBackground only delegates here. A direct call blocks the
     * caller's thread on network I/O.
     */
    protected HttpClient.HttpResponse queryTransaction(Void... voids) {
        HttpClient.HttpResponse result = null;

        ContentValues values = new ContentValues();
        values.put("transactionData", transactionData);
        String transactionDataResponse = HttpClient.sendFormRequest(ServerConfig.getCurrentApiUrl() + "public/transaction/query", context, values, "POST");

        // if transaction data response is 401, we must refresh tokens and retry
        if (transactionDataResponse != null && transactionDataResponse.equals(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
            // renew tokens
            SessionPreferences sessionPreferences = new SessionPreferences(context);
            // Form fields of a standard OAuth2 refresh_token grant, built from the stored refresh
            // token.
            ContentValues tokenParameters = new ContentValues();
            tokenParameters.put("grant_type", context.getString(R.string.grant_type_refresh_token));
            tokenParameters.put("client_id", ServerConfig.getCurrentClientId());
            tokenParameters.put("client_secret", ServerConfig.getCurrentClientSecret());
            tokenParameters.put("scope", context.getString(R.string.scope));
            tokenParameters.put("refresh_token", sessionPreferences.getRefreshToken());

            String tokenResponse = HttpClient.sendFormRequest(ServerConfig.getCurrentTokenUrl(), context, tokenParameters, "POST");

            // A null reply or "404" from the token endpoint ends the task with a synthetic
            // response that carries only the "REFRESH_TOKEN_EXPIRED" content.
            if (tokenResponse == null || tokenResponse.equals(String.valueOf(HttpURLConnection.HTTP_NOT_FOUND))) {
                result = new HttpClient.HttpResponse();
                result.setContent("REFRESH_TOKEN_EXPIRED");
                return result;
            } else {
                TokenResponse token = TokenResponse.fromJson(tokenResponse);
                if (token == null) {
                    result = new HttpClient.HttpResponse();
                    result.setContent("REFRESH_TOKEN_EXPIRED");
                    return result;
                } else {
                    // The new tokens are saved before the retry. A second 401 is not refreshed
                    // again and falls through to the mapping below.
                    sessionPreferences.setAccessToken(token.getAccessToken());
                    sessionPreferences.setRefreshToken(token.getRefreshToken());
                    sessionPreferences.setIdToken(token.getIdToken());

                    // retry
                    ContentValues retryValues = new ContentValues();
                    retryValues.put("transactionData", transactionData);
                    transactionDataResponse = HttpClient.sendFormRequest(ServerConfig.getCurrentApiUrl() + "public/transaction/query", context, retryValues, "POST");
                }
            }
        }

        // Mapping of the final reply: null or "404" gives null; "460" gives a response with
        // content "REFRESH_TOKEN_EXPIRED"; "401" after the retry also gives null, through the
        // empty branch; any other text is parsed as JSON. For example, a second 401 reaches the
        // callback as null.
        if (transactionDataResponse != null && !transactionDataResponse.equals(String.valueOf(HttpURLConnection.HTTP_NOT_FOUND))) {
            if (transactionDataResponse.equals(String.valueOf(460))) {
                result = new HttpClient.HttpResponse();
                result.setContent("REFRESH_TOKEN_EXPIRED");
            } else if (transactionDataResponse.equals(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {

            } else {
                // If the body cannot be parsed, fromJson's null leaves the result null. The
                // callback then sees the same value as a network failure.
                HttpClient.HttpResponse response = HttpClient.HttpResponse.fromJson(transactionDataResponse);
                if (response != null) {
                    result = response;
                }
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(HttpClient.HttpResponse result) {
        notifyResponse(result);
    }

    protected void notifyResponse(HttpClient.HttpResponse result) {
        // AsyncTask's own onPostExecute does nothing, so calling it after the callback changes
        // nothing. The callback must be non-null.
        callback.onResponse(result);
        super.onPostExecute(result);
    }

    public interface QueryCallback {
        void onResponse(HttpClient.HttpResponse response);
    }
}
