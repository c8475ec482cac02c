/*
 * Asks the server, on a background thread, to cancel the transaction for a recipient phone number,
 * then passes a status string to the caller's CancelCallback on the main thread. If the first
 * attempt gets a 401, the task runs one refresh-token grant, saves the new tokens in
 * SessionPreferences and sends the cancel one more time. The reply is then reduced to null,
 * "REFRESH_TOKEN_EXPIRED", one of the passed-through error codes, or "200".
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

public class CancelTransactionTask extends AsyncTask<Void, Void, String> {
    private Context context;
    private String recipientPhoneNumber;
    private CancelCallback callback;

    public CancelTransactionTask(Context context, String recipientPhoneNumber, CancelCallback callback) {
        this.context = context;
        this.callback = callback;
        this.recipientPhoneNumber = recipientPhoneNumber;
    }

    @Override
    protected String doInBackground(Void... args) {
        return executeCancel(args);
    }

    /**
     * Runs the whole exchange synchronously, since doInBackground only delegates here. A direct
     * call therefore blocks the calling thread on network I/O.
     */
    protected String executeCancel(Void... args) {

        String result = null;

        ContentValues values = new ContentValues();
        // The recipient goes in the "to" form field; the retry below rebuilds the same field.
        values.put("to", recipientPhoneNumber);


        String cancelResponse = HttpClient.sendFormRequest(ServerConfig.getCurrentApiUrl() + "public/transaction/cancel",
                context, values, "POST");

        // if the cancel request returns a 401 response, we must refresh tokens and retry
        if (cancelResponse != null && cancelResponse.equals(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
            // renew tokens
            SessionPreferences sessionPreferences = new SessionPreferences(context);
            // Form fields of a standard OAuth2 refresh_token grant, with the stored refresh token
            // taken from SessionPreferences.
            ContentValues tokenParameters = new ContentValues();
            tokenParameters.put("grant_type", context.getString(R.string.grant_type_refresh_token));
            tokenParameters.put("client_id", ServerConfig.getCurrentClientId());
            tokenParameters.put("client_secret", ServerConfig.getCurrentClientSecret());
            tokenParameters.put("scope", context.getString(R.string.scope));
            tokenParameters.put("refresh_token", sessionPreferences.getRefreshToken());

            String tokenResponse = HttpClient.sendFormRequest(ServerConfig.getCurrentTokenUrl(), context, tokenParameters, "POST");

            // A null reply or "404" from the token endpoint ends the task at once with
            // "REFRESH_TOKEN_EXPIRED", and no cancel is retried.
            if (tokenResponse == null || tokenResponse.equals(String.valueOf(HttpURLConnection.HTTP_NOT_FOUND))) {
                return "REFRESH_TOKEN_EXPIRED";
            } else {
                TokenResponse token = TokenResponse.fromJson(tokenResponse);
                if (token == null) {
                    return "REFRESH_TOKEN_EXPIRED";
                } else {
                    // The new tokens are stored before the retry. If the retry gets another 401,
                    // there is no second refresh, and that 401 falls through to the mapping below.
                    sessionPreferences.setAccessToken(token.getAccessToken());
                    sessionPreferences.setRefreshToken(token.getRefreshToken());
                    sessionPreferences.setIdToken(token.getIdToken());

                    // retry
                    ContentValues retryValues = new ContentValues();
                    retryValues.put("to", recipientPhoneNumber);

                    cancelResponse = HttpClient.sendFormRequest(ServerConfig.getCurrentApiUrl() + "public/transaction/cancel",
                            context, retryValues, "POST");
                }
            }
        }


        // Mapping of the final reply: null or "404" leaves the result null; "460" becomes
        // "REFRESH_TOKEN_EXPIRED"; "401", "415" and "409" pass through unchanged; any other text,
        // such as a JSON body, becomes "200". For example, a reply of "409" yields "409", and a
        // reply of "{}" yields "200".
        if (cancelResponse != null && !cancelResponse.equals(String.valueOf(HttpURLConnection.HTTP_NOT_FOUND))) {
            if (cancelResponse.equals(String.valueOf(460))) {
                result = "REFRESH_TOKEN_EXPIRED";
            } else if (cancelResponse.equals(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))
                    || cancelResponse.equals(String.valueOf(HttpURLConnection.HTTP_UNSUPPORTED_TYPE))
                    || cancelResponse.equals(String.valueOf(HttpURLConnection.HTTP_CONFLICT))) {
                // The error statuses sendFormRequest returns as text are passed on as they are.
                result = cancelResponse;
            } else {
                result = String.valueOf(HttpURLConnection.HTTP_OK);
            }

        }

        return result;
    }

    protected void onPostExecute(String result) {
        notifyResult(result);
    }

    /**
     * Runs on the main thread from onPostExecute. The callback given to the constructor must be
     * non-null, because it is called without a check.
     */
    protected void notifyResult(String result) {
        super.onPostExecute(result);
        callback.onResult(result);
    }

    public interface CancelCallback {
        void onResult(String response);
    }
}
