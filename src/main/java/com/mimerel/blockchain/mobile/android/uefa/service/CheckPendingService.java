/*
 * Polls the local transfer-history table for the signed-in user's pending ticket transfers, 30 s
 * after start and then every minute, on one background thread. A record whose receiver is
 * registered is marked no longer pending when the network is available. An unregistered record is
 * cancelled through CancelTransactionTask once it is older than the configured period and deleted
 * on HTTP 200; a younger one is resent through TicketTransferTask. A successful resend marks the
 * matching records as registered, and a later tick then settles them. Each start shuts down the
 * previous poller before a new one is scheduled.
 */
package com.mimerel.blockchain.mobile.android.uefa.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.mimerel.blockchain.mobile.android.uefa.UefaBlockchainApplication;
import com.mimerel.blockchain.mobile.android.uefa.dao.TicketTransferHistory;
import com.mimerel.blockchain.mobile.android.uefa.dao.TicketTransferHistoryDao;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppUtils;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;
import com.mimerel.blockchain.mobile.android.uefa.helpers.security.SessionPreferences;
import com.mimerel.blockchain.mobile.android.uefa.task.CancelTransactionTask;
import com.mimerel.blockchain.mobile.android.uefa.task.TicketTransferTask;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CheckPendingService extends Service {

    private SessionPreferences preferences;
    private UefaBlockchainApplication app;
    /**
     * Set on each start; the polling thread reads it for the network check.
     */
    private Context context = null;
    /**
     * The one polling executor. onStartCommand shuts down the previous one before scheduling a new
     * one, so repeated starts do not stack pollers.
     */
    private ScheduledExecutorService scheduler;

    public CheckPendingService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = this;

        // The application context is cast to the app class to reach its DAO.
        app = (UefaBlockchainApplication) getApplicationContext();
        preferences = new SessionPreferences(this);

        // shutdownNow cancels later ticks and attempts to interrupt a tick that is still running.
        if (scheduler != null) {
            scheduler.shutdownNow();
            AppLogger.logVerbose(getClass(), "Check pending service stop!");
        }

        // Without a signed-in user no poller is started, and any earlier one has already been shut
        // down above.
        if (preferences.getUserId() != null) {
            startPolling(60000L);
        }

        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again and restarts polling.
        return START_STICKY;
    }

    /**
     * With a fixed rate, a slow tick delays the next tick instead of overlapping it. An exception
     * that escapes run() cancels all later ticks.
     */
    private void startPolling(long tickTime) {

        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(
                new Runnable() {
                    @Override
                    public void run() {

                        final TicketTransferHistoryDao dao = app.getTicketTransferHistoryDao();
                        // Only records that are pending and belong to the current user are loaded.
                        List<TicketTransferHistory> pendings = dao.queryBuilder()
                                .where(TicketTransferHistoryDao.Properties.IsPending.eq(true),
                                        TicketTransferHistoryDao.Properties.UserId.eq(preferences.getUserId())).list();

                        if (pendings != null && !pendings.isEmpty()) {

                            for (int index = 0; index < pendings.size(); index++) {
                                // Registered receiver: once the network check passes, the record
                                // stops being pending and the tabs are told to refresh.
                                if (pendings.get(index).getIsRegister()) {
                                    if (AppUtils.checkNetwork(context, "", "", false)) {
                                        pendings.get(index).setIsPending(false);
                                        dao.update(pendings.get(index));
                                        Intent intent = new Intent("refreshTabAction");
                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                                    } else {
                                        // Without network, the rest of the list is left for the
                                        // next tick.
                                        break;
                                    }
                                } else {
                                    // Unregistered receiver: a transfer that is old enough is
                                    // cancelled, and a younger one is resent.
                                    Date dateCreated = pendings.get(index).getDateCreated();
                                    // Age in milliseconds. Example: with a 48-hour period the
                                    // limit is 172,800,000 ms, so a transfer 30 hours old
                                    // (108,000,000 ms) is resent, not cancelled.
                                    long diffUnit = new Date().getTime() - dateCreated.getTime();
                                    // The limit is getPendingTransferPeriod() hours in milliseconds; 24
                                    // gives 86,400,000 ms.
                                    if (diffUnit >= preferences.getPendingTransferPeriod() * 60 * 60 * 1000) {
                                        // Copied into a final variable so the callback can reach
                                        // this record; the loop index keeps changing.
                                        final int listIndex = index;

                                        new CancelTransactionTask(CheckPendingService.this,
                                                pendings.get(index).getPhoneNumber(),
                                                new CancelTransactionTask.CancelCallback() {
                                                    @Override
                                                    public void onResult(String code) {
                                                        AppLogger.logVerbose(CheckPendingService.this.getClass(), "Pending cancelled!");
                                                        // REFRESH_TOKEN_EXPIRED leaves the record untouched,
                                                        // so a later tick tries the cancellation again. Any
                                                        // other non-null code is read as an HTTP status, and
                                                        // only 200 deletes the record and signals the tabs
                                                        // with isFromCancelPending.
                                                        if (!"REFRESH_TOKEN_EXPIRED".equals(code)) {
                                                            if (code != null && HttpURLConnection.HTTP_OK == Integer.valueOf(code)) {
                                                                dao.delete(pendings.get(listIndex));
                                                                Intent intent = new Intent("refreshTabAction");
                                                                intent.putExtra("isFromCancelPending", true);
                                                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                                            }
                                                        }
                                                    }
                                                }).executeOnExecutor(AppUtils.executor);
                                    } else {//resend
                                        // A single counter shared by all pending transfers grows
                                        // by one on every resend; with none stored yet the first
                                        // is 0, as in MyTicketFragment's transfers.
                                        int transferIndex = preferences.getTransferIndex() == null ? 0 : Integer.parseInt(preferences.getTransferIndex()) + 1;
                                        // Stored before the task runs, so the next resend
                                        // continues from this value even if this one fails.
                                        preferences.setTransferIndex(String.valueOf(transferIndex));

                                        final String phoneNumberReceiver = pendings.get(index).getPhoneNumber();
                                        final String ticketId = pendings.get(index).getTicketId();

                                        // The task runs on AppUtils.executor, and the tick goes on
                                        // to the next record without waiting for it.
                                        new TicketTransferTask(getApplicationContext(),
                                                preferences.getUsername(), phoneNumberReceiver,
                                                ticketId,
                                                pendings.get(index).getTicketDate(),
                                                pendings.get(index).getTicketCategory(),
                                                pendings.get(index).getTicketInfo(),
                                                pendings.get(index).getContactName(),
                                                transferIndex,
                                                true,
                                                null,
                                                null,
                                                null,
                                                new TicketTransferTask.TransferCallback() {
                                                    @Override
                                                    public void onResult(final String result) {

                                                        // A null or NOT_REGISTER result leaves the record
                                                        // pending and unregistered, so it is resent on later
                                                        // ticks until the period runs out and it is
                                                        // cancelled.
                                                        if (result != null && !result.equals("NOT_REGISTER")) {

                                                            // Every pending record for this ticket, receiver and
                                                            // user is marked registered, so the next tick's
                                                            // first branch clears its pending state.
                                                            List<TicketTransferHistory> duplicate = dao.queryBuilder()
                                                                    .where(TicketTransferHistoryDao.Properties.TicketId.eq(ticketId),
                                                                            TicketTransferHistoryDao.Properties.PhoneNumber.eq(phoneNumberReceiver),
                                                                            TicketTransferHistoryDao.Properties.IsPending.eq(true),
                                                                            TicketTransferHistoryDao.Properties.UserId.eq(preferences.getUserId()))
                                                                    .list();
                                                            if (duplicate != null && !duplicate.isEmpty()) {
                                                                for (int index = 0; index < duplicate.size(); index++) {
                                                                    duplicate.get(index).setIsRegister(true);
                                                                    dao.update(duplicate.get(index));
                                                                }
                                                            }
                                                            Intent intent = new Intent("refreshTabAction");
                                                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                                        }
                                                    }
                                                }).executeOnExecutor(AppUtils.executor);
                                    }
                                }
                            }
                        }
                    }
                }, 30000, tickTime, TimeUnit.MILLISECONDS);
    }

    /**
     * Polling stops when the user removes the app's task.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
        AppLogger.logVerbose(getClass(), "reminder service stop by swipe!");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (scheduler != null) {
            // A stopped service leaves no poller behind.
            scheduler.shutdownNow();
        }
    }

    /**
     * Started-only service: binding is refused.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
