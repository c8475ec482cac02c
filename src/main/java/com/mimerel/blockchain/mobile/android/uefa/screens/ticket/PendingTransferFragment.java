/*
 * Reads the signed-in user's pending ticket transfers from the local transfer history store and
 * turns them into nested views. reloadPendingTransfers() counts the rows, updates the total text
 * and the tab badge, then passes the per-contact grouping to renderPendingList(), which queries
 * each contact's rows and inflates one detail view per ticket. Every redraw goes through
 * reloadPendingTransfers(): the first onActivityCreated() pass, a swipe, or a local broadcast
 * caught by the receivers that onStart() registers and onStop() removes. The views edit rows in
 * place: the notify switch rewrites a row and the cancel button starts a server task. A home
 * broadcast either restores the list view or asks whether to finish the activity.
 */
package com.mimerel.blockchain.mobile.android.uefa.screens.ticket;

import static android.Manifest.permission.READ_CONTACTS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.mimerel.blockchain.mobile.android.uefa.UefaBlockchainApplication;
import com.mimerel.blockchain.mobile.android.uefa.dao.TicketTransferHistory;
import com.mimerel.blockchain.mobile.android.uefa.dao.TicketTransferHistoryCount;
import com.mimerel.blockchain.mobile.android.uefa.dao.TicketTransferHistoryCountDao;
import com.mimerel.blockchain.mobile.android.uefa.dao.TicketTransferHistoryDao;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppUtils;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;
import com.mimerel.blockchain.mobile.android.uefa.helpers.ConfirmDialog;
import com.mimerel.blockchain.mobile.android.uefa.helpers.support.AvatarLoader;
import com.mimerel.blockchain.mobile.android.uefa.lyon.R;
import com.mimerel.blockchain.mobile.android.uefa.task.CancelTransactionTask;
import com.mimerel.blockchain.txapi.phone.TxApiHelper;
import com.mimerel.blockchain.txapi.phone.types.TicketInfo;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;

/**
 * Lists the pending transfers of the user identified by UefaBlockchainApplication.pin. Each
 * contact gets one block, with that contact's pending tickets nested inside it. The list is
 * rebuilt on swipe and on the broadcasts registered in onStart().
 */
public class PendingTransferFragment extends ContactsPermissionFragment {

    /**
     * Set by each reload that sees a non-null pin, then used by rendering and by the switch and
     * cancel listeners. It stays null until such a reload has run.
     */
    private TicketTransferHistoryDao transferHistoryDao;
    /**
     * Parent of every contact block. It is emptied at the start of each render, so a reload
     * replaces the blocks instead of appending to them.
     */
    private LinearLayout pendingContainer;
    /**
     * Kept so that onStop() unregisters the same instance onStart() registered. A new receiver is
     * created on each onStart().
     */
    private BroadcastReceiver refreshReceiver;
    private BroadcastReceiver homeReceiver;


    /**
     * Only inflates the layout and caches the container. rootView is the inherited field that
     * every later lookup in this class reads, so it must be set here before onActivityCreated()
     * runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_pending_transfer, container, false);
        pendingContainer = (LinearLayout)rootView.findViewById(R.id.pending_transfer_container);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //Initialising swpie layout view
        final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pending_swipe_view);
        // Without network the spinner is stopped and the current list is kept. Otherwise the
        // reload runs on the calling thread, so the spinner is cleared only after the new list is
        // drawn.
        AppUtils.setupSwipeRefresh(this.getActivity(), swipeLayout, new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!AppUtils.checkNetwork(getActivity(), "", "", false)) {
                    swipeLayout.setRefreshing(false);
                    return;
                }
                reloadPendingTransfers();
                swipeLayout.setRefreshing(false);
            }
        });

        // Initial load. If the pin is still null, nothing is drawn and the total text keeps its
        // layout value.
        reloadPendingTransfers();
    }

    /**
     * Both queries filter on pending rows whose user id equals the pin. The grouped list drives
     * the contact blocks, while the separate count feeds the header and the badge.
     */
    private void reloadPendingTransfers() {
        if (UefaBlockchainApplication.pin != null) {
            transferHistoryDao = application.getTicketTransferHistoryDao();
            TicketTransferHistoryCountDao countDaoHelper = new TicketTransferHistoryCountDao();
            //Get just one transfer for each contact
            String selection = TicketTransferHistoryDao.Properties.IsPending.columnName + " = " + 1 + " AND " + TicketTransferHistoryDao.Properties.UserId.columnName+ " = ? ";
            // The selection is SQL with a bound parameter. The literal 1 matches a true IsPending
            // column, and the pin fills the ? through the argument array instead of being
            // concatenated into the string.
            List<TicketTransferHistoryCount>  ticketTrasferCountList = countDaoHelper.groupByContact(UefaBlockchainApplication.createDaoSession(getContext()), selection, new
                    String[]{UefaBlockchainApplication.pin}, 0);
            TextView totalNumberField = (TextView) rootView.findViewById(R.id.pending_total_number);
            // Get the total number of pending transfer
            Long  pendingTransferNumber = transferHistoryDao.queryBuilder().where(TicketTransferHistoryDao.Properties.IsPending.eq(true), TicketTransferHistoryDao.Properties.UserId.eq(UefaBlockchainApplication.pin)).count();
            totalNumberField.setText(getString(R.string.number_transfer_pending, pendingTransferNumber));
            // intValue() narrows the long count for the badge, so a count above Integer.MAX_VALUE
            // would wrap.
            host.setTabBadge(pendingTransferNumber.intValue(), 2);
            renderPendingList(ticketTrasferCountList);
        }
    }

