/*
 * Downloads the user's ticket transfer history and replaces the locally stored non-pending history
 * rows with it. doInBackground fetches the history list. On a 401 it renews the tokens in
 * SessionPreferences with a refresh-token grant and retries once. Entries are stored with contact
 * names looked up in the phone's contacts when READ_CONTACTS is granted, and otherwise with the
 * recipient number as the name. The UI-thread listener receives "200" on success,
 * "REFRESH_TOKEN_EXPIRED" when the session cannot be renewed, and null for other failures.
 */
package com.mimerel.blockchain.mobile.android.uefa.task;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;

import com.mimerel.blockchain.mobile.android.uefa.UefaBlockchainApplication;
import com.mimerel.blockchain.mobile.android.uefa.dao.TicketTransferHistory;
import com.mimerel.blockchain.mobile.android.uefa.dao.TicketTransferHistoryDao;
import com.mimerel.blockchain.mobile.android.uefa.helpers.config.ServerConfig;
import com.mimerel.blockchain.mobile.android.uefa.helpers.security.SessionPreferences;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;
import com.mimerel.blockchain.mobile.android.uefa.helpers.support.PhoneNumbers;
import com.mimerel.blockchain.mobile.android.uefa.json.HistoryListResponse;
import com.mimerel.blockchain.mobile.android.uefa.json.HistoryResponse;
import com.mimerel.blockchain.mobile.android.uefa.json.TicketResponse;
import com.mimerel.blockchain.mobile.android.uefa.json.TokenResponse;
import com.mimerel.blockchain.mobile.android.uefa.lyon.R;
import com.mimerel.blockchain.mobile.android.uefa.net.HttpClient;
import com.mimerel.blockchain.txapi.phone.TxApiHelper;
import com.mimerel.blockchain.txapi.phone.types.TicketInfo;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TicketHistorySyncTask extends AsyncTask<Void, Void, String> {
  private Context context;
  private HistorySyncListener listener;

  public TicketHistorySyncTask(Context context, HistorySyncListener listener) {
    this.context = context;
    this.listener = listener;
  }

  @Override
  protected String doInBackground(Void... params) {
    // The DAO comes from the application object, so the Context must belong to a
    // UefaBlockchainApplication.
    TicketTransferHistoryDao historyDao =
        ((UefaBlockchainApplication) context.getApplicationContext()).getTicketTransferHistoryDao();
    String json =
        HttpClient.sendFormRequest(ServerConfig.getCurrentApiUrl() + "public/transaction/histories",
            context, null, "GET");
    // Try to request new access token
    if (json != null && json.equals(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
      // All three stored tokens are replaced with the refreshed set before the retry, so the
      // retried GET runs only after they are saved.
      SessionPreferences sessionPreferences = new SessionPreferences(context);
      ContentValues tokenValues = new ContentValues();
      tokenValues.put("grant_type", context.getString(R.string.grant_type_refresh_token));
      tokenValues.put("client_id", ServerConfig.getCurrentClientId());
      tokenValues.put("client_secret", ServerConfig.getCurrentClientSecret());
      tokenValues.put("scope", context.getString(R.string.scope));
      tokenValues.put("refresh_token", sessionPreferences.getRefreshToken());
      json =
          HttpClient.sendFormRequest(ServerConfig.getCurrentTokenUrl(), context, tokenValues,
              "POST");
      // No reply or "404" from the token URL, or a reply that fromJson cannot parse, ends the sync
      // with REFRESH_TOKEN_EXPIRED and no retry.
      if (json != null && !json.equals(String.valueOf(HttpURLConnection.HTTP_NOT_FOUND))) {
        TokenResponse response = TokenResponse.fromJson(json);
        if (response == null) {
          return "REFRESH_TOKEN_EXPIRED";
        }
        sessionPreferences.setAccessToken(response.getAccessToken());
        sessionPreferences.setRefreshToken(response.getRefreshToken());
        sessionPreferences.setIdToken(response.getIdToken());
        // There is only one retry: if this second GET returns "401" again, the check below yields
        // null instead of another refresh.
        json =
            HttpClient.sendFormRequest(
                ServerConfig.getCurrentApiUrl() + "public/transaction/histories", context, null,
                "GET");
      } else {
        return "REFRESH_TOKEN_EXPIRED";
      }
    }

    // No reply, "404" or "401" gives null; "460" maps to REFRESH_TOKEN_EXPIRED; any other reply is
    // parsed as history JSON.
    if (json == null || json.equals(String.valueOf(HttpURLConnection.HTTP_NOT_FOUND)) || json.equals(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
      return null;
    } else if (json.equals(String.valueOf(460))) {
      return "REFRESH_TOKEN_EXPIRED";
    } else {
      HistoryListResponse resp = HistoryListResponse.fromJson(json);
      if (resp == null) {
        return null;
      }
      // Load the stored entries that are no longer pending
      final List<TicketTransferHistory> nonPendingTickets =
          historyDao.queryBuilder().where(TicketTransferHistoryDao.Properties.IsPending.eq(false))
              .list();
      List<HistoryResponse> historyResponses = resp.getHistory();
      if (historyResponses == null) {
        return null;
      }
      // An empty history list keeps the stored rows, so a reply with no entries does not clear
      // local history.
      if (!historyResponses.isEmpty()) {
        // Clear the stored non-pending history
        historyDao.deleteInTx(nonPendingTickets);
      }
      // Querying contacts without this runtime permission throws SecurityException, so the contact
      // lookup runs only when it is granted.
      int grantedPermission =
          ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
      if (grantedPermission == PackageManager.PERMISSION_GRANTED) {
        saveTicketsWithContacts(historyDao, historyResponses);
      } else {
        saveTicketsWithoutContacts(historyDao, historyResponses);
      }
    }
    // Reached only after the parsed entries were written, so "200" means the reply was stored, not
    // merely received.
    return String.valueOf(HttpURLConnection.HTTP_OK);
  }

  /**
   * Used without READ_CONTACTS. Each ticket of each history entry becomes one row, with the
   * recipient number as both phone number and name, and "-1" as the contact ID.
   */
  private void saveTicketsWithoutContacts(TicketTransferHistoryDao historyDao,
      List<HistoryResponse> historyResponses) {
    for (int i = 0; i < historyResponses.size(); i++) {
      // Save successful tickets
      List<TicketResponse> tickets = historyResponses.get(i).getTickets();
      for (int j = 0; j < tickets.size(); j++) {
        String ticketInfo = tickets.get(j).getTicketInfo();
        // Get Ticket Category from ticket info
        TicketInfo ticketInfoParsed = null;
        try {
          // If decoding throws IllegalArgumentException, the error is logged and the category
          // falls back to an empty string instead of ending the sync.
          ticketInfoParsed = TxApiHelper.deserializeTicketInfo(tickets.get(j).getTicketInfo());
        } catch (IllegalArgumentException e) {
          AppLogger.logError(getClass(), e, "Can not deserialize ticket info");
        }
        String ticketCategory = null;
        if (ticketInfoParsed != null) {
          ticketCategory = ticketInfoParsed.getCategory();
        }
        // Save transfer history to DB
        TicketTransferHistory history = new TicketTransferHistory();
        history.setPhoneNumber(historyResponses.get(i).getRecipient());
        history.setContactName(historyResponses.get(i).getRecipient());
        history.setTicketId(tickets.get(j).getTicketId().trim());
        history.setTicketDate("16.05.2018");
        // Falling back to "" means these rows never store a null category.
        history.setTicketCategory(ticketCategory == null ? "" : ticketCategory);
        history.setIsPending(false);
        history.setIsNotification(true);
        history.setIsFixedPhone(false);
        // Ticket number is always set to 1
        history.setTicketNumber(String.valueOf(1));
        // set ticket info json
        history.setTicketInfo(ticketInfo);
        history.setIsRegister(true);
        // A new formatter is created for each ticket. A transfer date in any other pattern is
        // logged, and dateCreated is left unset on the row.
        SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date dateCreated = null;
        try {
          dateCreated = simpleDateFormatter.parse(tickets.get(j).getTransferDate());
          history.setDateCreated(dateCreated);
        } catch (ParseException e) {
          AppLogger.logWarning(getClass(), e,
              "can not parse date: " + tickets.get(j).getTransferDate());
        }
        history.setContactId("-1");
        history.setUserId(UefaBlockchainApplication.pin);
        historyDao.insertOrReplace(history);
      }
    }
  }

  /**
   * Same row layout as saveTicketsWithoutContacts, except that the contact name and ID come from a
   * contacts lookup on the recipient number, run once per ticket.
   */
  private void saveTicketsWithContacts(TicketTransferHistoryDao historyDao,
      List<HistoryResponse> historyResponses) {
    for (int i = 0; i < historyResponses.size(); i++) {
      // Save successful tickets
      List<TicketResponse> tickets = historyResponses.get(i).getTickets();
      for (int j = 0; j < tickets.size(); j++) {
        // Get name and ID of contact from phone number (recipient)
        Uri contactUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = {
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID
        };
        // The first lookup strips spaces from the stored number before an exact compare, so a
        // number stored with spaces still matches a recipient written without them.
        String phoneNumberWhere = "REPLACE(DATA1, ' ','') = ?";
        String phoneNumberWhereParam = historyResponses.get(i).getRecipient();
        Cursor cursor =
            context.getContentResolver().query(contactUri, projection, phoneNumberWhere,
                new String[] {
                    phoneNumberWhereParam
                }, "data1 LIMIT 1");
        // Only an empty exact-match cursor leads to a second query. That query is a LIKE match
        // against what PhoneNumbers.formatNational returns for the recipient, with a leading % so
        // any stored prefix is allowed.
        if (cursor != null && cursor.getCount() == 0) {
          cursor.close();
          phoneNumberWhere = "REPLACE(DATA1, ' ','') LIKE ?";
          phoneNumberWhereParam =
              "%" + PhoneNumbers.formatNational(context, historyResponses.get(i).getRecipient());
          cursor =
              context.getContentResolver().query(contactUri, projection, phoneNumberWhere,
                  new String[] {
                      phoneNumberWhereParam
                  }, "data1 LIMIT 1");
        }

        int nameIndex = 0;
        int idIndex = 0;
        // Defaults used when nothing matches or the cursor is null: contact ID "-1", the same
        // marker the no-contacts path stores, and the recipient number as the name.
        String contactId = "-1";
        String name = historyResponses.get(i).getRecipient();
        if (cursor != null) {
          nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
          idIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
        }
        if (cursor != null && cursor.moveToFirst()) {
          // The loop keeps the values of the last row read; with LIMIT 1 that is the only row.
          do {
            contactId = cursor.getString(idIndex);
            name = cursor.getString(nameIndex);
          } while (cursor.moveToNext());
        }
        if (cursor != null) {
          cursor.close();
        }
        // The category is taken the same way as in saveTicketsWithoutContacts: a decoding failure
        // is logged and gives an empty category.
        String ticketInfo = tickets.get(j).getTicketInfo();
        // Get Ticket Category from ticket info
        TicketInfo ticketInfoParsed = null;
        try {
          ticketInfoParsed = TxApiHelper.deserializeTicketInfo(tickets.get(j).getTicketInfo());
        } catch (IllegalArgumentException e) {
          AppLogger.logError(getClass(), e, "Can not deserialize ticket info");
        }
        String ticketCategory = null;
        if (ticketInfoParsed != null) {
          ticketCategory = ticketInfoParsed.getCategory();
        }
        // Save transfer history to DB
        TicketTransferHistory history = new TicketTransferHistory();
        history.setPhoneNumber(historyResponses.get(i).getRecipient());
        history.setContactName(name);
        history.setTicketId(tickets.get(j).getTicketId().trim());
        history.setTicketDate("16.05.2018");
        history.setTicketCategory(ticketCategory == null ? "" : ticketCategory);
        history.setIsPending(false);
        history.setIsNotification(true);
        history.setIsFixedPhone(false);
        // Ticket number is always set to 1
        history.setTicketNumber(String.valueOf(1));
        // set ticket info json
        history.setTicketInfo(ticketInfo);
        history.setIsRegister(true);
        SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date dateCreated = null;
        try {
          dateCreated = simpleDateFormatter.parse(tickets.get(j).getTransferDate());
          history.setDateCreated(dateCreated);
        } catch (ParseException e) {
          AppLogger.logWarning(getClass(), e,
              "can not parse date: " + tickets.get(j).getTransferDate());
        }
        // Stores the looked-up contact ID, or "-1" when no contact matched.
        history.setContactId(contactId);
        history.setUserId(UefaBlockchainApplication.pin);
        historyDao.insertOrReplace(history);
      }
    }
  }

  @Override
  protected void onPostExecute(String result) {
    notifyHistorySynced(result);
    super.onPostExecute(result);
  }

  protected void notifyHistorySynced(String result) {
    listener.onHistorySynced(result);
  }

  public interface HistorySyncListener {
    void onHistorySynced(String result);
  }
}
