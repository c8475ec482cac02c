/*
 * Signs a user in through two requests on a background thread and hands the resulting account
 * status to a listener on the UI thread. login first posts a password-grant form to the token URL
 * and stores the returned access, refresh and ID tokens in SessionPreferences. Only then does it
 * send the push token with a PUT to the user status endpoint and parse that reply. A failure at
 * any step makes the whole result null, so bad credentials, network errors and unparseable replies
 * all reach the listener as null.
 */
package com.mimerel.blockchain.mobile.android.uefa.task;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.mimerel.blockchain.mobile.android.uefa.helpers.config.ServerConfig;
import com.mimerel.blockchain.mobile.android.uefa.helpers.security.SessionPreferences;
import com.mimerel.blockchain.mobile.android.uefa.json.CheckStatusResponse;
import com.mimerel.blockchain.mobile.android.uefa.json.TokenResponse;
import com.mimerel.blockchain.mobile.android.uefa.lyon.R;
import com.mimerel.blockchain.mobile.android.uefa.net.HttpClient;

import java.net.HttpURLConnection;

public class LoginTask extends AsyncTask<Void, Void, CheckStatusResponse> {

  private Context context;
  private String username;
  private String password;
  private String pushToken;
  private LoginListener listener;

  public LoginTask(Context context, String username, String password, String pushToken,
      LoginListener listener) {
    this.context = context;
    this.username = username;
    this.password = password;
    this.pushToken = pushToken;
    this.listener = listener;
  }

  @Override
  protected CheckStatusResponse doInBackground(Void... voids) {
    return login(voids);
  }

  @Override
  protected void onPostExecute(CheckStatusResponse response) {
    notifyLoginResult(response);
  }

  protected CheckStatusResponse login(Void... params) {
    // Request login
    ContentValues tokenParameters = new ContentValues();
    tokenParameters.put("username", username);
    tokenParameters.put("password", password);
    tokenParameters.put("grant_type", context.getString(R.string.grant_type_password));
    tokenParameters.put("client_id", ServerConfig.getCurrentClientId());
    tokenParameters.put("client_secret", ServerConfig.getCurrentClientSecret());
    tokenParameters.put("scope", context.getString(R.string.scope));

    String json =
        HttpClient.sendFormRequest(ServerConfig.getCurrentTokenUrl(), context, tokenParameters, "POST");
    // Replies are compared with status codes written as decimal text, so a reply of "404" is
    // treated as not found instead of being parsed as JSON.
    if (json != null && !json.equals(String.valueOf(HttpURLConnection.HTTP_NOT_FOUND))) {
      TokenResponse tokenResponse = TokenResponse.fromJson(json);
      if (tokenResponse != null) {
        SessionPreferences sessionPreferences = new SessionPreferences(context);
        sessionPreferences.setAccessToken(tokenResponse.getAccessToken());
        sessionPreferences.setRefreshToken(tokenResponse.getRefreshToken());
        sessionPreferences.setIdToken(tokenResponse.getIdToken());

        // Request to check status
        ContentValues postContent = new ContentValues();
        postContent.put("pushtoken", pushToken);

        // The status request runs only after the tokens are saved, and the tokens stay saved even
        // if this request fails. Here a "401" reply is rejected as well as "404".
        json =
            HttpClient.sendFormRequest(ServerConfig.getCurrentApiUrl() + "public/user/status",
                context, postContent, "PUT");
        if (json != null && !json.equals(String.valueOf(HttpURLConnection.HTTP_NOT_FOUND)) && !json.equals(
            String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
          CheckStatusResponse response = CheckStatusResponse.fromJson(json);
          if (response != null) {
            return response;
          }
        }
      }
    }
    return null;
  }

  protected void notifyLoginResult(CheckStatusResponse response) {
    super.onPostExecute(response);
    // The listener is called with null on any failure and must handle that case.
    listener.onLoginResult(response);
  }

  public interface LoginListener {
    void onLoginResult(CheckStatusResponse response);
  }
}
