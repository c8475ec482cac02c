/*
 * Handles each incoming Firebase push message by reading its "default" data entry as JSON and
 * dispatching on the code of the wrapped aps notification. Depending on the code, it updates or
 * deletes local ticket transfer history rows through the DAO, shows a system notification, sends
 * "refreshTabAction" or "ticketIssueAction" local broadcasts, or starts one TicketTransferTask per
 * stored row. The app and DAO fields are set again at the start of every message, before any
 * branch uses them. The service is also the TransferCallback for the tasks it starts, and its
 * onResult does nothing.
 */
package com.mimerel.blockchain.mobile.android.uefa.notification;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mimerel.blockchain.mobile.android.uefa.UefaBlockchainApplication;
import com.mimerel.blockchain.mobile.android.uefa.dao.TicketTransferHistory;
import com.mimerel.blockchain.mobile.android.uefa.dao.TicketTransferHistoryDao;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppUtils;
import com.mimerel.blockchain.mobile.android.uefa.helpers.security.SessionPreferences;
import com.mimerel.blockchain.mobile.android.uefa.json.NotificationResponse;
import com.mimerel.blockchain.mobile.android.uefa.json.NotificationWrapperResponse;
import com.mimerel.blockchain.mobile.android.uefa.lyon.R;
import com.mimerel.blockchain.mobile.android.uefa.screens.ticket.HomeActivity;
import com.mimerel.blockchain.mobile.android.uefa.task.TicketTransferTask;

import java.util.List;

/**
 * Push Notification Receiver
 *
 */
public class FCMPushReceiverService extends FirebaseMessagingService implements TicketTransferTask.TransferCallback {
    /**
     * Assigned at the top of onMessageReceived on every message and used only within that call.
     */
    private UefaBlockchainApplication app;
    private TicketTransferHistoryDao ticketTransferHistoryDao;

    @SuppressLint("WrongThread")
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        app = (UefaBlockchainApplication) getApplicationContext();
        ticketTransferHistoryDao = app.getTicketTransferHistoryDao();

