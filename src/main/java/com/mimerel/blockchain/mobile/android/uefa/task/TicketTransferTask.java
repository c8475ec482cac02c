/*
 * Transfers one ticket to a receiver identified by phone number off the UI thread, then hands a
 * status string to the caller's callback on the main thread. doInBackground first resolves the
 * receiver's account id, either from the constructor or by a GET on the user account endpoint. It
 * then builds transaction data with TxApi and posts it to the transaction execute endpoint. On an
 * HTTP 401 from either server call it refreshes the tokens kept in SessionPreferences once and
 * retries that call. Outcomes are written through saveHistory unless skipHistory is set.
 */
package com.mimerel.blockchain.mobile.android.uefa.task;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.mimerel.blockchain.mobile.android.uefa.UefaBlockchainApplication;
import com.mimerel.blockchain.mobile.android.uefa.dao.TicketTransferHistory;
import com.mimerel.blockchain.mobile.android.uefa.dao.TicketTransferHistoryDao;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;
import com.mimerel.blockchain.mobile.android.uefa.helpers.config.ServerConfig;
import com.mimerel.blockchain.mobile.android.uefa.helpers.security.SessionPreferences;
import com.mimerel.blockchain.mobile.android.uefa.json.AccountResponse;
import com.mimerel.blockchain.mobile.android.uefa.json.TokenResponse;
import com.mimerel.blockchain.mobile.android.uefa.lyon.R;
import com.mimerel.blockchain.mobile.android.uefa.net.HttpClient;
import com.mimerel.blockchain.txapi.phone.TxApi;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Date;

/**
 * The callback receives "NOT_REGISTER", "REFRESH_TOKEN_EXPIRED", the raw body of an accepted
 * transaction response, or null for any other failure.
 */
public class TicketTransferTask extends AsyncTask<Void, Void, String> {

    private Context context;
    private String senderPhoneNumber;
    private String phoneNumber;
    private String contactName;
    private String contactId;
    private String ticketId;
    private String ticketDate;
    private String ticketCategory;
    private String ticketInfo;
    private TransferCallback callback;
    private int transferIndex;
    private boolean skipHistory;
    /**
     * Outcome of an earlier account lookup supplied by the caller, compared as a string against
     * status codes or "GET_ACCOUNT_ID_FAIL". When both it and accountId are null, executeTransfer
     * fetches the account itself.
     */
    private String accountLookupResult;
    /**
     * Receiver account id supplied by the caller; when set it is used directly and takes
     * precedence over any lookup.
     */
    private String accountId;

    public TicketTransferTask(Context context, String senderPhoneNumber, String phoneNumber, String ticketId,
                              String ticketDate, String ticketCategory, String ticketInfo, String contactName,
                              int transferIndex, boolean skipHistory, String contactId, String lookupResult,
                              String accountId, TransferCallback callback) {
        this.context = context;
        this.senderPhoneNumber = senderPhoneNumber;
        this.phoneNumber = phoneNumber;
        this.ticketId = ticketId;
        this.ticketDate = ticketDate;
        this.ticketCategory = ticketCategory;
        this.ticketInfo = ticketInfo;
        this.callback = callback;
        this.transferIndex = transferIndex;
        this.skipHistory = skipHistory;
        this.contactName = contactName;
        this.contactId = contactId;
        this.accountLookupResult = lookupResult;
        this.accountId = accountId;
    }

