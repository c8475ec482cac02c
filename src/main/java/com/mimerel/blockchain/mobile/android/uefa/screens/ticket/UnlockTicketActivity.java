/*
 * Shows the result of a ticket unlock, using counts of the current user's barcode rows in the
 * local database. When the intent sets IS_MANUAL_ACTIVATE, the screen only shows how many barcodes
 * were activated. Otherwise the beacon device type from the intent, steward or turnstile, picks
 * the layout from the unlocked and already-active counts. Screens where nothing was newly unlocked
 * return RESULT_CANCELED with IGNORE_LOAD_BARCODE_ACTION set. In every mode the screen closes on a
 * tap of the clickable zone or when a delayed timer fires.
 */
package com.mimerel.blockchain.mobile.android.uefa.screens.ticket;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimerel.blockchain.mobile.android.uefa.UefaBlockchainApplication;
import com.mimerel.blockchain.mobile.android.uefa.dao.DecryptedTicketBarcode;
import com.mimerel.blockchain.mobile.android.uefa.dao.DecryptedTicketBarcodeDao;
import com.mimerel.blockchain.mobile.android.uefa.helpers.support.BeaconParser.BeaconDeviceType;
import com.mimerel.blockchain.mobile.android.uefa.lyon.R;
import com.mimerel.blockchain.mobile.android.uefa.screens.AbstractActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UnlockTicketActivity extends AbstractActivity {

    private BeaconDeviceType deviceType;
    private String gateNumber;
    private String channel;
    private Date dateOpen;
    private int retryCount = 0;
    /**
     * Auto-close delay, 60 seconds by default. The turnstile approach screens lower it to 4000 ms,
     * and it must be set before the timer is posted at the end of onCreate.
     */
    private int delayMillis = 60 * 1000;
    private long unlockedCount = 0;
    private long alreadyActiveCount = 0;
    private long failedCount = 0;
    private boolean manualActivate = false;

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (UefaBlockchainApplication) getApplication();
        DecryptedTicketBarcodeDao decryptedTicketBarcodeDao = app.getDecryptedTicketBarcodeDao();
        if (getIntent() != null) {
            // Defaults to false, which means beacon mode, when the extra is absent.
            manualActivate = getIntent().getBooleanExtra("IS_MANUAL_ACTIVATE", false);
        }
        RelativeLayout relativeLayout = null;
        if (manualActivate) {
            // Counts the successfully activated rows for the current user. When the keystore has
            // no user id, the query matches rows whose UserId is null.
            unlockedCount = decryptedTicketBarcodeDao.queryBuilder().where(
                    DecryptedTicketBarcodeDao.Properties.IsActivatedSuccess.eq(true),
                    keystore.getUserId() == null ? DecryptedTicketBarcodeDao.Properties.UserId.isNull() : DecryptedTicketBarcodeDao.Properties.UserId.eq(keystore.getUserId())
            ).count();
            setContentView(R.layout.activity_unlock);
            TextView numberUnlocked = (TextView) findViewById(R.id.number_unlocked_barcode);
            numberUnlocked.setText(String.valueOf(unlockedCount));

            relativeLayout = (RelativeLayout) findViewById(R.id.clickable_zone);
            if (relativeLayout != null) {
                relativeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
            }
            // Closes the screen after delayMillis, which is 60 seconds in manual mode, unless the
            // user taps the clickable zone earlier.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, delayMillis);
        } else {
            if (getIntent() != null) {
                // The extra must hold the exact name of a BeaconDeviceType constant, because
                // valueOf accepts nothing else.
                deviceType = BeaconDeviceType.valueOf(getIntent().getStringExtra("beaconDeviceType"));
            }
            // Only one barcode is read, an unlocked one before an already active one, never a
            // failed one. Its open date, channel and gate fill the already-active and gate screens.
            List<DecryptedTicketBarcode> list = decryptedTicketBarcodeDao.queryBuilder().where(
                    DecryptedTicketBarcodeDao.Properties.IsActivatedFail.eq(false),
                    keystore.getUserId() == null ? DecryptedTicketBarcodeDao.Properties.UserId.isNull() : DecryptedTicketBarcodeDao.Properties.UserId.eq(keystore.getUserId())
            ).orderDesc(DecryptedTicketBarcodeDao.Properties.IsActivatedSuccess).limit(1).list();
            // With no matching row, dateOpen, channel and gateNumber stay null.
            if (!list.isEmpty()) {
                DecryptedTicketBarcode decryptedTicketBarcode = list.get(0);
                dateOpen = decryptedTicketBarcode.getDateOpen();
                channel = decryptedTicketBarcode.getChannel();
                gateNumber = decryptedTicketBarcode.getGateNumber();
            }

            unlockedCount = decryptedTicketBarcodeDao.queryBuilder().where(
                    DecryptedTicketBarcodeDao.Properties.IsActivatedSuccess.eq(true),
                    keystore.getUserId() == null ? DecryptedTicketBarcodeDao.Properties.UserId.isNull() : DecryptedTicketBarcodeDao.Properties.UserId.eq(keystore.getUserId())
            ).count();

            alreadyActiveCount = decryptedTicketBarcodeDao.queryBuilder().where(
                    DecryptedTicketBarcodeDao.Properties.IsAlreadyActive.eq(true),
                    keystore.getUserId() == null ? DecryptedTicketBarcodeDao.Properties.UserId.isNull() : DecryptedTicketBarcodeDao.Properties.UserId.eq(keystore.getUserId())
            ).count();

            failedCount = decryptedTicketBarcodeDao.queryBuilder().where(
                    DecryptedTicketBarcodeDao.Properties.IsActivatedFail.eq(true),
                    keystore.getUserId() == null ? DecryptedTicketBarcodeDao.Properties.UserId.isNull() : DecryptedTicketBarcodeDao.Properties.UserId.eq(keystore.getUserId())
            ).count();

            // In each case the three checks exclude each other and together cover all non-negative
            // counts, so exactly one layout is set. For example, 0 unlocked and 2 already active
            // gives the already-unlocked screen on a steward beacon.
            switch (deviceType) {
                case STEWARD:
                    if (unlockedCount > 0) {
                        setContentView(R.layout.activity_unlock);
                        TextView numberUnlocked = (TextView) findViewById(R.id.number_unlocked_barcode);
                        numberUnlocked.setText(String.valueOf(unlockedCount));

                        relativeLayout = (RelativeLayout) findViewById(R.id.clickable_zone);
                    }

                    if (alreadyActiveCount > 0 && unlockedCount == 0) {
                        setContentView(R.layout.activity_already_unlock);
                        // Elapsed time is in seconds, and minutes come from integer division. For
                        // example, an open date 150 s ago gives 2 min(s), and 45 s ago gives 45
                        // sec(s).
                        long timeDifferent = (new Date().getTime() - dateOpen.getTime()) / 1000;
                        long differentMinute = timeDifferent / 60;

                        if (differentMinute < 1) {
                            TextView timeActivated = (TextView) findViewById(R.id.time_activated);
                            // After the elapsed time, shows the open time as local clock time in
                            // HH:mm:ss.
                            timeActivated.setText(timeDifferent + " sec(s)" + "\n(" + new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(dateOpen) + ")");
                        } else {
                            TextView timeActivated = (TextView) findViewById(R.id.time_activated);
                            timeActivated.setText(differentMinute + " min(s)" + "\n(" + new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(dateOpen) + ")");
                        }
                        TextView channelActivated = (TextView) findViewById(R.id.channel_activated);
                        channelActivated.setText(channel);

                        relativeLayout = (RelativeLayout) findViewById(R.id.clickable_zone);
                        // Tells the caller to ignore barcode loading. The newly unlocked case sets
                        // no result, so Android's default RESULT_CANCELED with no data applies
                        // there.
                        Intent intent = new Intent();
                        intent.putExtra("IGNORE_LOAD_BARCODE_ACTION", true);
                        setResult(RESULT_CANCELED, intent);
                    }

                    if (alreadyActiveCount == 0 && unlockedCount == 0) {
                        setContentView(R.layout.activity_unlock_fail);
                        relativeLayout = (RelativeLayout) findViewById(R.id.clickable_zone);
                        Intent intent = new Intent();
                        intent.putExtra("IGNORE_LOAD_BARCODE_ACTION", true);
                        setResult(RESULT_CANCELED, intent);
                    }
                    break;
                case TURNSTILE:
                    // On a turnstile with new unlocks, shows the approach screen with the gate
                    // number and shortens the auto-close delay to 4 seconds.
                    if (unlockedCount > 0) {
                        setContentView(R.layout.activity_unlock_approach);
                        relativeLayout = (RelativeLayout) findViewById(R.id.clickable_zone);
                        TextView ticketApproachGate = (TextView) findViewById(R.id.ticket_approach_gate);
                        ticketApproachGate.setText(gateNumber);
                        delayMillis = 4000;
                    }
                    // Already-active tickets on a turnstile show the same approach screen and
                    // delay. They also return the cancel result with the ignore flag, as the
                    // steward case does.
                    if (alreadyActiveCount > 0 && unlockedCount == 0) {
                        setContentView(R.layout.activity_unlock_approach);
                        relativeLayout = (RelativeLayout) findViewById(R.id.clickable_zone);
                        TextView ticketApproachGate = (TextView) findViewById(R.id.ticket_approach_gate);
                        ticketApproachGate.setText(gateNumber);
                        Intent intent = new Intent();
                        intent.putExtra("IGNORE_LOAD_BARCODE_ACTION", true);
                        setResult(RESULT_CANCELED, intent);
                        delayMillis = 4000;
                    }
                    if (alreadyActiveCount == 0 && unlockedCount == 0) {
                        setContentView(R.layout.activity_unlock_fail);
                        relativeLayout = (RelativeLayout) findViewById(R.id.clickable_zone);
                        Intent intent = new Intent();
                        intent.putExtra("IGNORE_LOAD_BARCODE_ACTION", true);
                        setResult(RESULT_CANCELED, intent);
                    }
                    break;
            }
            // relativeLayout is still null when the chosen layout has no clickable_zone. In that
            // case only the timer closes the screen.
            if (relativeLayout != null) {
                relativeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
            }
            // Uses delayMillis as set above: 4000 ms for the turnstile approach screens and 60000
            // ms for every other screen.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, delayMillis);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }
}
