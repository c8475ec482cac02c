/*
 * Requests a password reset for a username on a background thread and passes the server's reply to
 * a listener on the UI thread. resetPassword sends a PUT with no form body to a URL that contains
 * the URL-encoded username. The reply is returned unchanged unless it is missing or equals 404,
 * 401 or 460 as decimal text, in which case the result is null.
 */
package com.mimerel.blockchain.mobile.android.uefa.task;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.mimerel.blockchain.mobile.android.uefa.helpers.config.ServerConfig;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;
import com.mimerel.blockchain.mobile.android.uefa.net.HttpClient;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class ResetPasswordTask extends AsyncTask<Void, Void, String> {
  private Context context;
  private String username;
  private ResetPasswordListener listener;

  public ResetPasswordTask(Context context, String username, ResetPasswordListener listener) {
    this.context = context;
    this.username = username;
    this.listener = listener;
  }

  @Override
  protected String doInBackground(Void... params) {
    return resetPassword(params);
  }

  @Override
  protected void onPostExecute(String result) {
    notifyResetPasswordResult(result);
  }

  protected String resetPassword(Void... params) {
    ContentValues postContent = new ContentValues();
    postContent.put("username", username);
    String json;
    try {
      json = HttpClient.sendFormRequest(
          ServerConfig.getCurrentApiUrl() + "public/user/" + URLEncoder.encode(username, "UTF-8") + "/password",
          context, null, "PUT");
    } catch (UnsupportedEncodingException e) {
      AppLogger.logWarning(getClass(), e, "Unsupported Encoding Exception");
      return null;
    }
    // Any other reply, including other status text, is returned as is, so the listener sees either
    // null or the raw reply string.
    if (json == null || json.equals(String.valueOf(HttpURLConnection.HTTP_NOT_FOUND)) || json.equals(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED)) ||
        json.equals(String.valueOf(460))) {
      return null;
    } else {
      return json;
    }
  }

  protected void notifyResetPasswordResult(String result) {
    super.onPostExecute(result);
    listener.onResetPasswordResult(result);
  }

  public interface ResetPasswordListener {
    void onResetPasswordResult(String result);
  }
}
