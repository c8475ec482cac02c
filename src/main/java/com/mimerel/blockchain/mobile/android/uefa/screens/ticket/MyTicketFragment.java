/*
 * Shows the signed-in user's tickets in a swipeable pager and handles three other flows:
 * transferring a single ticket to a contact, opening the unlock screen when a beacon is detected,
 * and a hidden manual-activation dialog. Tickets come from refreshTickets, which runs a
 * TransactionQueryTask. Its callback onResponse stores the Base64 reply in the user session cache
 * and passes the decoded JSON to loadTickets, which prunes the list against pending transfer
 * history and then calls showTickets to rebuild the pager. Transfer, unlock and activation results
 * reload from that session cache rather than the network, so they expect the cache to be present.
 * Receivers and the five-minute refresh executor are set up in onStart and released in onStop, and
 * screen sections are switched with positional visibility arguments to setSectionVisibility and
 * setFooterVisibility.
 */
package com.mimerel.blockchain.mobile.android.uefa.screens.ticket;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mimerel.blockchain.mobile.android.uefa.UefaBlockchainApplication;
import com.mimerel.blockchain.mobile.android.uefa.dao.DecryptedTicketBarcode;
import com.mimerel.blockchain.mobile.android.uefa.dao.DecryptedTicketBarcodeDao;
import com.mimerel.blockchain.mobile.android.uefa.dao.TicketTransferHistory;
import com.mimerel.blockchain.mobile.android.uefa.dao.TicketTransferHistoryCount;
import com.mimerel.blockchain.mobile.android.uefa.dao.TicketTransferHistoryCountDao;
import com.mimerel.blockchain.mobile.android.uefa.dao.TicketTransferHistoryDao;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppUtils;
import com.mimerel.blockchain.mobile.android.uefa.helpers.ConfirmDialog;
import com.mimerel.blockchain.mobile.android.uefa.helpers.InfoDialog;
import com.mimerel.blockchain.mobile.android.uefa.helpers.ResourceUtils;
import com.mimerel.blockchain.mobile.android.uefa.helpers.location.LocationTracker;
import com.mimerel.blockchain.mobile.android.uefa.helpers.pagers.BaseFragmentPagerAdapter;
import com.mimerel.blockchain.mobile.android.uefa.helpers.pagers.SlidingTabLayout;
import com.mimerel.blockchain.mobile.android.uefa.helpers.pagers.TicketDetailSlidingTabLayout;
import com.mimerel.blockchain.mobile.android.uefa.helpers.support.AvatarLoader;
import com.mimerel.blockchain.mobile.android.uefa.helpers.support.BeaconParser;
import com.mimerel.blockchain.mobile.android.uefa.helpers.support.PhoneNumbers;
import com.mimerel.blockchain.mobile.android.uefa.json.TicketListResponse;
import com.mimerel.blockchain.mobile.android.uefa.json.TicketResponse;
import com.mimerel.blockchain.mobile.android.uefa.lyon.R;
import com.mimerel.blockchain.mobile.android.uefa.net.HttpClient;
import com.mimerel.blockchain.mobile.android.uefa.screens.LoginActivity;
import com.mimerel.blockchain.mobile.android.uefa.service.BeaconService;
import com.mimerel.blockchain.mobile.android.uefa.service.ReminderService;
import com.mimerel.blockchain.mobile.android.uefa.task.CancelTransactionTask;
import com.mimerel.blockchain.mobile.android.uefa.task.LogReportTask;
import com.mimerel.blockchain.mobile.android.uefa.task.TicketActivationTask;
import com.mimerel.blockchain.mobile.android.uefa.task.TicketTransferTask;
import com.mimerel.blockchain.mobile.android.uefa.task.TransactionQueryTask;
import com.mimerel.blockchain.txapi.phone.TxApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

/**
 * Acts as the callback for the ticket-list query (onResponse) and for the transfer task
 * (onResult), and as the action listener that each TicketDetailFragment in the pager reports
 * transfer requests to; rootView, application, userSession and host are used here but come from
 * the superclass.
 */
