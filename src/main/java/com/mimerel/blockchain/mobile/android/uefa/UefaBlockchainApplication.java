/*
 * Holds process-wide state for the app: public static fields carry session tokens, user identity,
 * the ticket list and shared bitmaps between screens, while instance flags are set and read
 * through plain getters and setters. onCreate builds the beacon scanner that getBeeksManager hands
 * out, and onTerminate destroys it. Every DAO getter goes through one DaoSession, opened lazily on
 * the first request, so all of them share the same writable "blockchain-db" database. Background
 * tasks reach these DAOs by casting the application context to this class.
 */
package com.mimerel.blockchain.mobile.android.uefa;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;

import com.bratavio.beeks.sdk.util.BeaconScanner;
import com.mimerel.blockchain.mobile.android.uefa.dao.DaoMaster;
import com.mimerel.blockchain.mobile.android.uefa.dao.DaoSession;
import com.mimerel.blockchain.mobile.android.uefa.dao.DecryptedTicketBarcodeDao;
import com.mimerel.blockchain.mobile.android.uefa.dao.LogDao;
import com.mimerel.blockchain.mobile.android.uefa.dao.RegisterInfoDao;
import com.mimerel.blockchain.mobile.android.uefa.dao.TicketTransferHistoryDao;
import com.mimerel.blockchain.mobile.android.uefa.json.TicketListResponse;

import java.util.ArrayList;
import java.util.List;

public class UefaBlockchainApplication extends MultiDexApplication {
    public static String accessToken;
    public static String refreshToken;
    public static String idToken;
    public static String userId;
    public static String phoneNumber;
    public static String pin;
    public static TicketListResponse ticketList;
    /**
     * Created when the class is first loaded; a no-argument Handler binds to the looper of the
     * thread doing that loading.
     */
    public static Handler mainHandler = new Handler();
    public static List<String> selectedIds = new ArrayList<>();
    public static Bitmap logoBitmap;
    public static boolean sessionActive = false;
    public static String avatarUrl;
    public static String ticketType;
    public static Bitmap avatarBitmap;

    private DaoSession daoSession;
    private BeaconScanner beeksManager;
    /**
     * Coordination flags shared by any component that holds the application instance; they live
     * only in memory and start as false again whenever the process restarts.
     */
    private boolean historySyncing = false;
    private boolean pendingSync = false;
    private boolean tutorialShown = false;
    private boolean ticketsRefreshing = false;
    private int activationCount = 0;
    private boolean autoEnableBluetooth = false;
    private boolean launchState = false;
    private boolean loggedIn = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this line has run, getBeeksManager returns null.
        beeksManager = new BeaconScanner(this);
    }

    public BeaconScanner getBeeksManager() {
        return beeksManager;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Releases the scanner created in onCreate.
        beeksManager.destroy();
    }

    /**
     * Each call builds a new helper and a new session on a writable handle, creating the SQLite
     * file on first use. Callers that should share the session's identity cache go through
     * getDaoSession instead. The DevOpenHelper variant drops and recreates the tables when the
     * schema version changes, so stored rows do not survive a schema bump.
     */
    public static DaoSession createDaoSession(Context context) {
        // regular SQLite database
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "blockchain-db", null);
        return new DaoMaster(helper.getWritableDatabase()).newSession();
    }

    public void setHistorySyncing(boolean historySyncing) {
        this.historySyncing = historySyncing;
    }

    public boolean isHistorySyncing() {
        return historySyncing;
    }

    public void setPendingSync(boolean pendingSync) {
        this.pendingSync = pendingSync;
    }

    public boolean isPendingSync() {
        return this.pendingSync;
    }

    /**
     * Created on the first DAO request and reused afterwards, so the four DAO getters below all
     * hand out DAOs from one session.
     */
    private DaoSession getDaoSession() {
        if (daoSession == null) {
            daoSession = createDaoSession(getApplicationContext());
        }
        return daoSession;
    }

    public TicketTransferHistoryDao getTicketTransferHistoryDao() {
        return getDaoSession().getTicketTransferHistoryDao();
    }

    public RegisterInfoDao getRegisterInfoDao() {
        return getDaoSession().getRegisterInfoDao();
    }

    public DecryptedTicketBarcodeDao getDecryptedTicketBarcodeDao() {
        return getDaoSession().getDecryptedTicketBarcodeDao();
    }

    public LogDao getLogDao() {
        return getDaoSession().getLogDao();
    }

    public boolean isTicketsRefreshing() {
        return ticketsRefreshing;
    }

    public void setTicketsRefreshing(boolean ticketsRefreshing) {
        this.ticketsRefreshing = ticketsRefreshing;
    }

    public boolean isTutorialShown() {
        return tutorialShown;
    }

    public void setTutorialShown(boolean tutorialShown) {
        this.tutorialShown = tutorialShown;
    }

    public int getActivationCount() {
        return activationCount;
    }

    public void setActivationCount(int activationCount) {
        this.activationCount = activationCount;
    }

    /**
     * Set when the app turned Bluetooth off itself, so that it may turn it on again without asking.
     */
    public boolean isAutoEnableBluetooth() {
        return autoEnableBluetooth;
    }

    public void setAutoEnableBluetooth(boolean autoEnableBluetooth) {
        this.autoEnableBluetooth = autoEnableBluetooth;
    }

    public void setLaunchState(boolean launchState) {
        this.launchState = launchState;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }
}
