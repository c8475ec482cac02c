package com.mimerel.blockchain.mobile.android.uefa.json;

import com.google.gson.Gson;
import com.mimerel.blockchain.mobile.android.uefa.dao.Log;

import java.util.List;

/**
 * Log request object.
 */
public class LogRequest {

    // List of logs.
    private List<Log> sources;

    public List<Log> getSources() {
        return sources;
    }

    public void setSources(List<Log> sources) {
        this.sources = sources;
    }

    /**
     * Converts this object instance to JSON format.
     *
     * @return json representation of this object instance.
     */
    public String toJson() {
        // Serialized under the key "sources", which comes from the field name.
        final Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Converts JSON representation to this object instance.
     *
     * @param json JSON representation of this object instance.
     * @return decoded representation of this object.
     */
    public static LogRequest fromJson(final String json) {
        LogRequest logRequest = null;
        if (null != json) {
            final Gson gson = new Gson();
            // There is no try/catch here, so a malformed string throws JsonSyntaxException to the
            // caller instead of returning null.
            logRequest = gson.fromJson(json, LogRequest.class);
        }
        return logRequest;
    }

}
