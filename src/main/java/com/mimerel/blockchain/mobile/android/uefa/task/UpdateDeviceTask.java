/*
 * Sends a PUT with no form body to the user device endpoint off the UI thread. It then passes the
 * parsed UpdateDeviceResponse, or null on failure, to the callback on the main thread.
 */
package com.mimerel.blockchain.mobile.android.uefa.task;

import android.content.Context;
import android.os.AsyncTask;

import com.mimerel.blockchain.mobile.android.uefa.helpers.config.ServerConfig;
import com.mimerel.blockchain.mobile.android.uefa.json.UpdateDeviceResponse;
import com.mimerel.blockchain.mobile.android.uefa.net.HttpClient;

import java.net.HttpURLConnection;

public class UpdateDeviceTask extends AsyncTask<Void, Void, UpdateDeviceResponse> {

    private Context context;
    private UpdateDeviceCallback callback;

    public UpdateDeviceTask(Context context, UpdateDeviceCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    protected UpdateDeviceResponse updateDevice(Void... voids) {
        UpdateDeviceResponse result = null;
        String response = HttpClient.sendFormRequest(ServerConfig.getCurrentApiUrl() +
            "public/user/device", context, null, "PUT");
        // A null reply, a "404", or a body that UpdateDeviceResponse.fromJson cannot parse all
        // yield null. Any other status code returned as a string is passed to fromJson.
        if (response != null && !response.equals(String.valueOf(HttpURLConnection.HTTP_NOT_FOUND))) {
            UpdateDeviceResponse responseJson = UpdateDeviceResponse.fromJson(response);
            if (responseJson != null) {
                result = responseJson;
            }
        }
        return result;
    }

    /**
     * Called from onPostExecute on the main thread; the callback is invoked even when the result
     * is null, so it must handle null.
     */
    protected void deliverResult(UpdateDeviceResponse result) {
        super.onPostExecute(result);
        callback.onUpdateDeviceResult(result);
    }

    @Override
    protected UpdateDeviceResponse doInBackground(Void... voids) {
        return updateDevice(voids);
    }

    @Override
    protected void onPostExecute(UpdateDeviceResponse result) {
        deliverResult(result);
    }

    public interface UpdateDeviceCallback {
        void onUpdateDeviceResult(UpdateDeviceResponse response);
    }

}