        // The whole notification arrives as one JSON string under the data key "default", and
        // other data entries are ignored; if fromJson returns null, the message produces no effect
        // at all.
        String jsonPayload = remoteMessage.getData().get("default");
        NotificationWrapperResponse notificationResponseWrapper = NotificationWrapperResponse.fromJson(jsonPayload);
        if (notificationResponseWrapper != null) {
            NotificationResponse notificationResponse = notificationResponseWrapper.getAps();
            // Each branch compares the code against a different literal, so at most one branch
            // runs for a given message even though they are separate ifs.
            if (notificationResponse != null && notificationResponse.getCode().equals("BC003")) {
                SessionPreferences sessionPreferences = new SessionPreferences(getApplicationContext());
                // With no logged-in user id the message is dropped, and no refresh broadcast is
                // sent either.
                if (sessionPreferences.getUserId() == null) {
                    return;
                }
                // Selects only pending rows for this ticket, this recipient phone number (getTo)
                // and the current user, so transfers made under another login are left alone.
                List<TicketTransferHistory> ticketTransferHistories = ticketTransferHistoryDao.queryBuilder()
                        .where(TicketTransferHistoryDao.Properties.TicketId.eq(notificationResponse.getTicketId()),
                        TicketTransferHistoryDao.Properties.PhoneNumber.eq(notificationResponse.getTo()),
                        TicketTransferHistoryDao.Properties.IsPending.eq(true),
                        TicketTransferHistoryDao.Properties.UserId.eq(sessionPreferences.getUserId())).list();
                if (ticketTransferHistories != null && ticketTransferHistories.size() != 0) {
                    for (int i = 0; i < ticketTransferHistories.size(); i++) {
                        TicketTransferHistory transferHistory = ticketTransferHistories.get(i);
                        transferHistory.setIsPending(false);
                        // Each matching row flagged for notification shows its own notification,
                        // so two flagged rows show the same alert twice; every matching row is
                        // then deleted.
                        if (transferHistory.getIsNotification()) {
                            showNotification(notificationResponse.getAlert());
                        }
                        ticketTransferHistoryDao.delete(ticketTransferHistories.get(i));
                    }
                }
                // The refresh is broadcast even when no row matched.
                Intent i = new Intent("refreshTabAction");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
            }
            if (notificationResponse != null && notificationResponse.getCode().equals("BC002")) {
                Intent i = new Intent("refreshTabAction");
                LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                showNotification(notificationResponse.getAlert());
            }
            if (notificationResponse != null && notificationResponse.getCode().equals("BC001")) {
                // The activation count on the application is raised before the broadcasts, so
                // receivers of "ticketIssueAction" already see the new count.
                app.setActivationCount(app.getActivationCount() + 1);
                Intent intent = new Intent("ticketIssueAction");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                Intent i = new Intent("refreshTabAction");
                LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                showNotification(notificationResponse.getAlert());
            }
            if (notificationResponse != null && notificationResponse.getCode().equals("BC004")) {
                SessionPreferences sessionPreferences = new SessionPreferences(getApplicationContext());
                if (sessionPreferences.getUserId() == null) {
                    return;
                }
                // The alert is shown before the query, so it appears even when no row matches.
                showNotification(notificationResponse.getAlert());
               // Unlike the BC003 query, this one ignores the pending flag and ticket id and
               // matches every row for the notified phone number and current user.
               List<TicketTransferHistory> ticketTransferHistories = ticketTransferHistoryDao.queryBuilder().where(TicketTransferHistoryDao.Properties.PhoneNumber.eq(notificationResponse.getPhoneNumber()),
                        TicketTransferHistoryDao.Properties.UserId.eq(sessionPreferences.getUserId())).list();

                if (ticketTransferHistories != null && !ticketTransferHistories.isEmpty()) {
                    for (int i = 0; i < ticketTransferHistories.size(); i++) {
                        // Every row gets its own index: the stored index plus one, saved before the
                        // task is built. For example, a stored "41" with two rows gives tasks 42
                        // and 43 and leaves "43" stored. With no index stored yet (a user who only
                        // logged in) the first one is 0, as in MyTicketFragment's transfers.
                        int transferIndex = sessionPreferences.getTransferIndex() == null ? 0 : Integer.parseInt(sessionPreferences.getTransferIndex()) + 1;
                        sessionPreferences.setTransferIndex(String.valueOf(transferIndex));
                        // The sender is the app-wide phoneNumber, the recipient is the notified
                        // phone number, and the ticket details come from the stored row; results
                        // come back to onResult here, which ignores them.
                        TicketTransferTask ticketTransferTask = new TicketTransferTask(getApplicationContext(),
                                UefaBlockchainApplication.phoneNumber,
                                notificationResponse.getPhoneNumber(),
                                ticketTransferHistories.get(i).getTicketId(),
                                ticketTransferHistories.get(i).getTicketDate(),
                                ticketTransferHistories.get(i).getTicketCategory(),
                                ticketTransferHistories.get(i).getTicketInfo(),
                                ticketTransferHistories.get(i).getContactName(),
                                transferIndex, true, null, null, null,
                                this);
                        // Every task runs on the shared AppUtils executor; the stored rows are not
                        // deleted in this branch.
                        ticketTransferTask.executeOnExecutor(AppUtils.executor);
                    }
                }
            }
            if (notificationResponse != null && notificationResponse.getCode().equals("BC005")) {
                showNotification(notificationResponse.getAlert());
                // Deletes all pending rows for the ticket in one transaction, whatever their user
                // or phone number.
                List<TicketTransferHistory> ticketTransferHistories = ticketTransferHistoryDao.queryBuilder().where(TicketTransferHistoryDao.Properties.TicketId.eq(notificationResponse.getTicketId()),
                        TicketTransferHistoryDao.Properties.IsPending.eq(true)).list();
                if (ticketTransferHistories != null && ticketTransferHistories.size() != 0) {
                    ticketTransferHistoryDao.deleteInTx(ticketTransferHistories);
                }
                Intent intent = new Intent("refreshTabAction");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
            if (notificationResponse != null && notificationResponse.getCode().equals("BC006")) {
                Intent intent = new Intent("refreshTabAction");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }

            if(notificationResponse != null && notificationResponse.getCode().equals("BC007")) {
                Intent intent = new Intent("refreshTabAction");
                // Same action as a plain refresh, with a boolean extra FORCING_LOG_OUT set to true
                // for receivers to read.
                intent.putExtra("FORCING_LOG_OUT", true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
            if (notificationResponse != null && notificationResponse.getCode().equals("BC008")) {
                showNotification(notificationResponse.getAlert());
            }

            if (notificationResponse != null && notificationResponse.getCode().equals("BC009")) {
                showNotification(notificationResponse.getAlert());
                Intent intent = new Intent("refreshTabAction");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
    }

    /**
     * Build a notification
     *
     * @param msg msg to show
     */
    private void showNotification(String msg) {

        // Tapping the notification opens HomeActivity with NO_HISTORY and SINGLE_TOP flags.
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The current time in milliseconds is cast to int, which keeps its low 32 bits. The value
        // is used both as the PendingIntent request code and as the notification id, so
        // notifications from different milliseconds do not replace each other or share a
        // PendingIntent.
        int requestID = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestID, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The notification is posted to the channel id "pushNotificationBackend", with the message
        // as both the short text and the expanded big text.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,
                "pushNotificationBackend")
                .setSound(defaultSoundUri)
                .setContentTitle(getString(R.string.app_name))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // Overrides the small icon set in the chain above: Lollipop and later get the grey
        // variant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.ic_notification_grey);
        } else {
            notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // When getSystemService returns null, the notification is silently not shown.
        if (notificationManager != null) {
            notificationManager.notify(requestID, notificationBuilder.build());
        }
    }

    /**
     * TransferCallback result for the tasks started by BC004; it is ignored.
     */
    @Override
    public void onResult(String value) {

    }
}
