/*
 * Submits a new account registration form on a background thread and reports the outcome to a
 * listener on the UI thread. register builds a form of profile, credential, key, push token and
 * picture fields, POSTs it to the user endpoint and maps the reply to a RegisterResponse. Null
 * stands for a failure. A bare response whose code is 409 stands for a conflict. A parsed response
 * gets the submitted credentials and names added, and the ticket count from it is saved to
 * SessionPreferences as the notification count.
 */
package com.mimerel.blockchain.mobile.android.uefa.task;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.mimerel.blockchain.mobile.android.uefa.helpers.config.ServerConfig;
import com.mimerel.blockchain.mobile.android.uefa.helpers.security.SessionPreferences;
import com.mimerel.blockchain.mobile.android.uefa.json.RegisterResponse;
import com.mimerel.blockchain.mobile.android.uefa.net.HttpClient;

import java.net.HttpURLConnection;

public class RegisterTask extends AsyncTask<Void, Void, RegisterResponse> {

  private Context context;
  private String invitationCode;
  private String firstName;
  private String lastName;
  private String title;
  private String email;
  private String dateOfBirth;
  private String nationality;
  private String idNumber;
  private String pushToken;
  private String username;
  private String password;
  private String picture;
  private String publicKey;
  private RegisterListener listener;

  public RegisterTask(Context context, String invitationCode, String firstName, String lastName,
      String title, String email, String dateOfBirth, String nationality, String idNumber,
      String pushToken, String username, String password, String picture, String publicKey,
      RegisterListener listener) {
    this.context = context;
    this.listener = listener;
    this.invitationCode = invitationCode;
    this.firstName = firstName;
    this.lastName = lastName;
    this.title = title;
    this.email = email;
    this.dateOfBirth = dateOfBirth;
    this.nationality = nationality;
    this.idNumber = idNumber;
    this.pushToken = pushToken;
    this.picture = picture;
    this.publicKey = publicKey;
    this.username = username;
    this.password = password;
  }

  @Override
  protected RegisterResponse doInBackground(Void... voids) {
    return register(voids);
  }

  @Override
  protected void onPostExecute(RegisterResponse response) {
    notifyRegisterResult(response);
  }

  protected RegisterResponse register(Void... voids) {
    ContentValues postContent = new ContentValues();
    postContent.put("invitcode", invitationCode);
    postContent.put("firstname", firstName);
    postContent.put("lastname", lastName);
    // Title, date of birth, nationality and ID number are left out of the form when null. The
    // other fields are put unconditionally.
    if (title != null) {
      postContent.put("title", title);
    }
    postContent.put("email", email);
    if (dateOfBirth != null) {
      postContent.put("dateofbirth", dateOfBirth);
    }
    if (nationality != null) {
      postContent.put("nationality", nationality);
    }
    if (idNumber != null) {
      postContent.put("idnumber", idNumber);
    }
    postContent.put("username", username);
    postContent.put("password", password);
    postContent.put("publickey", publicKey);
    postContent.put("pushtoken", pushToken);
    postContent.put("picture", picture);
    String json =
        HttpClient.sendFormRequest(ServerConfig.getCurrentApiUrl() + "public/user", context,
            postContent, "POST");
    // No reply, or a reply of "404" or "401" written as decimal text, gives null.
    if (json == null || json.equals(String.valueOf(HttpURLConnection.HTTP_NOT_FOUND)) || json.equals(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
      return null;
    } else {
      // Conflict (409) response
      if (String.valueOf(HttpURLConnection.HTTP_CONFLICT).equals(json)) {
        // The conflict check must run before fromJson because "409" is not a JSON body. This
        // response carries only the code, with no credentials or names copied in.
        RegisterResponse response = new RegisterResponse();
        response.setCode(HttpURLConnection.HTTP_CONFLICT);
        return response;
      }
      RegisterResponse response = RegisterResponse.fromJson(json);
      if (response == null) {
        return null;
      } else {
        // Copies the submitted credentials and names into the parsed response so the listener gets
        // them together with the server fields.
        response.setUsername(username);
        response.setPassword(password);
        response.setFirstName(firstName);
        response.setLastName(lastName);
        // Save the received notifications count
        SessionPreferences sessionPreferences = new SessionPreferences(context);
        sessionPreferences.setNotifications(response.getNumberOfTickets());
        return response;
      }
    }
  }

  protected void notifyRegisterResult(RegisterResponse response) {
    super.onPostExecute(response);
    // The listener receives null on failure, and a response with code 409 on conflict.
    listener.onRegisterResult(response);
  }

  public interface RegisterListener {
    void onRegisterResult(RegisterResponse response);
  }
}
