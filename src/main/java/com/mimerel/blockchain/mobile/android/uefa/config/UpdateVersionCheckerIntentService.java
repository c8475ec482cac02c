/*
 * Compares the installed app's version name with the one returned by AppUpdate.getStoreVersion,
 * and has AppUpdate send an update broadcast when they differ. Intents are handled one at a time
 * on the IntentService worker thread.
 */
package com.mimerel.blockchain.mobile.android.uefa.config;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;
import com.mimerel.blockchain.mobile.android.uefa.helpers.support.AppUpdate;

public class UpdateVersionCheckerIntentService extends IntentService {

    public UpdateVersionCheckerIntentService() {
        // The simple class name becomes the name of the worker thread.
        super(UpdateVersionCheckerIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String storeVersion = AppUpdate.getStoreVersion(getApplicationContext());
        String currentVersion = null;
        // A null store version means nothing is compared or logged.
        if (storeVersion != null) {
            try {
                currentVersion = getApplicationContext().getPackageManager().getPackageInfo(
                    getApplicationContext().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                AppLogger.logError(UpdateVersionCheckerIntentService.class, e,
                    "Error getting package info for application");
                return;
            }
            // The comparison is exact string equality, so any difference, for example "1.2"
            // against "1.2.0", counts as a new version.
            if (currentVersion.equals(storeVersion)) {
                AppLogger.logVerbose(UpdateVersionCheckerIntentService.class, "Current application is up-to-date");
            } else {
                AppLogger.logVerbose(UpdateVersionCheckerIntentService.class, "A new version of the application is available");
                AppUpdate.sendUpdateBroadcast(getApplicationContext());
            }
        }
    }
}