    /**
     * Draw pending transfer list
     * @param pendingContactList    {List}    : pending transfer counts grouped by contact
     */
    private void renderPendingList(List<TicketTransferHistoryCount> pendingContactList) {
        // Clearing first keeps repeated reloads from stacking duplicate blocks. An empty list
        // leaves the container empty.
        pendingContainer.removeAllViews();
        for (int i = 0; i < pendingContactList.size(); i++) {
            // Each contact adds two children, its block and then a separator. The container
            // therefore holds twice as many views as there are contacts, including a separator
            // after the last block.
            View pendingItem = View.inflate(getContext(),R.layout.pending_item, null);
            View itemSeparator = View.inflate(getContext(),R.layout.separator, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            pendingContainer.addView(pendingItem, params);
            pendingContainer.addView(itemSeparator, params);
            // Children are found by tag, not id. The tags in the pending_item and
            // ticket_item_detail layouts must equal these strings, or the lookups return null and
            // the calls made on them throw.
            ImageView contactAvatar = (ImageView)pendingItem.findViewWithTag("pending_avatar");
            TextView contactName = (TextView)pendingItem.findViewWithTag("pending_contact_name");
            TextView ticketNumber = (TextView)pendingItem.findViewWithTag("pending_ticket_number");
            LinearLayout detailItem = (LinearLayout) pendingItem.findViewWithTag("pending_detail_item");
            Bitmap contactPhoto = getContactPhoto(pendingContactList.get(i).getContactId(), R.drawable.ic_user);
            contactAvatar.setImageBitmap(AvatarLoader.createAvatar(contactPhoto));
            // The name and phone number share one TextView, split by a line break.
            contactName.setText(pendingContactList.get(i).getContactName() + "\n" + pendingContactList.get(i).getPhoneNumber());
            ticketNumber.setText(String.valueOf(pendingContactList.get(i).getTotalCount()));
            // The tickets for one block are queried again by exact phone number and contact name,
            // plus the same pending and user filters. The list is final so the listeners built
            // below can still read it after this method returns.
            final List<TicketTransferHistory> pendingTransferList = transferHistoryDao.queryBuilder().where(TicketTransferHistoryDao.Properties.PhoneNumber.eq(pendingContactList.get(i).getPhoneNumber()), TicketTransferHistoryDao.Properties.ContactName.eq(pendingContactList.get(i).getContactName()), TicketTransferHistoryDao.Properties.IsPending.eq(true) , TicketTransferHistoryDao.Properties.UserId.eq(UefaBlockchainApplication.pin)).list();
            for (int j = 0; j < pendingTransferList.size(); j++) {
                View ticketDetailItem = View.inflate(getContext(), R.layout.ticket_item_detail, null);
                detailItem.addView(ticketDetailItem);
                ImageView ticketOwnerAvatar = (ImageView) ticketDetailItem.findViewWithTag("ticket_owner_avatar");
                ImageView expandButton = (ImageView) ticketDetailItem.findViewWithTag("expand_btn");
                TextView ticketCategory = (TextView) ticketDetailItem.findViewWithTag("ticket_category");
                TextView ticketPrice = (TextView) ticketDetailItem.findViewWithTag("ticket_price");
                TextView gate = (TextView) ticketDetailItem.findViewWithTag("gate_name");
                TextView block = (TextView) ticketDetailItem.findViewWithTag("block_name");
                TextView row  = (TextView)ticketDetailItem.findViewWithTag("row_name");
                TextView seat  = (TextView)ticketDetailItem.findViewWithTag("seat_name");
                TextView ticketId = (TextView) ticketDetailItem.findViewWithTag("ticket_id");
                TextView fileNumberField = (TextView)ticketDetailItem.findViewWithTag("ticket_file_number");
                LinearLayout  pendingButtonContainer = (LinearLayout)ticketDetailItem.findViewWithTag("pending_button_container");
                final SwitchCompat switchBtn = (SwitchCompat) ticketDetailItem.findViewWithTag("notify_pending_ticket_switcher");
                Button cancelButton = (Button) ticketDetailItem.findViewWithTag("cancel_pending");
                RelativeLayout fixedPhoneWarningContainer = (RelativeLayout) ticketDetailItem.findViewWithTag("fixed_phone_warning");
                ImageView seatMap = (ImageView) ticketDetailItem.findViewWithTag("seat_map_image");
                // getDisplayLanguage() renders both names in the default locale. Any French
                // default, for example fr_CA, therefore matches and gets the French seat map.
                if (Locale.FRANCE.getDisplayLanguage().equals(Locale.getDefault().getDisplayLanguage())) {
                    // The current language code is French so we set the French seat map.
                    Picasso.with(getActivity()).load(R.drawable.seat_map_fr).config(Bitmap.Config.RGB_565).into(seatMap);
                } else {
                    // The current language code is not French so we set the default seat map.
                    Picasso.with(getActivity()).load(R.drawable.seat_map).config(Bitmap.Config.RGB_565).into(seatMap);
                }

                pendingTransferList.get(j).getTicketInfo();
                // If the ticket info fails to deserialize, the error is logged and the detail
                // fields keep their layout text. The buttons, the warning and the switch below are
                // still set up.
                TicketInfo itemInfo = null;
                 try {
                itemInfo = TxApiHelper.deserializeTicketInfo(pendingTransferList.get(j).getTicketInfo());
            } catch (IllegalArgumentException e) {
                     AppLogger.logError(this.getClass(), e, "Can not deserialize ticket info");
            }
                if (itemInfo != null) {
                    AppUtils.setFormattedText(ticketCategory, "", itemInfo.getCategory() == null ? "" : itemInfo.getCategory());
                    // An amount of exactly ".00" is shown as "0.00". Any other string, such as
                    // "45.00", passes through unchanged after the "EUR: " prefix.
                    String amount = ".00".equals(itemInfo.getAmount()) ? "0.00" : itemInfo.getAmount();
                    AppUtils.setFormattedText(ticketPrice, "EUR: ", amount);
                    AppUtils.setFormattedText(gate, "", itemInfo.getGate() == null ? "" : itemInfo.getGate());
                    AppUtils.setFormattedText(block, "", itemInfo.getBlock() == null ? "" : itemInfo.getBlock());
                    AppUtils.setFormattedText(row, "", itemInfo.getRow() == null ? "" : itemInfo.getRow());
                    AppUtils.setFormattedText(seat, "", itemInfo.getSeat() == null ? "" : itemInfo.getSeat());
                    fileNumberField.setText(itemInfo.getFileNumber());
                    ticketId.setText(itemInfo.getTicketNumber());
                }
                // The cancel controls are made visible only for a row that is not registered and
                // still pending. Otherwise they keep the visibility the layout gives them.
                if (!pendingTransferList.get(j).getIsRegister() && pendingTransferList.get(j).getIsPending()) {
                    pendingButtonContainer.setVisibility(View.VISIBLE);
                }
                if (pendingTransferList.get(j).getIsFixedPhone()) {
                    fixedPhoneWarningContainer.setVisibility(View.VISIBLE);
                }
                // The checked state is set before the listener is attached, so filling in the view
                // does not trigger a database update.
                switchBtn.setChecked(pendingTransferList.get(j).getIsNotification());

                // Copied into a final local because the anonymous listeners must capture a fixed
                // index. Each listener then always acts on the row it was drawn for.
                final int position = j;
                switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Writes the new flag on the cached entity and persists it at once. The
                        // list is not redrawn.
                        pendingTransferList.get(position).setIsNotification(isChecked);
                        transferHistoryDao.update(pendingTransferList.get(position));

                    }
                });

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The server cancel runs on AppUtils.executor. Only once it succeeds is
                        // the local row deleted; the "refreshTabAction" broadcast then makes this
                        // fragment's own refresh receiver rebuild the list without it.
                        new CancelTransactionTask(getActivity(), pendingTransferList.get(position).getPhoneNumber(), new CancelTransactionTask
                                .CancelCallback() {
                            @Override
                            public void onResult(String status) {
                                // Only the status string "200" counts as success. Any other status
                                // leaves both the row and the view untouched.
                                if (String.valueOf(HttpURLConnection.HTTP_OK).equals(status)) {
                                    transferHistoryDao.delete(pendingTransferList.get(position));
                                    Intent intent = new Intent("refreshTabAction");
                                    intent.putExtra("isFromCancelPending", true);
                                    LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
                                }
                            }
                        }).executeOnExecutor(AppUtils.executor);
                    }
                });
                // When no logo bitmap has been loaded, the layout's own avatar image stays.
                if (UefaBlockchainApplication.logoBitmap != null) {
                    ticketOwnerAvatar.setImageBitmap(UefaBlockchainApplication.logoBitmap);
                }
            }
        }
    }

    /**
     * Show/Hide the ticket List view/ ticket detail view
     * @param listViewVisibility
     * @param detailViewVisibility
     */
    private void setViewsVisibility(int listViewVisibility, int detailViewVisibility) {
        // Both layouts are looked up on every call, and each gets its own visibility argument. For
        // example, (VISIBLE, GONE) shows the list and hides the detail scroll view.
        SwipeRefreshLayout ticketLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pending_swipe_view);
        ScrollView ticketDetailLayout = (ScrollView) rootView.findViewById(R.id.pending_detail_scroll_view);
        ticketLayout.setVisibility(listViewVisibility);
        ticketDetailLayout.setVisibility(detailViewVisibility);
    }

    @Override
    public void onStart() {
        super.onStart();
        // These three receivers must match the three removed in onStop(). A receiver added here but not
        // there stays registered after onStop().
        registerRefreshReceiver();
        registerHomeReceiver();
        registerContactPermissionReceiver();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Each receiver is removed from the same LocalBroadcastManager instance it was added to.
        // Because onStart() creates fresh receivers, a stop/start cycle never leaves two copies
        // registered.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(homeReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(contactsReceiver);
    }

    /**
     * Asks for contacts permission only while it is still missing. Once the permission is granted,
     * this broadcast has no effect.
     */
    private void registerContactPermissionReceiver(){
         this.contactsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ActivityCompat.checkSelfPermission(getActivity(), READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    requestContactsPermission();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("askContactPermissionInPendingAction");

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(contactsReceiver, intentFilter);
    }


    /**
     * Two actions trigger a reload. An intent whose SCROLL_TO_TOP extra is true first scrolls the
     * pending scroll view back to the top. Without the extra, the scroll position is kept.
     */
    private void registerRefreshReceiver() {
        this.refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean needScrollToTop = intent.getBooleanExtra("SCROLL_TO_TOP", false);
                if (needScrollToTop) {
                    View scrollView = rootView.findViewById(R.id.pending_scroll_view);
                    scrollView.scrollTo(0, 0);
                }
                reloadPendingTransfers();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("refreshTabAction");
        intentFilter.addAction("refreshPendingTabAction");

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, intentFilter);
    }

    /**
     * The filter holds a single action, so only that home activity action reaches this receiver.
     */
    private void registerHomeReceiver() {
        this.homeReceiver = new HomeActionReceiver();
        IntentFilter intentFilter = new IntentFilter("communicationWithPendingTransferFragmentFromHomeActivityAction");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(this.homeReceiver, intentFilter);
    }

    /**
     * Checks the swipe layout's visibility on each event to choose between restoring the list and
     * offering to exit.
     */
    private class HomeActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            SwipeRefreshLayout swipeView = (SwipeRefreshLayout) rootView.findViewById(R.id.pending_swipe_view);
            // When the list is hidden, the first event only brings the list back. Otherwise a
            // confirm dialog offers to call finish() on getActivity().
            if (swipeView.getVisibility() == View.GONE) {
                setViewsVisibility(View.VISIBLE, View.GONE);
            } else {
                new ConfirmDialog(getContext(), true).show(getString(R.string.warning_exit_title), getString(R.string.warning_exit_msg), getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Yes" finishes the hosting activity and "No" only dismisses the dialog.
                        // The dismiss listener adds no further action.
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
    }

    /**
     * Granting the permission triggers no reload here. The list changes only on the first load, a
     * swipe or a broadcast.
     */
    @Override
    public void onContactsGranted() {
    }
}