    protected String executeTransfer(Void... voids) {
        String result = null;
        TicketTransferHistoryDao histDao = ((UefaBlockchainApplication) context.getApplicationContext()).getTicketTransferHistoryDao();
        SessionPreferences prefs = new SessionPreferences(context);
        // A supplied lookup of "404" with no account id means the number has no account: an
        // unregistered history row is stored and "NOT_REGISTER" returned without any request.
        if (accountLookupResult != null && accountId == null && accountLookupResult.equals(String.valueOf(HttpURLConnection.HTTP_NOT_FOUND))) {
            saveHistory(histDao, false, false, false);
            return "NOT_REGISTER";
        } else if (accountLookupResult != null && accountId == null && accountLookupResult.equals(String.valueOf(HttpURLConnection.HTTP_UNSUPPORTED_TYPE))) {
            saveHistory(histDao, false, false, true);
            return "NOT_REGISTER";
        } else if (accountLookupResult == null || accountId != null || !accountLookupResult.equals("GET_ACCOUNT_ID_FAIL")) {
            String foundAccountId;
            // The account is fetched only when the caller supplied neither an id nor a lookup
            // result.
            if (accountLookupResult == null && accountId == null) {
                String accountResult = fetchAccount(phoneNumber);
                // A "401" triggers one refresh_token grant. The new access, refresh and id tokens
                // are stored in prefs and the fetch is repeated once; a second "401" is not
                // retried and goes on to JSON parsing.
                if (accountResult != null && accountResult.equals(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
                    // user got authorization error at server, access and refresh tokens will be update.
                    ContentValues credentials = new ContentValues();
                    credentials.put("grant_type", context.getString(R.string.grant_type_refresh_token));
                    credentials.put("client_id", ServerConfig.getCurrentClientId());
                    credentials.put("client_secret", ServerConfig.getCurrentClientSecret());
                    credentials.put("scope", context.getString(R.string.scope));
                    credentials.put("refresh_token", prefs.getRefreshToken());
                    String response = HttpClient.sendFormRequest(ServerConfig.getCurrentTokenUrl(),
                            context, credentials, "POST");
                    // A null or 404 token reply, or a body TokenResponse cannot parse, ends the
                    // task with "REFRESH_TOKEN_EXPIRED" and no history row.
                    if (response == null || response.equals(String.valueOf(HttpURLConnection.HTTP_NOT_FOUND))) {
                        return "REFRESH_TOKEN_EXPIRED";
                    }
                    TokenResponse responseJson = TokenResponse.fromJson(response);
                    if (responseJson == null) {
                        return "REFRESH_TOKEN_EXPIRED";
                    }
                    prefs.setAccessToken(responseJson.getAccessToken());
                    prefs.setRefreshToken(responseJson.getRefreshToken());
                    prefs.setIdToken(responseJson.getIdToken());
                    accountResult = fetchAccount(phoneNumber);
                }
                // A null fetch result, which includes fetchAccount's encoding failure path,
                // returns null with no history row.
                if (accountResult == null) {
                    return result;
                } else if (accountResult.equals(String.valueOf(HttpURLConnection.HTTP_NOT_FOUND))) {
                    saveHistory(histDao, false, false, false);
                    return "NOT_REGISTER";
                } else if (accountResult.equals(String.valueOf(HttpURLConnection.HTTP_UNSUPPORTED_TYPE))) {
                    saveHistory(histDao, false, false, true);
                    return "NOT_REGISTER";
                } else if (accountResult.equals(String.valueOf(460))) {
                    return "REFRESH_TOKEN_EXPIRED";
                }
                // Any other reply is taken as account JSON; a body that fails to parse returns
                // null.
                AccountResponse responseJson = AccountResponse.fromJson(accountResult);
                if (responseJson == null) {
                    return result;
                }
                foundAccountId = responseJson.getId();
            } else {
                // With a supplied lookup result nothing is fetched here, so the receiver id comes
                // from the accountId argument.
                foundAccountId = null;
            }
            // an account id passed in takes precedence over the looked up one
            String receiverAccountId = accountId != null ? accountId : foundAccountId;
            // The transaction payload is built locally from the current user's id, the receiver
            // id, the ticket id and transferIndex, then posted as the single form field
            // transactionData.
            String transactionData = TxApi.transferTicket(prefs.getUserId(), receiverAccountId, ticketId, transferIndex);
            ContentValues data = new ContentValues();
            data.put("transactionData", transactionData);
            String response = HttpClient.sendFormRequest(ServerConfig.getCurrentApiUrl() +
                "public/transaction/execute", context, data, "POST");
            // The same single refresh-and-retry is used as for the account fetch. The retry reuses
            // the transactionData string already built, so TxApi is not called again.
            if (response != null && response.equals(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
                // user got authorization error at server, access and refresh tokens will be update.
                ContentValues credentials = new ContentValues();
                credentials.put("grant_type", context.getString(R.string.grant_type_refresh_token));
                credentials.put("client_id", ServerConfig.getCurrentClientId());
                credentials.put("client_secret", ServerConfig.getCurrentClientSecret());
                credentials.put("scope", context.getString(R.string.scope));
                credentials.put("refresh_token", prefs.getRefreshToken());
                String responseCreds = HttpClient.sendFormRequest(ServerConfig.getCurrentTokenUrl(),
                        context, credentials, "POST");
                if (responseCreds == null || responseCreds.equals(String.valueOf(HttpURLConnection.HTTP_NOT_FOUND))) {
                    return "REFRESH_TOKEN_EXPIRED";
                }
                TokenResponse responseTokens = TokenResponse.fromJson(responseCreds);
                if (responseTokens == null) {
                    return "REFRESH_TOKEN_EXPIRED";
                }
                prefs.setAccessToken(responseTokens.getAccessToken());
                prefs.setRefreshToken(responseTokens.getRefreshToken());
                prefs.setIdToken(responseTokens.getIdToken());
                ContentValues dataNew = new ContentValues();
                dataNew.put("transactionData", transactionData);
                response = HttpClient.sendFormRequest(ServerConfig.getCurrentApiUrl() +
                    "public/transaction/execute", context, dataNew, "POST");
            }
            // Any non-null reply other than "404" or "460" counts as success: a registered, sent
            // history row is saved and the body is returned. A null or "404" reply returns null
            // with no history row.
            if (response != null && !response.equals(String.valueOf(HttpURLConnection.HTTP_NOT_FOUND))) {
                if (response.equals(String.valueOf(460))) {
                    return "REFRESH_TOKEN_EXPIRED";
                }
                saveHistory(histDao, true, true, false);
                result = response;
            }
        }
        return result;
    }

    /**
     * Sends a GET to the user account endpoint with the phone number URL-encoded, so "+33 6"
     * becomes "%2B33+6". It returns HttpClient's reply as is, with status codes as strings, or
     * null if encoding throws.
     */
    private String fetchAccount(String phoneNumber) {
        String response = null;
        try {
            String encodedPhone = URLEncoder.encode(phoneNumber, "UTF-8");
            response = HttpClient.sendFormRequest(ServerConfig.getCurrentApiUrl() + "public/user/" +
                encodedPhone + "/account", context, null, "GET");
        } catch (UnsupportedEncodingException e) {
            AppLogger.logWarning(getClass(), e, "Encoding fail");
        }
        return response;
    }

    /**
     * Does nothing when skipHistory is set. Rows are always pending and always record ticket
     * number "1" whatever transferIndex is. A null category is stored as "" and a null contact id as
     * "-1". ticketId must not be null because it is trimmed. insertOrReplace overwrites a row with
     * the same key.
     */
    private void saveHistory(TicketTransferHistoryDao histDao, boolean isRegister, boolean isSend,
                             boolean isFixedPhone) {
        if (!skipHistory) {
            TicketTransferHistory history = new TicketTransferHistory();
            history.setContactName(contactName);
            history.setPhoneNumber(phoneNumber);
            history.setTicketId(ticketId.trim());
            history.setTicketDate(ticketDate);
            history.setTicketCategory(ticketCategory == null ? "" : ticketCategory);
            history.setIsPending(true);
            history.setIsNotification(isSend);
            history.setIsFixedPhone(isFixedPhone);
            history.setTicketNumber(String.valueOf(1));
            history.setTicketInfo(ticketInfo);
            history.setIsRegister(isRegister);
            history.setDateCreated(new Date());
            history.setContactId(contactId == null ? String.valueOf(-1) : contactId);
            // Each row is tagged with the static UefaBlockchainApplication.pin as its user id.
            history.setUserId(UefaBlockchainApplication.pin);
            histDao.insertOrReplace(history);
        }
    }

    /**
     * Runs on the main thread by way of onPostExecute. The callback is invoked for every result,
     * including null, so it must be non-null and handle null.
     */
    protected void deliverResult(String result) {
        super.onPostExecute(result);
        callback.onResult(result);
    }

    @Override
    protected String doInBackground(Void... voids) {
        return executeTransfer(voids);
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }

    public interface TransferCallback {
        void onResult(String result);
    }

}
