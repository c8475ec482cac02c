/*
 * Shows how far ticket issuing has got by comparing the application's activation count with the
 * keystore's notification count, both as text like (2/3) and as a percentage bar. Counts are
 * re-read on creation and on every local TICKET_ISSUE_ACTION broadcast, whose receiver lives from
 * onStart to onStop. The screen moves to HomeActivity when the counts match, when an update
 * throws, or when a two-minute timer on the shared application handler fires. Whichever path
 * leaves first clears that handler, so the timer does not navigate a second time.
 */
package com.mimerel.blockchain.mobile.android.uefa.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mimerel.blockchain.mobile.android.uefa.UefaBlockchainApplication;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;
import com.mimerel.blockchain.mobile.android.uefa.lyon.R;
import com.mimerel.blockchain.mobile.android.uefa.screens.ticket.HomeActivity;

public class ProgressingTicketActivity extends AbstractActivity {

    /**
     * Only the action is matched; the receiver ignores the intent's contents and re-reads both
     * counts.
     */
    public static final String TICKET_ISSUE_ACTION = "ticketIssueAction";
    private BroadcastReceiver ticketIssueBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Armed before the layout exists; the runnable looks up its views only when it fires.
        delayTicketsIssue();

        setContentView(R.layout.activity_progressing_ticket);
        TextView progressText = (TextView) findViewById(R.id.progress_text);
        progressText.setText(String.format("(0/%s)", String.valueOf(keystore.getNotifications())));

        // Covers activations that all finished before this screen opened, e.g. 3 of 3: the bar is
        // filled and the screen leaves at once.
        if (app.getActivationCount() == keystore.getNotifications()) {
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.issue_ticket_progress);
            progressText.setText(
                    String.format(
                            "(%s/%s)",
                            String.valueOf(keystore.getNotifications()),
                            String.valueOf(keystore.getNotifications())
                    )
            );
            progressBar.setProgress(100);

            // Passing null drops every pending post on the shared handler, including the fallback
            // timer, so the timer cannot call goToHomeActivity again.
            UefaBlockchainApplication.mainHandler.removeCallbacksAndMessages(null);

            goToHomeActivity();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A fresh receiver is built on each start, and onStop unregisters that same instance.
        initTicketIssueBroadcastReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(this).
                unregisterReceiver(ticketIssueBroadcastReceiver);
    }

    // Back navigation is disabled while tickets are being issued.
    @Override
    public void onBackPressed() {
    }

    private void initTicketIssueBroadcastReceiver() {
        ticketIssueBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    ProgressBar progressBar = (ProgressBar) findViewById(R.id.issue_ticket_progress);
                    TextView progressText = (TextView) findViewById(R.id.progress_text);

                    progressText.setText(
                            String.format(
                                    "(%s/%s)",
                                    app.getActivationCount(),
                                    String.valueOf(keystore.getNotifications())
                            )
                    );
                    // Float division keeps the fraction: 2 of 3 gives 0.666 × 100 = 66.6, which
                    // the int cast truncates to 66.
                    progressBar.setProgress(
                            (int) ((app.getActivationCount() / (float) keystore.getNotifications()) * 100)
                    );

                    if (app.getActivationCount() == keystore.getNotifications()) {
                        UefaBlockchainApplication.mainHandler.removeCallbacksAndMessages(null);
                        goToHomeActivity();
                    }
                } catch (Exception e) {
                    // Any failure while updating still ends on the home screen rather than leaving
                    // the user stuck here.
                    AppLogger.logVerbose(ProgressingTicketActivity.class, "Error occur when receive notification BC_001");

                    goToHomeActivity();
                }
            }
        };

        LocalBroadcastManager.getInstance(this).
                registerReceiver(ticketIssueBroadcastReceiver,
                        new IntentFilter(TICKET_ISSUE_ACTION)
                );
    }

    private void goToHomeActivity() {
        // Finishing removes this screen, so returning from home does not land back on the progress
        // view.
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    // Falls back to the home screen if issuing has not finished after two minutes.
    private void delayTicketsIssue() {
        // Clears earlier posts so only one timer is pending; the delay is 2 × 60 × 1000 = 120000
        // ms.
        UefaBlockchainApplication.mainHandler.removeCallbacksAndMessages(null);
        UefaBlockchainApplication.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    ProgressBar progressBar = (ProgressBar) findViewById(R.id.issue_ticket_progress);
                    TextView progressText = (TextView) findViewById(R.id.progress_text);

                    // The timer reports N of N and a full bar whatever the real activation count
                    // is.
                    progressText.setText(
                            String.format(
                                    "(%s/%s)",
                                    String.valueOf(keystore.getNotifications()),
                                    String.valueOf(keystore.getNotifications())
                            )
                    );
                    progressBar.setProgress(100);

                    goToHomeActivity();
                } catch (Exception e) {
                    AppLogger.logVerbose(ProgressingTicketActivity.class, "Activity not available");

                    goToHomeActivity();
                }
            }
        }, 2 * 60 * 1000);
    }
}