public class MyTicketFragment extends ContactsPermissionFragment
                              implements TransactionQueryTask.QueryCallback, TicketTransferTask.TransferCallback,
                              TicketDetailFragment.ActionListener {
    /**
     * Filled from application-level statics in onActivityCreated. userId receives the pin static
     * and is the value passed to TxApi.listTickets, while ownPhoneNumber identifies the caller to
     * every query and transfer task.
     */
    private String userId;
    private String deviceId;
    private String sessionKey;
    private String ownPhoneNumber;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout contactContainer;
    private LinearLayout selectedContactContainer;
    private BroadcastReceiver communicationReceiver;
    private BroadcastReceiver connectivityReceiver;
    private BroadcastReceiver bluetoothStateReceiver;
    private BroadcastReceiver beaconReceiver;
    private BroadcastReceiver refreshReceiver;
    /**
     * Created by the confirm-transfer click and dismissed in onResult. It is not cancelable, so it
     * blocks the screen until the transfer callback arrives.
     */
    private ProgressDialog transferProgressDialog;
    /**
     * Shown while Bluetooth is being switched on. It is dismissed either by the STATE_ON broadcast
     * or, as a fallback, in onResume after the user returns to the screen.
     */
    private ProgressDialog bluetoothProgressDialog;
    /**
     * Describes the single pending recipient: a count of 1 with a phone number means one contact
     * is chosen, and a count of 0 with a null number means nothing is chosen. Both footer buttons
     * return early while the count is 0.
     */
    private int selectedTicketCount = 0;
    private String selectedPhoneNumber = null;
    private String selectedContactName = null;
    private String selectedContactId = null;
    /**
     * Captured by onTransferRequested and read only by the confirm button when it builds the
     * TicketTransferTask, so the ticket being sent is the one whose detail page last asked for a
     * transfer.
     */
    private String transferTicketId;
    private String eventDate;
    private String transferTicketCategory;
    private String transferTicketInfo;
    /**
     * Kept so that onDestroyView and onDestroy can cancel an in-flight query and clear the
     * application-wide refreshing flag. If the flag were left set, refreshTickets would refuse
     * every later request.
     */
    private TransactionQueryTask ticketListTask;
    private BroadcastReceiver rssiReceiver;
    /**
     * Used as a debounce timer by the refresh receiver: each refreshTabAction clears whatever is
     * queued and reschedules one refresh.
     */
    private Handler ticketRefreshHandler = new Handler();
    private Handler detailHandler = new Handler();
    private Handler rssiHandler = new Handler();
    private AppUtils.ValidationWatcher contactSearchWatcher;
    /**
     * True when the parsed response is null, has no ticket list, or has an empty one. It is
     * computed before any pending or validated tickets are filtered out.
     */
    private boolean noTickets = false;
    /**
     * Makes startBeaconService start the service at most once for this fragment instance, even
     * though checkBluetooth runs after every ticket response.
     */
    private boolean beaconServiceStarted = false;
    /**
     * Toggled by the hidden tap dialog to decide whether the next warning-icon click activates the
     * ticket or reverts to the detail view. It is also seeded from whether the ticket detail view
     * is hidden when the third tap lands.
     */
    private boolean manualUnlockAllowed = false;
    /**
     * Set when a beacon broadcast opens the unlock screen and cleared in onActivityResult. It
     * stops repeated beacon broadcasts from stacking several unlock activities.
     */
    private boolean unlockScreenOpen = false;
    /**
     * Set on return from the unlock screen so that the next refreshTickets call is swallowed once.
     * The screen has just been reloaded from the cache, and that first refresh is dropped instead
     * of querying again.
     */
    private boolean skipNextRefresh = false;
    /**
     * Request codes for the two activity launches. onActivityResult reacts only to
     * unlockRequestCode, so a result from the manual-activation launch has no effect here.
     */
    public static int unlockRequestCode = 1;
    public static int manualActivateRequestCode = 2;
    /**
     * Counts taps passed in through onSecretTap. secretTapHandler zeroes it two seconds after the
     * most recent tap.
     */
    private int secretTapCount = 0;
    private Handler secretTapHandler = new Handler();
    private LocationTracker locationHelper;
    /**
     * True only when the search text matched no stored contact but was itself a valid phone
     * number. showContacts then auto-selects the single row built from that number.
     */
    private boolean contactFoundByPhone = false;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Each of these is non-null only while its dialog is showing; the dialog's dismiss listener
     * clears it. Repeated checks after each refresh therefore do not open a second copy.
     */
    private ConfirmDialog bluetoothDialog = null;
    private ConfirmDialog gpsDialog = null;
    private Button transferButton = null;
    /**
     * Views that the countdown timer rewrites every second. showTickets replaces the list, so only
     * views added after the latest rebuild are updated.
     */
    protected List<TextView> countdownTextViews = new ArrayList<>();
    private CountDownTimer countDownTimer;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Page to restore after a rebuild, and the ticket count of the previous rebuild. showTickets
     * restores the page only when the new count equals the old one.
     */
    private int selectedPagerIndex = 0;
    private int lastTicketCount = 0;
    /**
     * Recreated in every onStart and shut down in onStop, so exactly one periodic broadcaster
     * exists while the fragment is started.
     */
    private ScheduledExecutorService refreshExecutor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Only the two contact containers are cached here; every other view is looked up in
        // rootView each time it is needed.
        rootView = inflater.inflate(R.layout.fragment_my_ticket, container, false);
        contactContainer = (LinearLayout) rootView.findViewById(R.id.contact_container);
        selectedContactContainer = (LinearLayout) rootView.findViewById(R.id.selected_contact_container);

        // Keeps the display on while this screen is in the window, so a shown barcode stays
        // visible without the screen timing out.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        startReminderService();
        pageChangeListener = createPageChangeListener();
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.my_ticket_main_view);
        // On pull-to-refresh, the network is checked without a dialog (empty title and message,
        // false flag). With no connection the spinner is stopped at once; otherwise a ticket query
        // is started.
        AppUtils.setupSwipeRefresh(getActivity(), swipeRefreshLayout, new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!AppUtils.checkNetwork(getActivity(), "", "", false)) {
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    refreshTickets();
                }
            }
        });

        // Pull-to-refresh starts disabled. showTickets enables it only when the list is empty, and
        // showLoadError enables it when loading failed, because only then is there no pager
        // covering the gesture.
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setEnabled(false);

        return rootView;
    }

    /////////////////////////////////////////////////////////////
    //                  LIFECYCLE CALLBACKS                    //
    /////////////////////////////////////////////////////////////

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Copies the session values from application statics once the activity exists. All later
        // queries and transfers use these copies, and the fields are not refreshed here if the
        // statics change afterwards.
        sessionKey = UefaBlockchainApplication.idToken;
        deviceId = UefaBlockchainApplication.userId;
        ownPhoneNumber = UefaBlockchainApplication.phoneNumber;
        userId = UefaBlockchainApplication.pin;
        UefaBlockchainApplication.logoBitmap = null;

        // Unlike the pull-to-refresh check, this one passes real title and message strings, so a
        // missing connection is reported to the user when the screen opens.
        AppUtils.checkNetwork(getActivity(), getString(R.string.internet_error_title),
                getString(R.string.internet_error), false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each receiver registered here is unregistered in onStop, so the two methods must stay in
        // step when a receiver is added or removed.
        registerBackReceiver();
        registerRefreshReceiver();
        registerConnectivityReceiver();
        registerBluetoothReceiver();
        registerBeaconReceiver();
        // Every 300,000 ms the executor broadcasts refreshTabAction, which feeds the same
        // debounced refresh path as the other tabs.
        startPeriodicRefresh(1000 * 60 * 5); // 5 minutes
        registerRssiReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the user left the app while Bluetooth was being enabled, the STATE_ON broadcast may
        // have been missed; dismissing the dialog here keeps the non-cancelable spinner from
        // trapping the screen.
        if (null != bluetoothProgressDialog && bluetoothProgressDialog.isShowing()) {
            bluetoothProgressDialog.dismiss();
            bluetoothProgressDialog = null;
        }
    }

    /**
     * Each UPDATE_RSSI_ACTION broadcast shows the bluetooth_checker view and restarts a
     * five-second timer that hides it. For example, broadcasts at 0 s and 3 s keep it visible
     * until 8 s. The isAdded check stops the delayed hide from running after the fragment has been
     * detached.
     */
    private void registerRssiReceiver() {
        rssiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final TextView bluetoothChecker = (TextView) getActivity().findViewById(R.id.bluetooth_checker);
                bluetoothChecker.setVisibility(View.VISIBLE);
                rssiHandler.removeCallbacksAndMessages(null);
                rssiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            bluetoothChecker.setVisibility(View.GONE);
                        }
                    }
                }, 5000);
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(rssiReceiver,
                new IntentFilter("UPDATE_RSSI_ACTION"));
    }
    /**
     * Started on every onCreateView. Starting an already running service only delivers a new start
     * command to it.
     */
    private void startReminderService() {
        getActivity().startService(new Intent(getActivity(), ReminderService.class));
    }

    /**
     * Called after every ticket response. It runs in this order: no adapter, then an information
     * dialog; adapter off, then enable it or ask the user; adapter on, then start the beacon
     * service, on Marshmallow and later only once location services are on.
     */
    private void checkBluetooth() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {// Check if Bluetooth is supported on the device
            AppLogger.logVerbose(getClass(), "Device not support Bluetooth");
            new InfoDialog(getContext()).show(getString(R.string.bluetooth_not_support_title),
                    getString(R.string.bluetooth_not_support_msg),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });

        } else if (!bluetoothAdapter.isEnabled()) {// Bluetooth is not enabled: turn it on or ask the user to
            // Automatic enabling happens only while the application flag is set. The flag is
            // cleared right afterwards, so the next time Bluetooth is found off the user is asked
            // instead.
            if (application.isAutoEnableBluetooth()) {
                bluetoothAdapter.enable();

                bluetoothProgressDialog = new ProgressDialog
                        (getActivity(), R.style.CustomDialog);

                bluetoothProgressDialog.setMessage(getString(R.string.enabling_bluetooth_msg));
                bluetoothProgressDialog.setCancelable(false);
                bluetoothProgressDialog.show();

                application.setAutoEnableBluetooth(false);
            } else {
                // Only one confirmation dialog may be open. bluetoothDialog stays set until its
                // dismiss listener runs, so checks triggered by later refreshes skip this block.
                if (bluetoothDialog == null) {
                    ConfirmDialog dialog = new ConfirmDialog(getActivity(), true);
                    dialog.show(getString(R.string.bluetooth_setting_title),
                            getString(R.string.bluetooth_setting_msg),
                            getString(android.R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Bluetooth is checked again because it may have been switched
                                    // on while the dialog was open. In that case neither enable
                                    // nor the spinner is needed.
                                    if (!bluetoothAdapter.isEnabled()) {
                                        bluetoothAdapter.enable();

                                        bluetoothProgressDialog = new ProgressDialog
                                                (getActivity(), R.style.CustomDialog);

                                        bluetoothProgressDialog.setMessage
                                                (getString(R.string.enabling_bluetooth_msg));
                                        bluetoothProgressDialog.setCancelable(false);
                                        bluetoothProgressDialog.show();
                                    }
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            },
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    bluetoothDialog = null;
                                }
                            });
                    bluetoothDialog = dialog;
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// Android version >= Marshmallow: check GPS
            // On Marshmallow and later, beacon scanning waits for location services.
            // checkLocationEnabled shows a settings prompt and returns false when they are off, so
            // the service starts on a later check.
            if (checkLocationEnabled()) {
                startBeaconService();
            }
        } else {
            startBeaconService();
        }
    }

    /**
     * Repeats the Bluetooth and location checks itself, so it does nothing when called while
     * detached, with location off, with Bluetooth off, or after a first successful start.
     */
    private void startBeaconService() {
        if (isAdded() &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkLocationEnabled()) &&
                bluetoothAdapter.isEnabled() && !beaconServiceStarted) {
            beaconServiceStarted = true;
            getActivity().startService(new Intent(getActivity(), BeaconService.class));
            AppLogger.logVerbose(getClass(), "Service start: " + new Date().getTime());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregister hook broadcast receiver
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(communicationReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(beaconReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(rssiReceiver);
        // The Bluetooth receiver was registered on the activity rather than through
        // LocalBroadcastManager, so it has to be removed from the activity too.
        getActivity().unregisterReceiver(bluetoothStateReceiver);

        if (connectivityReceiver != null) {
            getActivity().unregisterReceiver(connectivityReceiver);
        }

        // Drops a pending debounced refresh and any queued detail work, so nothing posted earlier
        // runs while the fragment is stopped.
        ticketRefreshHandler.removeCallbacksAndMessages(null);
        detailHandler.removeCallbacksAndMessages(null);
        // Stops the periodic broadcaster. onStart creates a new executor, because a shut-down
        // executor cannot be reused.
        refreshExecutor.shutdownNow();
    }

    /////////////////////////////////////////////////////////////
    //                     SHOW TICKETS                        //
    /////////////////////////////////////////////////////////////

    @SuppressLint("SetTextI18n")
    private void showTickets(TicketListResponse ticketListResponse) {
        // Clear old countdown views
        countdownTextViews = new ArrayList<>();

        // The header label is reset on each rebuild.
        TextView eventInfoTextView = (TextView) rootView.findViewById(R.id.ticket_date);
        eventInfoTextView.setText(getString(R.string.place_and_event_time));

        // Sort tickets in ascending order
        List<TicketResponse> tickets = ticketListResponse.getTickets();
        // Orders tickets by the numeric value of their trimmed ids, so "12" comes before "100",
        // which a plain string comparison would reverse.
        Collections.sort(tickets, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareTicketIds((TicketResponse)o1, (TicketResponse)o2);
            }

            public int compareTicketIds(TicketResponse o1, TicketResponse o2) {
                return (int) (Long.parseLong(o1.getTicketId().trim()) -
                        Long.parseLong(o2.getTicketId().trim()));
            }
        });

        // Report the ticket count
        int count = tickets.size();
        // Reports the full ticket count, after pending and validated tickets were filtered out in
        // loadTickets, to the host's tab badge.
        host.setTabBadge(count, 0);

        // Create ticketDetailFragment that contains ticket details and buttons
        // Using ticket detail pager and tabs to display
        TicketDetailSlidingTabLayout tabs =
                (TicketDetailSlidingTabLayout) rootView.findViewById(R.id.my_ticket_detail_tabs);

        ViewPager pager = (ViewPager) rootView.findViewById(R.id.my_ticket_detail_pager);

        // With no tickets the pager is emptied and the tabs hidden, and pull-to-refresh becomes
        // the only way to fetch again.
        if (tickets.isEmpty()) {
            swipeRefreshLayout.setEnabled(true);

            pager.removeAllViews();
            tabs.setVisibility(View.GONE);
        } else {
            swipeRefreshLayout.setEnabled(false);

            tabs.setVisibility(View.VISIBLE);

            // The page listener is removed before the adapter is replaced and added again
            // afterwards, so it is registered only once per rebuild.
            pager.removeAllViews();
            pager.removeOnPageChangeListener(pageChangeListener);

            // Removes every child fragment from the previous list immediately, so no detail
            // fragment for a ticket that is gone stays attached when the new adapter fills the
            // pager.
            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                getChildFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
            }

            TicketPagerAdapter adapter =
                    new TicketPagerAdapter(getChildFragmentManager(), tickets, getContext());

            pager.addOnPageChangeListener(pageChangeListener);

            // Keeps every ticket page alive, so switching pages does not recreate detail fragments
            // or lose their state.
            pager.setOffscreenPageLimit(tickets.size());
            pager.setAdapter(adapter);

            // Indicators
            tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer()
            {
                @Override
                public int getIndicatorColor(int position)
                {
                    return ResourceUtils.getColor(getContext(), R.color.colorButton);
                }

                @Override
                public int getDividerColor(int position)
                {
                    return Color.TRANSPARENT;
                }
            });

            tabs.setCustomTabView(R.layout.tab_custom, 0);
            tabs.setViewPager(pager);

            // Keeps the user on the same page when a refresh returns the same number of tickets.
            // For example, with three tickets and page 2 open, a refresh that returns three stays
            // on page 2, while one that returns two resets the stored index to 0.
            if (tickets.size() == lastTicketCount) {
                pager.setCurrentItem(selectedPagerIndex);
            } else {
                selectedPagerIndex = 0;
            }

            lastTicketCount = tickets.size();

            // Restarts the single timer that writes the current time into countdownTextViews.
            startCountdown();

            DecryptedTicketBarcodeDao decryptedTicketBarcodeDao = ((UefaBlockchainApplication)
                    getActivity().getApplicationContext()).getDecryptedTicketBarcodeDao();

            // Raises screen brightness whenever at least one decrypted barcode is stored for the
            // current user, so a scanned barcode is readable.
            if (decryptedTicketBarcodeDao.queryBuilder().
                    where(DecryptedTicketBarcodeDao.Properties.UserId.eq(userSession.getUserId())).count() != 0L) {
                AppUtils.setScreenBrightness(getActivity(), 100.0F);
            }
        }
    }

    /**
     * Built once in onCreateView and reused across rebuilds; showTickets removes and re-adds this
     * same instance, so the listener is not duplicated.
     */
    private ViewPager.OnPageChangeListener createPageChangeListener() {
        final Activity activity = getActivity();

        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Do nothing
            }

            @Override
            public void onPageSelected(int position) {
                // Stores the page for later restoration and tells the detail pages to scroll to
                // the top, so a newly shown ticket starts at its header.
                selectedPagerIndex = position;
                LocalBroadcastManager.getInstance(activity).
                        sendBroadcast(new Intent("SCROLL_DETAIL_TICKET_TO_TOP"));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Do nothing
            }
        };
    }

    ///////////////////////////////////////////////////////////

    @Override
    public void onTransferRequested(final String ticketId, final String category,
                                    final String ticketInfo, Button clickedButton) {
        // Called by a ticket's detail page. It switches to the transfer section and clears any
        // previous selection.
        RelativeLayout footerView = (RelativeLayout) rootView.findViewById(R.id.footer);
        this.transferButton = clickedButton;

        // Without contact access the request stops here, and nothing about the ticket is stored.
        // onContactsGranted does nothing, so the user has to press transfer again after granting.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestContactsPermission();
            return;
        }

        this.transferTicketId = ticketId;
        this.eventDate = "16.05.2018";
        this.transferTicketCategory = category;
        this.transferTicketInfo = ticketInfo;

        // Shows only the transfer section. Clearing the search field goes through the attached
        // search watcher, which reloads the contact list for an empty search.
        setSectionVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE);
        ((TextInputEditText) rootView.findViewById(R.id.contact_search_edit_text)).setText("");

        // The selection is reset after the search field is cleared, so any selection made while
        // the list reloaded is discarded.
        selectedContactId = null;
        selectedPhoneNumber = null;
        selectedContactName = null;
        selectedTicketCount = 0;
        footerView.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the recipient list. Contacts from transfer history come first, then a heading, then
     * up to five phone-book rows that are not already in the history list. It also installs the
     * footer transfer, confirm and cancel handlers.
     */
    private void showContacts(final Cursor contactsCursor, final List<TicketTransferHistoryCount> transferRecord) {
        contactContainer.removeAllViews();
        TextView tvticketdate = (TextView) rootView.findViewById(R.id.ticket_date_text_view);
        TextView tvclientname = (TextView) rootView.findViewById(R.id.client_name_text_view);
        final RelativeLayout footer = (RelativeLayout) rootView.findViewById(R.id.footer);
        final TextView tvfootertext = (TextView) rootView.findViewById(R.id.footer_text);
        final Button btfootertransfer = (Button) rootView.findViewById(R.id.footer_transfer_button);
        TextView cancel = (TextView) (rootView.findViewById(R.id.cancel_transfer_text));
        Button bt_confirm_trans = (Button) (rootView.findViewById(R.id.footer_confirm_button));

        tvticketdate.setText("16.05.2018");
        tvclientname.setText(getString(R.string.client_copy_right_name));

        // One row per history contact. Each row starts at 0 tickets; the plus button moves it to 1
        // and the minus button resets it.
        for (int i = 0; i < transferRecord.size(); i++) {
            View contact = View.inflate(getContext(), R.layout.contact_item, null);
            View separator = View.inflate(getContext(), R.layout.separator, null);

            contactContainer.addView(contact);
            contactContainer.addView(separator);

            ImageView avatar = (ImageView) contact.findViewWithTag("avatar");
            TextView contactName = (TextView) contact.findViewWithTag("contact_name");
            final TextView amountTextView = (TextView) contact.findViewWithTag("number_ticket");
            ImageButton decreaseAmountButton = (ImageButton) contact.findViewWithTag("decrease_amount");
            ImageButton increaseAmountButton = (ImageButton) contact.findViewWithTag("increase_amount");

            avatar.setImageBitmap(AvatarLoader.createAvatar(getContactPhoto(transferRecord.get(i).getContactId(),
                    R.drawable.ic_user)));

            contactName.setText(transferRecord.get(i).getContactName() + " " + transferRecord.get(i).getPhoneNumber());

            // Set default amount for all history contacts
            amountTextView.setText(String.valueOf(0));

            // The loop index is copied into a final local so the click listeners can read their
            // own history record.
            final int index = i;
            decreaseAmountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Minus only clears a row when it is the selected one. Pressing it on any
                    // other row does nothing, so the current selection survives.
                    if (selectedPhoneNumber != null &&
                            selectedPhoneNumber.equals(transferRecord.get(index).getPhoneNumber())) {
                        selectedPhoneNumber = null;
                        selectedContactName = null;
                        selectedTicketCount = 0;
                        selectedContactId = null;

                        amountTextView.setText(String.valueOf(0));

                        // Hide confirmation footer
                        footer.setVisibility(View.GONE);
                        btfootertransfer.setVisibility(View.GONE);
                        tvfootertext.setText(getString(R.string.out_going_ticket, selectedTicketCount));
                    }
                }
            });

            increaseAmountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Plus is ignored for the user's own number and while any other contact is
                    // selected. A transfer therefore always targets one other person with exactly
                    // one ticket.
                    if (transferRecord.get(index).getPhoneNumber().equals(UefaBlockchainApplication.phoneNumber) || selectedPhoneNumber != null) {
                        return;
                    }

                    selectedPhoneNumber = transferRecord.get(index).getPhoneNumber();
                    selectedContactName = transferRecord.get(index).getContactName();
                    selectedTicketCount = 1;
                    selectedContactId = transferRecord.get(index).getContactId();
                    amountTextView.setText(String.valueOf(1));

                    // Show confirmation footer
                    footer.setVisibility(View.VISIBLE);
                    btfootertransfer.setVisibility(View.VISIBLE);
                    tvfootertext.setText(getString(R.string.out_going_ticket, selectedTicketCount));
                }
            });

            // When the search built a single row from a typed number, this presses plus on every
            // history row, as on the phone-book rows below.
            if (contactFoundByPhone && contactsCursor.getCount() == 1) {
                increaseAmountButton.performClick();
            }
        }
        // Heading that separates history contacts from phone-book contacts. It is built in code
        // with the asset font at 13sp and 4dp padding.
        View listSeparator = View.inflate(getContext(), R.layout.separator, null);
        TextView txtview_contactlist = new TextView(this.getActivity());
        txtview_contactlist.setText(R.string.contact_list_title);
        txtview_contactlist.setTextColor(ResourceUtils.getColor(getActivity(), R.color.colorText));
        txtview_contactlist.setPadding(AppUtils.dpToPx(this.getActivity(), 4), AppUtils.dpToPx(this.getActivity(), 4), AppUtils.dpToPx(this.getActivity(), 4), AppUtils.dpToPx(this.getActivity(), 4));
        txtview_contactlist.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "font/europa_nuova_regular.otf");
        txtview_contactlist.setTypeface(typeface);
        contactContainer.addView(txtview_contactlist);
        contactContainer.addView(listSeparator);

        // Load from contact books
        int contactNameIndex = 0;
        int contactPhoneIndex = 0;
        int contactIdIndex = 0;

        // Column indices are resolved by name, because the cursor comes either from the contacts
        // provider or from the one-row fallback cursor, which share the same columns.
        if (null != contactsCursor) {
            contactNameIndex = contactsCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            contactPhoneIndex = contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            contactIdIndex = contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
        }

        if (null != contactsCursor && contactsCursor.moveToFirst()) {
            while (true) {
                final String contactName = contactsCursor.getString(contactNameIndex);
                // Spaces are stripped and the number is converted to E.164, so history entries and
                // phone-book entries compare in one format.
                final String contactPhone = PhoneNumbers.formatE164(getContext(), contactsCursor.getString(contactPhoneIndex).replaceAll("\\s+",""));
                final String contactId = contactsCursor.getString(contactIdIndex);

                // Check duplicate: not allow same phone number appear 2 times
                boolean duplicate = false;

                // A phone-book contact whose E.164 number already appears in the history list is
                // skipped, so one number is never listed twice.
                for (int index = 0; index < transferRecord.size(); index++) {
                    if (transferRecord.get(index).getPhoneNumber().equals(contactPhone)) {
                        duplicate = true;
                        break;
                    }
                }

                // Show only contacts not already listed with a valid number
                if(duplicate == false && PhoneNumbers.isValidNumber(getContext(), contactsCursor.getString(contactPhoneIndex).replaceAll("\\s+",""))){
                    // Rows are added only for contacts that passed the duplicate check and whose
                    // raw, space-stripped number is valid.
                    View contact = View.inflate(getContext(), R.layout.contact_item, null);
                    View contactSeparator = View.inflate(getContext(), R.layout.separator, null);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    contactContainer.addView(contact, params);
                    contactContainer.addView(contactSeparator, params);

                    ImageView avatar = (ImageView) contact.findViewWithTag("avatar");
                    TextView contactNameView = (TextView) contact.findViewWithTag("contact_name");
                    final TextView amountTextView = (TextView) contact.findViewWithTag("number_ticket");
                    ImageButton decreaseAmountButton = (ImageButton) contact.findViewWithTag("decrease_amount");
                    ImageButton increaseAmountButton = (ImageButton) contact.findViewWithTag("increase_amount");

                    avatar.setImageBitmap(AvatarLoader.createAvatar(getContactPhoto(contactId,
                            R.drawable.ic_user)));

                    contactNameView.setText(contactName + " " + contactPhone);
                    amountTextView.setText(String.valueOf(0));

                    decreaseAmountButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (selectedPhoneNumber != null &&
                                    selectedPhoneNumber.equals(contactPhone)) {
                                selectedPhoneNumber = null;
                                selectedContactName = null;
                                selectedContactId = null;
                                selectedTicketCount = 0;

								amountTextView.setText(String.valueOf(0));

                                // Hide confirmation footer
                                footer.setVisibility(View.GONE);
                                btfootertransfer.setVisibility(View.GONE);
                                tvfootertext.setText(getString(R.string.out_going_ticket, selectedTicketCount));
                            }
                        }
                    });

                    increaseAmountButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v){
                            if (contactPhone.equals(UefaBlockchainApplication.phoneNumber) || selectedPhoneNumber != null) {
                                return;
                            }

                            selectedPhoneNumber = contactPhone;
                            selectedContactName = contactName;
                            selectedContactId = contactId;
                            selectedTicketCount = 1;

                            amountTextView.setText(String.valueOf(1));

                            // Show confirmation footer
                            footer.setVisibility(View.VISIBLE);
                            btfootertransfer.setVisibility(View.VISIBLE);
                            tvfootertext.setText(getString(R.string.out_going_ticket, selectedTicketCount));
                        }
                    });

                    // When the list was built from a typed number, the single matching row is
                    // selected automatically, so the user can go straight to the transfer footer.
                    if (contactFoundByPhone && contactsCursor.getCount() == 1) {
                        increaseAmountButton.performClick();
                    }
                }

                // The cursor is closed after its last row has been read.
                if (!contactsCursor.moveToNext()) {
                    contactsCursor.close();
                    break;
                }
            }
        }

        // Set transfer tickets
        btfootertransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a selected recipient the transfer button does nothing, even if it is
                // visible.
                if (selectedTicketCount == 0) {
                    return;
                }

                AppUtils.hideKeyboard(getActivity());

                // Switches to the confirmation section and shows a summary card built from the
                // selected contact: avatar, name, one ticket and the event date.
                setSectionVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                selectedContactContainer.removeAllViews();

                View contactConfirmation = View.inflate(getContext(), R.layout.contact_item_confirmation, null);

                selectedContactContainer.addView(contactConfirmation, params);

                ImageView selectedContactAvatar = (ImageView) contactConfirmation.findViewWithTag("selected_contact_avatar");
                TextView ticketDate = (TextView) contactConfirmation.findViewWithTag("selected_ticket_date");
                TextView ticketNumber = (TextView) contactConfirmation.findViewWithTag("selected_ticket_number");
                TextView contactName = (TextView) contactConfirmation.findViewWithTag("selected_contact_name");

                // Set selected contact avatar
                selectedContactAvatar.setImageBitmap(AvatarLoader.createAvatar(getContactPhoto(selectedContactId, R.drawable.ic_user)));

                contactName.setText(selectedContactName);
                ticketNumber.setText("1x\t\t");
                ticketDate.setText("16.05.2018");
                // Only cancel and confirm stay visible in the footer while the summary is shown.
                setFooterVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.VISIBLE, View.GONE);
            }
        });

        bt_confirm_trans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same guard as the transfer button, so confirm cannot start a transfer
                // without a recipient.
                if (selectedTicketCount == 0) {
                    return;
                }

                // When the network is unavailable the user sees the error dialog and nothing
                // changes, so confirm can be pressed again.
                if (AppUtils.checkNetwork(getActivity(), getString(R.string.internet_error_title),
                        getString(R.string.internet_error), true)) {
                    int currentTicketIndex = 0;

                    // The transfer index is a session counter: with no stored value the first
                    // transfer uses 0, and a stored "4" gives 5. It is saved before the task runs,
                    // so an index is used up even if the transfer fails.
                    if (userSession.getTransferIndex() != null) {
                        currentTicketIndex = Integer.parseInt(userSession.getTransferIndex()) + 1;
                    }

                    userSession.setTransferIndex(String.valueOf(currentTicketIndex));
                    // Passes the trimmed ticket id, the stored category and info, and the selected
                    // recipient. The result comes back through onResult.
                    TicketTransferTask ticketTransferTask = new TicketTransferTask(getActivity(), ownPhoneNumber,
                            selectedPhoneNumber, transferTicketId.trim(), eventDate, transferTicketCategory, transferTicketInfo,
                            selectedContactName, currentTicketIndex, false, selectedContactId, null, null, MyTicketFragment.this);
                    ticketTransferTask.execute();

                    transferProgressDialog = new ProgressDialog
                            (getContext(), R.style.CustomDialog);
                    transferProgressDialog.setMessage(getString(R.string.ticket_transferring));
                    transferProgressDialog.setCancelable(false);
                    transferProgressDialog.show();

                    // Confirm is disabled until onResult enables it again, so a second tap cannot
                    // start a duplicate transfer.
                    Button confirmButton = (Button) (rootView.findViewById(R.id.footer_confirm_button));
                    AppUtils.disableButton(getContext(), confirmButton);
                    footer.setVisibility(View.GONE);
                    setFooterVisibility(View.GONE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
                }
            }
        });

        // Cancel returns from the confirmation card to the contact list while keeping the current
        // selection.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSectionVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE);
                setFooterVisibility(View.GONE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
            }
        });
    }

    /**
     * Attaches the search watcher that drives showContacts. Any previous watcher is removed first,
     * so the repeated calls made by each loadTickets do not run several queries for one keystroke.
     */
    private void watchContactSearch() {
        final TextInputEditText contactSearchText = (TextInputEditText) rootView.findViewById(R.id.contact_search_edit_text);

        if (null != contactSearchWatcher) {
            contactSearchText.removeTextChangedListener(contactSearchWatcher);
        }

        contactSearchWatcher = new AppUtils.ValidationWatcher() {
            @Override
            public void doValidation() {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reset on every keystroke, so only a search that falls back to a typed number
                // turns on auto-selection.
                contactFoundByPhone = false;

                final RelativeLayout footer = (RelativeLayout) rootView.findViewById(R.id.footer);

                // Load contact list
                Uri CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                String[] PROJECTION = new String[] {
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.DATA1,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                };

                // The name and the space-stripped number are matched as substrings. For example,
                // typing "0612" matches a stored "06 12 34 56 78".
                String SELECTION = "DISPLAY_NAME LIKE ? OR REPLACE(DATA1, ' ','') LIKE ?";
                String[] PROJECTION_fallback = new String[] {
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.DATA1,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                };
                MatrixCursor fallback = new MatrixCursor(PROJECTION_fallback);
                String[] SELECTION_ARGS = new String[] {
                        "%" + contactSearchText.getText().toString() + "%",
                        "%" + contactSearchText.getText().toString() + "%"
                };
                Cursor loadContacts = null;

                try {
                    // Appending LIMIT to the sort order caps the provider query at five rows.
                    loadContacts = getActivity().getContentResolver().
                            query(CONTENT_URI, PROJECTION, SELECTION, SELECTION_ARGS,
                                    ContactsContract.Contacts.DISPLAY_NAME + " LIMIT 5");

                    if (null != loadContacts) {
                        // Zero matching contacts and valid number text: a one-row cursor is built
                        // from the typed number, so the user can send to a number that is not in
                        // the phone book.
                        if (!loadContacts.moveToFirst()) {
                            if (PhoneNumbers.isValidNumber(getContext(), contactSearchText.getText().toString()) == true) {
                                loadContacts = addFallbackRow(fallback);
                                contactFoundByPhone = true;
                            }

                        }
                    }
                } catch (Exception e) {
                    // If the provider query throws, for example when contacts are not readable, a
                    // short toast is shown and the same typed-number fallback is tried.
                    AppLogger.logWarning(this.getClass(), e, "Can not fetch contacts");
                    Toast.makeText(getContext(), R.string.contact_not_available, Toast.LENGTH_SHORT).show();

                    if (PhoneNumbers.isValidNumber(getContext(), contactSearchText.getText().toString()) == true) {
                        loadContacts = addFallbackRow(fallback);
                        contactFoundByPhone = true;
                    }
                }

                fallback.close();

                // Load from transfer ticket history
                TicketTransferHistoryCountDao ticketTransferHistoryCountDao = new TicketTransferHistoryCountDao();

                // History search matches the text against phone number or contact name, limited to
                // completed (non-pending) transfers of the current user.
                String HISTORY_SELECTION = "(" + TicketTransferHistoryDao.Properties.PhoneNumber.columnName + " LIKE ? OR " +
                        TicketTransferHistoryDao.Properties.ContactName.columnName + " LIKE ?)" + " AND " +
                        TicketTransferHistoryDao.Properties.IsPending.columnName + " = 0" + " AND " +
                        TicketTransferHistoryDao.Properties.UserId.columnName + " = ?";
                String[] HISTORY_SELECTION_ARGS = new String[] {
                        "%" + contactSearchText.getText().toString() + "%",
                        "%" + contactSearchText.getText().toString() + "%",
                        UefaBlockchainApplication.pin
                };

                String orderByString = TicketTransferHistoryDao.Properties.DateCreated.columnName + " DESC";
                // Groups matching history by contact, newest transfer first, at most five
                // contacts. These become the top section of showContacts.
                final List<TicketTransferHistoryCount> historyRecord = ticketTransferHistoryCountDao.
                        groupByContact(UefaBlockchainApplication.createDaoSession(getActivity()),
                                HISTORY_SELECTION, HISTORY_SELECTION_ARGS, orderByString, "5");
                // Any selection from the previous list is dropped, because the rows it referred to
                // are about to be rebuilt.
                footer.setVisibility(View.GONE);
                selectedPhoneNumber = null;
                selectedContactName = null;
                selectedTicketCount = 0;
                showContacts(loadContacts, historyRecord);
            }

            // Builds the fallback row from the typed text converted to E.164, using it as both
            // display name and number, with "-1" as the contact id.
            Cursor addFallbackRow(MatrixCursor cursor) {
                cursor.addRow(new Object[] {PhoneNumbers.formatE164(getContext(), contactSearchText.getText().toString()), PhoneNumbers.formatE164(getContext(), contactSearchText.getText().toString()), "-1"});
                cursor.close();

                return cursor;
            }
        };

        contactSearchText.addTextChangedListener(contactSearchWatcher);
    }

    /**
     * The five arguments are, in order, header, main pager, ticket detail, transfer list and
     * confirmation card, each taking a View visibility constant.
     */
    private void setSectionVisibility(int header, int main, int detail, int transfer, int confirmation) {
        LinearLayout ticketHeader = (LinearLayout) rootView.findViewById(R.id.my_ticket_header);
        SwipeRefreshLayout mainView = (SwipeRefreshLayout) rootView.findViewById(R.id.my_ticket_main_view);
        ScrollView ticketDetailView = (ScrollView) rootView.findViewById(R.id.my_ticket_detail_scroll_view);
        ScrollView transferView = (ScrollView) rootView.findViewById(R.id.transfer_ticket_scroll_view);
        ScrollView confirmationView = (ScrollView) rootView.findViewById(R.id.confirmation_scroll_view);

        ticketHeader.setVisibility(header);
        mainView.setVisibility(main);
        ticketDetailView.setVisibility(detail);
        transferView.setVisibility(transfer);
        confirmationView.setVisibility(confirmation);
    }

    /**
     * The six arguments are, in order, new-transfer button, footer text, footer transfer button,
     * cancel, confirm and select-people button. Callers pass them positionally, so their order
     * must match.
     */
    private void setFooterVisibility(int newticketbt, int footertext, int footerbt, int cancelbt, int confirmbt, int selectbt) {
        Button ticketTransferview = (Button) (rootView.findViewById(R.id.new_ticket_transfer_button_2));
        TextView footerTextview = (TextView) (rootView.findViewById(R.id.footer_text));
        Button footerTransferview = (Button) (rootView.findViewById(R.id.footer_transfer_button));
        TextView cancelTransferView = (TextView) (rootView.findViewById(R.id.cancel_transfer_text));
        Button footerconfirmview = (Button) (rootView.findViewById(R.id.footer_confirm_button));
        Button selectPeopleButton = (Button) (rootView.findViewById(R.id.footer_select_people_button));

        ticketTransferview.setVisibility(newticketbt);
        footerTextview.setVisibility(footertext);
        footerTransferview.setVisibility(footerbt);
        cancelTransferView.setVisibility(cancelbt);
        footerconfirmview.setVisibility(confirmbt);
        selectPeopleButton.setVisibility(selectbt);
    }

    /**
     * Handles back navigation sent as a local broadcast. It checks the visible section in this
     * order: transfer, confirmation, detail. If none is visible, it asks whether to exit, and
     * confirming finishes the activity.
     */
    private void registerBackReceiver() {
        communicationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final ScrollView ticketDetailView = (ScrollView) rootView.findViewById(R.id.my_ticket_detail_scroll_view);
                final ScrollView transferView = (ScrollView) rootView.findViewById(R.id.transfer_ticket_scroll_view);
                RelativeLayout footer = (RelativeLayout) rootView.findViewById(R.id.footer);
                final ScrollView confirmationView = (ScrollView) rootView.findViewById(R.id.confirmation_scroll_view);

                // Leaving the transfer list goes back to the main pager and hides the footer.
                if (transferView.getVisibility() == View.VISIBLE) {
                    // Make transfer ticket view invisible and main view visible
                    setSectionVisibility(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
                    footer.setVisibility(View.GONE);
                    setFooterVisibility(View.GONE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
                } else if (confirmationView.getVisibility() == View.VISIBLE) {
                    setSectionVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE);
                    footer.setVisibility(View.VISIBLE);
                    setFooterVisibility(View.GONE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
                } else if (ticketDetailView.getVisibility() == View.VISIBLE) {
                    // Make ticket detail view invisible and main pager tabs visible
                    setSectionVisibility(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
                    // Leaving the detail view shows the select-people footer button instead of the
                    // transfer button.
                    footer.setVisibility(View.GONE);
                    setFooterVisibility(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.VISIBLE);
                } else {
                    final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), true);
                    confirmDialog.show(getString(R.string.warning_exit_title),
                            getString(R.string.warning_exit_msg), getString(android.R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().finish();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {

                                }
                            });
                }
            }
        };

        // Register hook broadcast receiver
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(communicationReceiver, new IntentFilter("communicationWithMyTicketFragmentAction"));
    }

    /////////////////////////////////////////////////////////
    //                   REFRESH TICKETS                   //
    /////////////////////////////////////////////////////////

    @Override
    public void onResponse(HttpClient.HttpResponse response) {
        // The refreshing flag is cleared before anything else, even when the fragment is detached,
        // so the next refreshTickets call can start a query.
        application.setTicketsRefreshing(false);
        if (isAdded()) {
            if (null != userSession.getUserId()) {
                swipeRefreshLayout.setRefreshing(false);

                if (response != null) {
                    // An expired token sends the user to the login screen and marks the session as
                    // logged out, without touching the cache.
                    if ("REFRESH_TOKEN_EXPIRED".equals(response.getContent())) {
                        Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(loginIntent);
                        getActivity().finish();
                        userSession.setLoggedOut(true);

                        return;
                    }

                    // The raw Base64 content is cached as it arrived, and the decoded UTF-8 text
                    // is parsed. Every later cache read decodes the same way.
                    userSession.setTicketListCache(response.getContent());
                    loadTickets(StringUtils.newStringUtf8(
                            Base64.decodeBase64(response.getContent().getBytes())));
                } else if (userSession.getTicketListCache() != null) {
                    // With no response, the last cached list is shown, so the screen keeps working
                    // offline.
                    loadTickets(StringUtils.newStringUtf8(
                            Base64.decodeBase64(userSession.getTicketListCache().getBytes())));
                    showLoadError(false);
                } else {
                    // With no response and no cache, zero tickets are shown and pull-to-refresh is
                    // enabled so the user can retry.
                    showLoadError(true);
                }

                // Bluetooth and beacon setup is checked again after each response, so turning
                // Bluetooth on later is picked up on the next refresh.
                checkBluetooth();
            }
        }
    }

    /**
     * Parses the ticket JSON, reconciles it with the pending transfers stored locally, keeps only
     * tickets that are neither pending nor validated or deleted, rebuilds the pager, and notifies
     * the pending and transferred tabs.
     */
    public void loadTickets(String response) {
        TextView ticketsAvailable = (TextView) rootView.findViewById(R.id.ticket_available_text_view);
        final RelativeLayout footer = (RelativeLayout) rootView.findViewById(R.id.footer);
        SwipeRefreshLayout mainView = (SwipeRefreshLayout) rootView.findViewById(R.id.my_ticket_main_view);
        LinearLayout progressingView = (LinearLayout) rootView.findViewById(R.id.ticket_progressing_view);

        // Hides the loading view on the first load; later loads leave it hidden.
        if (progressingView.getVisibility() == View.VISIBLE) {
            progressingView.setVisibility(View.GONE);
        }

        final TicketListResponse ticketListResponse = TicketListResponse.fromJson(response);
        noTickets = ((null == ticketListResponse) || (null == ticketListResponse.getTickets()) ||
                ticketListResponse.getTickets().isEmpty());


        // Unparseable JSON is handled like a failed load with no cache: zero tickets and
        // pull-to-refresh enabled.
        if (null == ticketListResponse) {
            showLoadError(true);

            return;
        }
        // Loads the pending-transfer rows stored locally for this user, to compare them with the
        // tickets the server still lists.
        TicketTransferHistoryDao ticketTransferHistoryDao = application.getTicketTransferHistoryDao();

        // Check if pending tickets are activated
        List<TicketTransferHistory> pendingTicket = ticketTransferHistoryDao.queryBuilder()
                .where(TicketTransferHistoryDao.Properties.IsPending.eq(true),
                        TicketTransferHistoryDao.Properties.UserId.eq(UefaBlockchainApplication.pin)).list();

        List<TicketResponse> loadedTickets = ticketListResponse.getTickets();

        if (null == loadedTickets) {
            showLoadError(true);
            return;
        }

        // Remove all invalid items
        while(loadedTickets.contains(null)) {
            // Null entries are removed one at a time until none remain, so later loops can call
            // methods on every ticket.
            loadedTickets.remove(null);
        }

        // A pending row whose ticket no longer appears in the list is deleted, because the
        // transfer has left this account.
        for (TicketTransferHistory p : pendingTicket) {
            boolean removed = true;

            for (TicketResponse ticket : loadedTickets) {
                if (p.getTicketId().equals(ticket.getTicketId().trim())) {
                    removed = false;
                    break;
                }
            }

            if (removed) {
                ticketTransferHistoryDao.delete(p);
            }
        }

        int size = loadedTickets.size();

        // One pass removes tickets in place. After each removal i and size are stepped back, so
        // the element that moves into slot i is checked next. For example, with [A active, B
        // validated, C active and pending], B is removed, then C is found in slot 1 and removed,
        // which leaves [A].
        for (int i = 0; i < size; i++) {
            if (!(loadedTickets.get(i).getTicketState().equals("validated")) &&
                    !(loadedTickets.get(i).getTicketState().equals("deleted"))) {

                // An active ticket that matches a pending transfer is hidden here, because it is
                // on its way to the recipient.
                for (int k = 0; k < pendingTicket.size(); k++) {
                    if (pendingTicket.get(k).getTicketId().equals(loadedTickets.get(i).getTicketId().trim())) {
                        ticketListResponse.getTickets().remove(loadedTickets.get(i));
                        size--;
                        i--;
                        break;
                    }
                }
            } else {
                // A validated or deleted ticket that still has a pending transfer has that
                // transaction cancelled, its history row deleted and the pending tab told to
                // refresh. The cancel result is ignored.
                for (int k = 0; k < pendingTicket.size(); k++) {
                    if (pendingTicket.get(k).getTicketId().equals(loadedTickets.get(i).getTicketId().trim())) {
                        new CancelTransactionTask(getActivity(), pendingTicket.get(k).getPhoneNumber(), new CancelTransactionTask.CancelCallback() {
                            @Override
                            public void onResult(String result) {
                                // Do nothing
                            }
                        }).executeOnExecutor(AppUtils.executor);

                        ticketTransferHistoryDao.delete(pendingTicket.get(k));
                        LocalBroadcastManager.getInstance(getActivity())
                                .sendBroadcast(new Intent("refreshPendingTabAction"));
                    }
                }

                // Validated and deleted tickets are removed from this screen whether or not they
                // were pending.
                ticketListResponse.getTickets().remove(loadedTickets.get(i));
                size--;
                i--;
            }
        }

        // The label shows the count after filtering, so it matches the pager.
        if (null != ticketListResponse.getTickets()) {
            ticketsAvailable.setText(getString(R.string.ticket_available, ticketListResponse.getTickets().size()));
        } else {
            ticketsAvailable.setText(getString(R.string.ticket_available, 0));
        }

        showTickets(ticketListResponse);
        // The search watcher is attached again on every load, which is why watchContactSearch
        // removes the previous one first.
        watchContactSearch();

        if (mainView.getVisibility() == View.VISIBLE) {
            footer.setVisibility(View.GONE);
        }

        // The filtered list is published on the application object for other screens.
        UefaBlockchainApplication.ticketList = ticketListResponse;

        // Both sibling tabs are told to reload after each load, so their views follow the pending
        // rows that may have just been deleted.
        Intent refreshPendingIntent = new Intent();
        refreshPendingIntent.setAction("refreshPendingTabAction");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(refreshPendingIntent);

        Intent refreshTransferIntent = new Intent();
        refreshTransferIntent.setAction("refreshTransferredTabAction");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(refreshTransferIntent);
    }

    /**
     * Only acts when showErrorDialog is true: it shows zero tickets, hides the loading view and
     * enables pull-to-refresh. With false the current display is left unchanged.
     */
    public void showLoadError(boolean showErrorDialog) {
        TextView ticketsAvailable = (TextView) rootView.findViewById(R.id.ticket_available_text_view);
        LinearLayout progressingView = (LinearLayout) rootView.findViewById(R.id.ticket_progressing_view);

        if (showErrorDialog) {
            ticketsAvailable.setText(getString(R.string.ticket_available, 0));

            if (progressingView.getVisibility() == View.VISIBLE) {
                progressingView.setVisibility(View.GONE);
            }

            swipeRefreshLayout.setEnabled(true);
        }
    }

    /**
     * Transfer callback. Apart from an expired token, every outcome enables confirm again,
     * dismisses the progress dialog and returns to the main pager.
     */
    @Override
    public void onResult(String result) {
        if (null != result && result.equals("REFRESH_TOKEN_EXPIRED")) {
            Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
            startActivity(loginIntent);
            getActivity().finish();
            userSession.setLoggedOut(true);
        }
        else {
            Button confirmButton = (Button) (rootView.findViewById(R.id.footer_confirm_button));
            AppUtils.enableButton(getContext(), confirmButton);

            if (null != transferProgressDialog && transferProgressDialog.isShowing()) {
                transferProgressDialog.dismiss();
            }
            if (null != result) {
                // An unregistered recipient still produces a pending transfer, so the pending tab
                // is notified and a tab refresh is broadcast in addition to the explanation
                // dialog.
                if (result.equals("NOT_REGISTER")) {
                    new InfoDialog(getContext()).show(getString(R.string.transfer_fail_account_not_register_title),
                            getString(R.string.transfer_fail_account_not_register),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });

                    Intent intent = new Intent("communicationWithPendingTransferFragmentAction");
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                    Intent intentRefreshTab = new Intent("refreshTabAction");
                    intentRefreshTab.putExtra("isFromTransfer", true);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intentRefreshTab);
                    setSectionVisibility(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
                } else {
                    // Any other non-null result counts as success. The refresh broadcast also asks
                    // the transferred tab to reload.
                    Toast.makeText(getActivity(), R.string.success_transfer_msg, Toast.LENGTH_LONG).show();
                    setSectionVisibility(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE);

                    Intent refreshTabIntent = new Intent("refreshTabAction");
                    refreshTabIntent.putExtra("isFromTransfer", true);
                    refreshTabIntent.putExtra("RELOAD_TRANSFERRED_SCREEN", true);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(refreshTabIntent);
                }
            } else {
                // A null result means the transfer failed. A dialog is shown and nothing is
                // broadcast, so the list stays as it was.
                new InfoDialog(getContext()).show(getString(R.string.transfer_fail_title),
                        getString(R.string.transfer_fail),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });

                setSectionVisibility(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
            }

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling the query also clears the shared refreshing flag, because onResponse may not
        // run for a cancelled task.
        if (ticketListTask != null) {
            ticketListTask.cancel(true);
            application.setTicketsRefreshing(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The countdown timer is stopped only when the fragment is destroyed, so it keeps ticking
        // across onStop and onStart.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (ticketListTask != null) {
            ticketListTask.cancel(true);
            application.setTicketsRefreshing(false);
        }
    }

    /**
     * Central refresh entry point, reached by transfers, unlocks, cancellations, other tabs and
     * the periodic executor. A forced logout goes to login; everything else may reload from the
     * cache at once and then schedules one network refresh.
     */
    private void registerRefreshReceiver() {
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra("FORCING_LOG_OUT", false)) {
                    Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(loginIntent);
                    getActivity().finish();
                    userSession.setLoggedOut(true);
                } else {
                    // These three sources have just changed the cached list, so it is shown right
                    // away instead of waiting for the delayed network refresh.
                    if (intent.getBooleanExtra("isFromTransfer", false) ||
                            intent.getBooleanExtra("isFromUnlock", false) ||
                            intent.getBooleanExtra("isFromCancelPending", false)) {
                        // Load tickets immediately from cache
                        String response = StringUtils.newStringUtf8(
                                Base64.decodeBase64(userSession.getTicketListCache().getBytes()));
                        loadTickets(response);
                    }

                    // Debounce: each broadcast replaces any queued refresh with one that runs four
                    // seconds later. Broadcasts at 0 s, 1 s and 3 s therefore lead to a single
                    // query at 7 s.
                    if (ticketRefreshHandler != null) {
                        ticketRefreshHandler.removeCallbacksAndMessages(null);
                        ticketRefreshHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isAdded()) {
                                    return;
                                }

                                refreshTickets();
                            }
                        }, 4000);
                    }
                }
            }
        };

        // Register hook broadcast receiver
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver,
                new IntentFilter("refreshTabAction"));
    }

    /**
     * Skips exactly one call after an unlock result. Otherwise it starts a query only when none is
     * running application-wide, and the flag set here is cleared in onResponse or on cancel.
     */
    protected void refreshTickets() {
        if (skipNextRefresh) {
            skipNextRefresh = false;
        } else if (!application.isTicketsRefreshing()) {
            application.setTicketsRefreshing(true);
            String ticketListTransactionString = TxApi.listTickets(userId);
            ticketListTask = new TransactionQueryTask(getContext(), ownPhoneNumber,
                    ticketListTransactionString, this);
            ticketListTask.executeOnExecutor(AppUtils.executor);
        }
    }

    /**
     * One page per ticket. The count is fixed when the adapter is built, so showTickets creates a
     * new adapter whenever the list changes.
     */
    private class TicketPagerAdapter extends BaseFragmentPagerAdapter {
        List<TicketResponse> tickets;
        int ticketCount;
        Context context;

        TicketPagerAdapter(FragmentManager fm, List<TicketResponse> tickets, Context context) {
            super(fm);
            this.tickets = tickets;
            this.ticketCount = tickets.size();
            this.context = context;
        }

        /**
         * Each page is a new detail fragment holding its ticket, its position and the total count,
         * and it reports actions back to this fragment.
         */
        @Override
        public Fragment getItem(int position) {
            TicketDetailFragment ticketDetailFragment =
                    new TicketDetailFragment();

            ticketDetailFragment.setTicketResponse(tickets.get(position));
            ticketDetailFragment.setTicketIndex(position);
            ticketDetailFragment.setTicketCount(tickets.size());
            ticketDetailFragment.setActionListener(MyTicketFragment.this);

            return ticketDetailFragment;
        }

        /**
         * Page titles are a single space replaced by the indicator image, so each tab shows an
         * image instead of text.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            Drawable image = ResourceUtils.getDrawable(context, R.drawable.ic_indicator);
            image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
            SpannableString title = new SpannableString(" ");
            ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
            title.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            return title;
        }

        @Override
        public int getCount() {
            return ticketCount;
        }
    }

    private void registerConnectivityReceiver() {
        if (!AppUtils.checkNetwork(getActivity(), "", "", false)) {
            refreshTickets();
        }

        // On each connectivity broadcast, stored log records are sent if any exist, and a ticket
        // refresh is requested; the refreshing flag blocks it when a query is already running.
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!application.
                        getLogDao().loadAll().isEmpty()) {
                    LogReportTask logReportTask = new LogReportTask(getActivity(), UefaBlockchainApplication.phoneNumber, new LogReportTask.ReportLogListener() {
                        @Override
                        public void onReportLogAsyncTaskResult(String response) {
                            AppLogger.logVerbose(this.getClass(), "Log sent");
                        }
                    });

                    logReportTask.executeOnExecutor(AppUtils.executor);
                }

                refreshTickets();
            }
        };

        IntentFilter connectivityIntentFilter = new IntentFilter();
        connectivityIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(connectivityReceiver, connectivityIntentFilter);
    }

    /////////////////////////////////////////////////////////
    //                  BLUETOOTH STATE                    //
    /////////////////////////////////////////////////////////

    private void registerBluetoothReceiver() {
        bluetoothStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // A missing state extra defaults to ERROR and falls through to the default
                    // case, which does nothing.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR);

                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            AppLogger.logVerbose(this.getClass(), "Bluetooth off");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            AppLogger.logVerbose(this.getClass(), "Bluetooth turning off");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            AppLogger.logVerbose(this.getClass(), "Bluetooth on");
                            // The adapter reached STATE_ON, so the enabling spinner from
                            // checkBluetooth is no longer needed.
                            if (null != bluetoothProgressDialog && bluetoothProgressDialog.isShowing()) {
                                bluetoothProgressDialog.dismiss();
                                bluetoothProgressDialog = null;
                            }
                            // On Marshmallow and later, location is checked again here, so the GPS
                            // prompt appears as soon as Bluetooth is on instead of waiting for the
                            // next refresh.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                checkLocationEnabled();
                            }

                            registerConnectivityReceiver();
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            AppLogger.logVerbose(this.getClass(), "Bluetooth turning on");
                            break;
                        default:
                            break;
                    }
                }

            }
        };
        getActivity().registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /////////////////////////////////////////////////////////
    //                  LOCATION TRACKERS                  //
    /////////////////////////////////////////////////////////

    private boolean checkLocationEnabled() {
        // Creates the tracker on first use and refreshes it afterwards. When location is off it
        // returns false and shows a settings prompt unless one is already open. When location is
        // on it starts tracking and returns true.
        if (locationHelper == null) {
            locationHelper = new LocationTracker(getContext());
        } else {
            locationHelper.refresh();
        }

        boolean ok = true;

        if (!locationHelper.isLocationEnabled()) {
            if (gpsDialog != null) {
                ok = false;
            } else {
                ConfirmDialog dialog = new ConfirmDialog(getActivity(), true);
                dialog.show(getString(R.string.GPS_setting_title),
                        getString(R.string.GPS_setting_msg),
                        getString(android.R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(Settings.
                                        ACTION_LOCATION_SOURCE_SETTINGS);
                                getActivity().startActivity(intent);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        },
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                gpsDialog = null;
                            }
                        });

                gpsDialog = dialog;
                ok = false;
            }
        } else {
            locationHelper.startTracking();
        }

        return ok;
    }

    private void startPeriodicRefresh(int time) {
        // Each onStart builds a new single-thread executor, whose first broadcast comes one full
        // period after the start. The broadcast goes through LocalBroadcastManager, which delivers
        // it to the refresh receiver on the main thread.
        refreshExecutor = Executors.newSingleThreadScheduledExecutor();
        refreshExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                Intent refreshTabIntent = new Intent("refreshTabAction");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(refreshTabIntent);
            }
        }, time, time, TimeUnit.MILLISECONDS);
    }

    /////////////////////////////////////////////////////////
    //                  BEACON DETECTION                   //
    /////////////////////////////////////////////////////////

    private void registerBeaconReceiver() {
        // A beacon broadcast opens the unlock screen with the detected device type. Enum.valueOf
        // requires the extra to name one of BeaconDeviceType's constants.
        beaconReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BeaconParser.BeaconDeviceType deviceType = BeaconParser.BeaconDeviceType.
                        valueOf(intent.getStringExtra("beaconDeviceType"));

                // While the unlock screen is open, further beacon broadcasts are ignored.
                if (!unlockScreenOpen) {
                    unlockScreenOpen = true;
                    Intent gotoUnlockIntent = new Intent(getActivity(), UnlockTicketActivity.class);
                    gotoUnlockIntent.putExtra("beaconDeviceType", deviceType.toString());
                    startActivityForResult(gotoUnlockIntent, unlockRequestCode);
                }
            }
        };

        // Register hook broadcast receiver
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(beaconReceiver,
                new IntentFilter("BEACON_DETECT_ACTION"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The next refresh is skipped because the cached list is reloaded here, and new beacon
        // detections may open the unlock screen again.
        if (requestCode == unlockRequestCode) {
            skipNextRefresh = true;
            unlockScreenOpen = false;

            // Load ticket cache
            if (resultCode != Activity.RESULT_CANCELED || data == null ||
                    !data.getBooleanExtra("IGNORE_LOAD_BARCODE_ACTION", false)){
                // The cache is reloaded unless the screen was cancelled with
                // IGNORE_LOAD_BARCODE_ACTION set, so a plain back press still refreshes the
                // tickets.
                loadTickets(StringUtils.newStringUtf8(
                        Base64.decodeBase64(userSession.getTicketListCache().getBytes())));
            }
        }
    }
    /**
     * Receives taps from a ticket's detail page. Three taps, each within two seconds of the
     * previous one, open a code dialog that either activates the ticket manually or switches the
     * page back from barcode to detail.
     */
    public void onSecretTap(final View ticketDetailView, final View ticketBarcodeView,
                            final RelativeLayout ticketHeader, final TextView ticketWarning,
                            final int eventId, final Button unlockBarcodeButton, final String ticketId,
                            final String ticketInfo, final String ticketState) {
        secretTapCount++;

        if (null != secretTapHandler) {
            secretTapHandler.removeCallbacksAndMessages(null);
            // Each tap restarts the two-second reset, so taps at 0 s, 1.5 s and 3 s reach three,
            // while a gap longer than two seconds starts the count again.
            secretTapHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    secretTapCount = 0;
                }
            }, 2000);

            if (secretTapCount == 3) {// Tap 3 times in 2 seconds
                // A hidden detail view means the barcode is showing, and then the dialog's action
                // is to switch back to the details.
                if (ticketDetailView.getVisibility() == View.GONE) {
                    manualUnlockAllowed = true;
                } else {
                    manualUnlockAllowed = false;
                }

                // Takes the session's unlock time in milliseconds, truncated to midnight, so
                // comparisons below are by calendar day only.
                final Date ticketDate = AppUtils.truncateToDay(
                        new Date(Long.parseLong(userSession.getUnlockTime())));

                // Outside barcode mode, the dialog opens only when the unlock day is today; on any
                // other day the taps have no visible effect.
                if (!manualUnlockAllowed && ticketDate != null &&
                        ticketDate.getTime() != AppUtils.truncateToDay(new Date()).getTime() ) {
                    return;
                }

                final Dialog dialog = new Dialog
                        (getActivity(), R.style.CustomDialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_unlock_barcode);

                if (null != dialog.getWindow()) {
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }

                final TextInputEditText unlockPinEditText = (TextInputEditText)
                        dialog.findViewById(R.id.unlock_barcode_edit_text);
                ImageView warningImageView =
                        (ImageView) dialog.findViewById(R.id.warning_icon);
                final Button backButton = (Button) dialog.findViewById(R.id.back_button);

                // When the unlock day has arrived and details are showing, the code field is
                // hidden, because the icon then activates without input.
                if (ticketDate != null && ticketDate.getTime() <= AppUtils.truncateToDay(new Date()).getTime() && !manualUnlockAllowed) {
                    unlockPinEditText.setVisibility(View.GONE);
                }

                warningImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String enteredPin = unlockPinEditText.getText().toString();
                        // From the unlock day onward, the first click in detail mode activates
                        // with a fixed code. In barcode mode only the fixed revert code switches
                        // back to details.
                        if (ticketDate != null && ticketDate.getTime() <= AppUtils.truncateToDay(new Date()).getTime()) {
                            if(!manualUnlockAllowed) {

                                manualUnlockAllowed = true;

                                manualActivate(26593);

                            } else if (String.valueOf(58654).equals(enteredPin) && manualUnlockAllowed) {

                                manualUnlockAllowed = false;
                                showBarcode();
                            }

                            dialog.dismiss();
                        }
                        else {
                            // Before the unlock day, a typed code is required and only its first
                            // five characters are used; for example, "123456" is sent as 12345.
                            if (!enteredPin.isEmpty() && !manualUnlockAllowed) {

                                manualUnlockAllowed = true;
                                if (enteredPin.length() > 5) {
                                    manualActivate(Integer.parseInt(enteredPin.substring(0, 5)));
                                }
                                else {
                                    manualActivate(Integer.parseInt(enteredPin));
                                }
                            }
                            if (String.valueOf(58654).equals(enteredPin) && manualUnlockAllowed) {

                                manualUnlockAllowed = false;
                                showBarcode();
                            }

                            dialog.dismiss();
                        }
                    }

                    // Switches the page back to details and deletes the stored decrypted barcodes
                    // for this ticket and user, so brightness and barcode state are not restored
                    // on the next load.
                    private void showBarcode() {
                        ticketHeader.setVisibility(View.VISIBLE);
                        ticketHeader.setBackground(ResourceUtils.getDrawable(getActivity(), R.drawable.ticket_header_radius));
                        ticketDetailView.setVisibility(View.VISIBLE);
                        ticketBarcodeView.setVisibility(View.GONE);
                        unlockBarcodeButton.setVisibility(View.VISIBLE);

                        DecryptedTicketBarcodeDao decryptedTicketBarcodeDao = ((UefaBlockchainApplication)
                                getActivity().getApplicationContext()).getDecryptedTicketBarcodeDao();
                        List<DecryptedTicketBarcode> tickets = decryptedTicketBarcodeDao.queryBuilder().
                                where(DecryptedTicketBarcodeDao.Properties.TicketId.eq(ticketId),
                                        DecryptedTicketBarcodeDao.Properties.UserId.eq(userSession.getUserId())).list();

                        if (!tickets.isEmpty()) {
                            decryptedTicketBarcodeDao.deleteInTx(tickets);
                        }
                    }

                    // Shows the barcode view at once, labelled as a manual activation with the
                    // current time, and then sends the activation. It only runs when a cached
                    // ticket list exists.
                    private void manualActivate(int enteredPin) {
                        Date date = new Date();
                        ticketHeader.setVisibility(View.GONE);
                        ticketDetailView.setVisibility(View.GONE);
                        ticketBarcodeView.setVisibility(View.VISIBLE);
                        ticketWarning.setText(getString(R.string.activated_at_channel,
                                getString(R.string.manual_activation),
                                new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(date)));
                        unlockBarcodeButton.setVisibility(View.GONE);

                        if(userSession.getTicketListCache() != null){
                            String response = StringUtils.newStringUtf8(Base64.decodeBase64(userSession.getTicketListCache().getBytes()));
                            if(response != null){
                                TicketListResponse ticketListResponse = TicketListResponse.fromJson(response);
                                List<TicketResponse> srcTickets = null;
                                if(ticketListResponse != null){
                                    srcTickets = ticketListResponse.getTickets();
                                }

                                // The cached tickets are passed along, and on a non-null result
                                // the screen reloads from the cache. The unlock screen is then
                                // opened under the manual request code, which onActivityResult
                                // ignores.
                                new TicketActivationTask(getActivity(), enteredPin, eventId, getString(R.string.manual_activation),
                                        userSession.getUserId(), userSession.getUserId(),
                                        "", srcTickets, new TicketActivationTask.ActivationCallback() {

                                    @Override
                                    public void onResult(String result) {
                                        if(result != null){
                                            String response = StringUtils.newStringUtf8(
                                            Base64.decodeBase64(userSession.getTicketListCache().getBytes()));
                                            loadTickets(response);
                                            Intent gotoUnlockIntent = new Intent(getActivity(), UnlockTicketActivity.class);
                                            gotoUnlockIntent.putExtra("IS_MANUAL_ACTIVATE", true);
                                            startActivityForResult(gotoUnlockIntent, manualActivateRequestCode);
                                        }
                                    }
                                }).executeOnExecutor(AppUtils.executor);
                            }
                        }
                    }
                });

                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                // The tap count is reset before the dialog is shown, so the next three taps start
                // over.
                secretTapCount = 0;
                dialog.show();
            }
        }
    }

    /**
     * Nothing happens after permission is granted; the user repeats the transfer tap.
     */
    @Override
    public void onContactsGranted() {
        // Do nothing
    }

    protected void startCountdown() {
        Date date = new Date();
        // endTime minus a new current time gives about 172,800,000 ms (48 hours), and this length
        // is passed as the timer's duration.
        long endTime = date.getTime() + (2 * 1000 * 60 * 60 * 24);
        long diff = new Date(endTime).getTime() - new Date().getTime();
        // Total 48 hours, ticking every second. The previous timer is cancelled first, so only
        // one runs.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Every second the current time of day, not the remaining time, is written into each
        // registered view, for example "14:03:27". When the timer ends, onFinish clears those
        // views.
        countDownTimer = new CountDownTimer(diff, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Date date = new Date();
                String timeString = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(date);
                for (int i = 0; i < countdownTextViews.size(); i++) {
                    countdownTextViews.get(i).setText(timeString);
                }
            }

            @Override
            public void onFinish() {
                for (int i = 0; i < countdownTextViews.size(); i++) {
                    countdownTextViews.get(i).setText("");
                }
            }
        }.start();
    }

}
