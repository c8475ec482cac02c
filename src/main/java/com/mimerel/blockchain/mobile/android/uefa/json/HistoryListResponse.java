package com.mimerel.blockchain.mobile.android.uefa.json;

import com.google.gson.Gson;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;

import java.util.List;

/**
 * A model for ticket history
 */
public class HistoryListResponse {

    /**
     * Package-private, but Gson still fills it, so the JSON key must be "history".
     */
    List<HistoryResponse> history;

    public void setHistory(List<HistoryResponse> history) {
        this.history = history;
    }

    public List<HistoryResponse> getHistory() {
        return history;
    }

    /**
     * Converts JSON representation (response from server) to this object instance.
     *
     * @param json server response containing JSON decoded this object instance.
     * @return decoded representation of this object.
     */
    public static HistoryListResponse fromJson(final String json) {
        HistoryListResponse historyListResponse = null;
        // Unlike the sibling parsers, this catches every Exception. Any decoding failure, not only
        // a syntax error, yields null after a warning.
        try {
            if (null != json) {
                final Gson gson = new Gson();
                historyListResponse = gson.fromJson(json, HistoryListResponse.class);
            }
        } catch (final Exception e) {
            AppLogger.logWarning(HistoryListResponse.class, e, "Can not parse json: " + json);
        }
        return historyListResponse;
    }

}
