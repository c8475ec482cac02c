/*
 * Shows the signed-in user's completed (non-pending) ticket transfers from the local database.
 * Transfers are grouped first by contact; tapping a contact groups that contact's tickets by date
 * and category, and each group expands into per-ticket details. A background history sync
 * refreshes the database and calls onHistorySynced, which reloads the contact summary.
 * Application-wide syncing and pending-sync flags keep syncs started here to one at a time, and a
 * request made during a sync is replayed once when it ends. Local broadcasts, registered in
 * onStart and removed in onStop, trigger refreshes, handle the tab's back press and prompt for
 * contacts permission. toggleDetailView switches between the swipe-refresh list and the detail
 * scroll view, and every query is filtered by the static application pin.
 */
package com.mimerel.blockchain.mobile.android.uefa.screens.ticket;

import android.Manifest;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppUtils;
import com.mimerel.blockchain.mobile.android.uefa.helpers.ConfirmDialog;
import com.mimerel.blockchain.mobile.android.uefa.helpers.support.AvatarLoader;
import com.mimerel.blockchain.mobile.android.uefa.lyon.R;
import com.mimerel.blockchain.mobile.android.uefa.task.TicketHistorySyncTask;
import com.mimerel.blockchain.txapi.phone.TxApiHelper;
import com.mimerel.blockchain.txapi.phone.types.TicketInfo;

import java.util.List;
import java.util.Locale;

/**
 * Implements the sync listener so that the TicketHistorySyncTask started in startSync reports back
 * through onHistorySynced.
 */
public class TransferredTicketFragment extends ContactsPermissionFragment implements TicketHistorySyncTask.HistorySyncListener {

    /**
     * A new instance is created on each onStart by registerRefreshReceiver, and onStop unregisters
     * that same instance.
     */
    private BroadcastReceiver refreshReceiver;
    /**
     * Recreated in registerBackReceiver on each onStart and unregistered in onStop, like
     * refreshReceiver.
     */
    private BroadcastReceiver backReceiver;
    private SwipeRefreshLayout swipeLayout;
    private LinearLayout contactsContainer;
    private LinearLayout detailContainer;
    /**
     * Assigned only in loadContactSummaries but also read by the expand handler in
     * showContactTickets, so ticket details rely on a summary load with a non-null pin having run
     * first.
     */
    private TicketTransferHistoryDao transferHistoryDao;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // The inherited rootView is kept because every later lookup, including those in receivers
        // and click handlers, searches from it; attachToRoot is false because the returned view is
        // attached by the fragment framework.
        rootView = inflater.inflate(R.layout.fragment_transferred_ticket, container, false);
        contactsContainer = (rootView.findViewById(R.id.contact_with_transferred_ticket));
        detailContainer = rootView.findViewById(R.id.contact_with_transferred_ticket_detail);
        return rootView;
    }


    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Looked up here rather than in onCreateView, after the superclass setup, and kept in a
        // field because onHistorySynced stops its spinner later.
        this.swipeLayout = rootView.findViewById(R.id.transferred_ticket_swipe_view);
        AppUtils.setupSwipeRefresh(getActivity(), swipeLayout, new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh(){
                // If the network check fails, no sync is started, so no onHistorySynced call would
                // ever clear the spinner; it is stopped here instead.
                if (!AppUtils.checkNetwork(getActivity(), "", "", false)) {
                    swipeLayout.setRefreshing(false);
                } else {
                    startSync();
                }
            }
        });
        // The sync starts first, and the list is then filled at once from whatever is already
        // stored locally; the list is loaded again when the sync reports back.
        startSync();
        loadContactSummaries();
    }

    @Override
    public void onContactsGranted() {
    }

    @Override
    public void onHistorySynced(final String syncStatus) {
        // Clear the guard before anything else, even when isAdded() is false below, so a sync finishing
        // after the view is gone does not block every later startSync().
        application.setHistorySyncing(false);

        if (!isAdded()) {
            return;
        }
        if(syncStatus != null && syncStatus.equals("REFRESH_TOKEN_EXPIRED")){
            // An expired refresh token only marks the session and stops the spinner: the list is
            // not reloaded and a pending sync is not replayed.
            userSession.setTokenExpired(true);
            swipeLayout.setRefreshing(false);
        }else{
            swipeLayout.setRefreshing(false);
            loadContactSummaries();
            // historySyncing was cleared at the top of this method, so startSync here starts a
            // real task rather than setting the pending flag again; only afterwards is the pending
            // flag cleared. Example: three refresh broadcasts during one sync leave pending true,
            // and exactly one more sync follows.
            if (application.isPendingSync()) {
                startSync();
                application.setPendingSync(false);
            }
        }
    }

    private void loadContactSummaries() {

        // With no pin, nothing is queried: the summary text, tab badge and contact list keep their
        // previous content.
        if (UefaBlockchainApplication.pin != null) {

            final RelativeLayout ticketTransferredLessMode = rootView.findViewById(R.id.ticket_transferred_less_mode);

            transferHistoryDao = application.getTicketTransferHistoryDao();
            TicketTransferHistoryCountDao ticketTransferHistoryCountDao = new TicketTransferHistoryCountDao();
            // Raw SQL selection on the history table: rows that are not pending and belong to the
            // current pin, bound through the single ? placeholder. Each returned element is one
            // contact group carrying its contact id, name, phone number and ticket count.
            List<TicketTransferHistoryCount> contactTickets = ticketTransferHistoryCountDao.groupByContact(UefaBlockchainApplication.createDaoSession(getContext()),
                    TicketTransferHistoryDao.Properties.IsPending.columnName + " = 0 AND " +
                    TicketTransferHistoryDao.Properties.UserId.columnName + " = ? ",
                    new String[]{UefaBlockchainApplication.pin }, 0);


            ticketTransferredLessMode.setVisibility(View.VISIBLE);
            final TextView transferredTicketSummary = rootView.findViewById(R.id.transferred_ticket_number);

            // Counted separately with the query builder, using the same two conditions as the
            // grouped query (not pending, current pin).
            long totalTransferredNumber = transferHistoryDao.queryBuilder()
                    .where(TicketTransferHistoryDao.Properties.IsPending.eq(false), TicketTransferHistoryDao.Properties.UserId.eq(UefaBlockchainApplication.pin))
                    .count();
            transferredTicketSummary.setText(getString(R.string.transferred_ticket_number, totalTransferredNumber));
            // The long count is narrowed to int for the tab badge.
            host.setTabBadge(((int) totalTransferredNumber), 1);
            showContacts(contactTickets);
        }
    }

    // start synchronisation with the server
    private void startSync() {
        final TicketHistorySyncTask syncTask;
        // The history-syncing flag is a single-flight guard: only one sync task runs at a
        // time. A request made while one is running only sets the pending flag, so any number of
        // such requests collapse into one follow-up sync.
        if (!application.isHistorySyncing()) {
            application.setHistorySyncing(true);
            syncTask = new TicketHistorySyncTask(getContext(), this);
            syncTask.executeOnExecutor(AppUtils.executor);
        } else {
            application.setPendingSync(true);
        }
    }

    /**
     * Rebuilds the contact list from scratch each time: all old rows are removed, then one item
     * view and one separator are added per group, both with full-width, wrap-height params.
     */
    private void showContacts(final List<TicketTransferHistoryCount> contactTickets) {

        contactsContainer.removeAllViews();

        for (int i = 0; i < contactTickets.size(); i++) {
            final View contactTransferredTicketItem = View.inflate(getContext(), R.layout.ticket_transferred_item, null);
            final View separator = View.inflate(getContext(), R.layout.separator, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            contactsContainer.addView(contactTransferredTicketItem, params);
            contactsContainer.addView(separator, params);
            // Final copy of the loop index so the anonymous click listener below can read this
            // row's group.
            final int position = i;

            //Retrieve content of ticket_transferred_item.xml for data binding
            final ImageView ticketTransferredAvatar = contactTransferredTicketItem.findViewWithTag("avatar");
            final TextView contactName = contactTransferredTicketItem.findViewWithTag("transferred_ticket_contact_name");
            final TextView totalTransferredTicket = contactTransferredTicketItem.findViewWithTag("total_ticket_transferred");
            final RelativeLayout contactTransferredTicketInfo = contactTransferredTicketItem.findViewWithTag("contact_transferred_ticket_info");

            // The avatar bitmap comes from getContactPhoto for the group's contact id, with
            // R.drawable.ic_user as the second argument, passed through AvatarLoader.createAvatar.
            ticketTransferredAvatar.setImageBitmap(AvatarLoader.createAvatar(getContactPhoto(contactTickets.get(position).getContactId(), R.drawable.ic_user)));
            // Name and phone number go on two lines of the same text view.
            contactName.setText(contactTickets.get(position).getContactName() + "\n" + contactTickets.get(position).getPhoneNumber());
            totalTransferredTicket.setText(String.valueOf(contactTickets.get(position).getTotalCount()));

            contactTransferredTicketInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    //Toggle from contacts list view to contacts detail view
                    toggleDetailView(View.GONE, View.VISIBLE);
                    // The phone number and name select this contact's rows in the detail queries;
                    // the contact id is used only for the avatar, and the count is the one already
                    // shown in the list.
                    showContactTickets(contactTickets.get(position).getPhoneNumber(), contactTickets.get(position).getContactName(),
                            contactTickets.get(position).getContactId(), contactTickets.get(position).getTotalCount());
                }
            });
        }
    }

    /**
     * Builds the detail screen for one contact. Rows must match both phone number and contact
     * name, so the same number saved under two names gives two separate contacts. Tickets are
     * grouped by the pair of date and category columns, and each group becomes a collapsible row
     * whose ticket views are built only on first expansion.
     */
    private void showContactTickets(final String phoneNumber, final String name, final String contactId, final long totalTicketNumber) {
        // Cleared first because this method runs again for every contact tapped, and the previous
        // contact's rows would otherwise stay.
        detailContainer.removeAllViews();

        TicketTransferHistoryCountDao ticketTransferHistoryCountDao = new TicketTransferHistoryCountDao();
        final List<TicketTransferHistoryCount> detailTransferredTickets =
                ticketTransferHistoryCountDao.groupByDate(UefaBlockchainApplication.createDaoSession(getContext()),
                TicketTransferHistoryDao.Properties.TicketDate.columnName + ", " +
                        TicketTransferHistoryDao.Properties.TicketCategory.columnName,
                TicketTransferHistoryDao.Properties.PhoneNumber.columnName + " = ? AND " +
                        TicketTransferHistoryDao.Properties.ContactName.columnName + " = ? AND " +
                        TicketTransferHistoryDao.Properties.IsPending.columnName + " = 0 AND " +
                        TicketTransferHistoryDao.Properties.UserId.columnName + " = ?",
                        new String[]{phoneNumber, name, UefaBlockchainApplication.pin });
        final ImageView detailTransferredTicketAvatar = rootView.findViewById(R.id.transfer_detail_avatar);
        final TextView detailTotalTransferredTicket = rootView.findViewById(R.id.ticket_transferred_detail_number);
        final TextView contactName = rootView.findViewById(R.id.transfer_ticket_contact_name);

        detailTransferredTicketAvatar.setImageBitmap(AvatarLoader.createAvatar(getContactPhoto(contactId, R.drawable.ic_user)));
        // The header total is the count passed in from the contact summary row, not recounted
        // here.
        detailTotalTransferredTicket.setText(getString(R.string.transferred_ticket_number, totalTicketNumber));
        contactName.setText(name);

        // One collapsible item plus a separator per date and category group, added in the order
        // groupByDate returned them.
        for (int i = 0; i < detailTransferredTickets.size(); i++) {
            final View contactSingleTransferredTicketItem = View.inflate(getContext(), R.layout.ticket_transferred_contact_item, null);
            final View separator = View.inflate(getContext(), R.layout.separator, null);
            detailContainer.addView(contactSingleTransferredTicketItem);
            detailContainer.addView(separator);

            // Final copy of the loop index so the expand handler reads the date and category of
            // its own group.
            final int ticketPosition = i;

            //Retrieve content of ticket_transferred_contact_item.xml for data binding
            final TextView detailTicketDate = contactSingleTransferredTicketItem.findViewWithTag("ticket_date");
            final TextView detailTotalTicketTransferred = contactSingleTransferredTicketItem.findViewWithTag("detail_total_ticket_transferred");
            final RelativeLayout detailTicketTransferredInfo = contactSingleTransferredTicketItem.findViewWithTag("ticket_transferred_item");
            final LinearLayout detailTransferredTicketInfo = contactSingleTransferredTicketItem.findViewWithTag("ticket_transferred_detail_item");
            final ImageView expandTransferredTicketBtn = contactSingleTransferredTicketItem.findViewWithTag("expand_transferred_ticket_btn");

            detailTicketDate.setText("16.05.2018");
            // The count shown for this date and category group.
            detailTotalTicketTransferred.setText(String.valueOf(detailTransferredTickets.get(ticketPosition).getTotalCount()));

            // preparing the list of tickets details belongs to the selected sub catagory, the tickets detail will be loaded and shown only when this item is selected
            detailTicketTransferredInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // A GONE detail area means the group is collapsed, so this click expands it
                    // and flips the arrow icon to up.
                    if (detailTransferredTicketInfo.getVisibility() == View.GONE) {
                        detailTransferredTicketInfo.setVisibility(View.VISIBLE);
                        expandTransferredTicketBtn.setImageResource(R.drawable.ic_up);
                        // Ticket views are filled only when the area is still empty, so the
                        // database query runs on the first expansion only. Collapsing hides but
                        // keeps the children, and a rebuilt detail screen starts with empty areas
                        // again.
                        if (detailTransferredTicketInfo.getChildCount() == 0) {
                            //Display ticket details
                            final List<TicketTransferHistory> ticketTransferHistories = transferHistoryDao.queryBuilder()
                                    .where(TicketTransferHistoryDao.Properties.PhoneNumber.eq(phoneNumber),
                                    TicketTransferHistoryDao.Properties.ContactName.eq(name),
                                    TicketTransferHistoryDao.Properties.IsPending.eq(false),
                                    TicketTransferHistoryDao.Properties.TicketDate.eq(detailTransferredTickets.get(ticketPosition).getTicketDate()),
                                    TicketTransferHistoryDao.Properties.TicketCategory.eq(detailTransferredTickets.get(ticketPosition).getTicketCategory()),
                                    TicketTransferHistoryDao.Properties.UserId.eq(UefaBlockchainApplication.pin)).list();
                            // One ticket_item_detail view per stored transfer row matching this
                            // contact, date, category and pin, with the not-pending filter.
                            for (int j = 0; j < ticketTransferHistories.size(); j++) {
                                final View ticketDetail = View.inflate(getContext(), R.layout.ticket_item_detail, null);
                                ticketDetail.setVisibility(View.VISIBLE);
                                detailTransferredTicketInfo.addView(ticketDetail);

                                final TextView ticketCategory = ticketDetail.findViewWithTag("ticket_category");
                                final TextView ticketPrice = ticketDetail.findViewWithTag("ticket_price");
                                final TextView gateName = ticketDetail.findViewWithTag("gate_name");
                                final TextView blockName = ticketDetail.findViewWithTag("block_name");
                                final TextView rowName = ticketDetail.findViewWithTag("row_name");
                                final TextView seatName = ticketDetail.findViewWithTag("seat_name");
                                final TextView ticketId = ticketDetail.findViewWithTag("ticket_id");
                                final TextView ticketFileNumber = ticketDetail.findViewWithTag("ticket_file_number");
                                final LinearLayout seatMapLayout = ticketDetail.findViewWithTag("seat_map_container");
                                final ImageView seatMapImage = ticketDetail.findViewWithTag("seat_map_image");

                                // The seat map container starts hidden, though the image below is
                                // still loaded into it.
                                seatMapLayout.setVisibility(View.GONE);

                                //Display correct seat mal according to the application locale
                                if (Locale.FRANCE.getDisplayLanguage().equals(Locale.getDefault().getDisplayLanguage())) {
                                    // RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4 and
                                    // has no alpha channel, which halves the memory used by each
                                    // decoded map.
                                    Picasso.with(getActivity()).load(R.drawable.seat_map_fr).config(Bitmap.Config.RGB_565).into(seatMapImage);
                                } else {
                                    Picasso.with(getActivity()).load(R.drawable.seat_map).config(Bitmap.Config.RGB_565).into(seatMapImage);
                                }

                                // Stays null if deserialization throws, and then all text fields
                                // keep the layout's defaults.
                                TicketInfo ticketInfo = null;

                                try {
                                    ticketInfo = TxApiHelper.deserializeTicketInfo(ticketTransferHistories.get(j).getTicketInfo());
                                } catch (IllegalArgumentException e) {
                                    AppLogger.logError(getClass(), e, "Can not deserialize ticket info");
                                }
                                if (ticketInfo != null) {
                                    String category = ticketInfo.getCategory();
                                    // A null category is replaced by an empty string before
                                    // formatting, as gate, block, row and seat are below.
                                    if (category == null) {
                                        category = "";
                                    }
                                    AppUtils.setFormattedText(ticketCategory, "", category);
                                    // Shown with an "EUR: " prefix; an amount of exactly ".00" is
                                    // shown as "0.00", and any other value is passed unchanged.
                                    AppUtils.setFormattedText(ticketPrice, "EUR: ", ".00".equals(ticketInfo.getAmount()) ? "0.00" : ticketInfo.getAmount());
                                    AppUtils.setFormattedText(gateName, "", ticketInfo.getGate() == null ? "" : ticketInfo.getGate());
                                    AppUtils.setFormattedText(blockName, "", ticketInfo.getBlock() == null ? "" : ticketInfo.getBlock());
                                    AppUtils.setFormattedText(rowName, "", ticketInfo.getRow() == null ? "" : ticketInfo.getRow());
                                    AppUtils.setFormattedText(seatName, "", ticketInfo.getSeat() == null ? "" : ticketInfo.getSeat());
                                    // File number and ticket number are set directly, without the
                                    // null-to-empty handling used above.
                                    ticketFileNumber.setText(ticketInfo.getFileNumber());
                                    ticketId.setText(ticketInfo.getTicketNumber());
                                }
                            }
                        }
                    } else {
                        // Collapsing only hides the area; the built ticket views stay for the next
                        // expansion.
                        detailTransferredTicketInfo.setVisibility(View.GONE);
                        expandTransferredTicketBtn.setImageResource(R.drawable.ic_down);
                    }
                }
            });
        }
    }

    /**
     * Shows one of the two sibling screens and hides the other: callers pass GONE and VISIBLE to
     * open the contact detail, and VISIBLE and GONE to return to the list.
     */
    private void toggleDetailView(int listVisibility, int detailVisibility) {
        final SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.transferred_ticket_swipe_view);
        final ScrollView detailView = rootView.findViewById(R.id.transferred_ticket_detail_scroll_view);

        swipeRefreshLayout.setVisibility(listVisibility);
        detailView.setVisibility(detailVisibility);
    }

    @Override
    public void onStart() {
        // Each receiver registered here is unregistered in onStop(); a new instance is created on every
        // registration, so the unregister calls always use the latest one.
        super.onStart();
        //Register receiver to reload the fragment when there's new data are available
        registerRefreshReceiver();
        //Register back press listener of a tab
        registerBackReceiver();
        //Register receiver for contact permission check
        registerContactPermissionReceiver();
    }

    @Override
    public void onStop() {
        // Unregisters the instances created in the latest onStart; contactsReceiver is an
        // inherited field set by registerContactPermissionReceiver.
        super.onStop();
        //Unregister all registered receivers
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(backReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(contactsReceiver);
    }

    private void registerContactPermissionReceiver() {
        contactsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // The permission request is made only when READ_CONTACTS is not yet granted, so
                // repeated broadcasts do nothing once access has been given.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    requestContactsPermission();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        // This action alone triggers the contacts permission check for this tab.
        intentFilter.addAction("askContactPermissionInTransferredAction");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(contactsReceiver, intentFilter);
    }

    private void registerRefreshReceiver() {

        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Every refresh broadcast asks for a sync, which becomes a pending follow-up if
                // one is already running; the list itself is reloaded when the sync calls
                // onHistorySynced.
                startSync();

                // With this extra set to true, the fragment also leaves the contact detail and
                // shows the list again.
                if(intent.getBooleanExtra("RELOAD_TRANSFERRED_SCREEN", false)){
                    toggleDetailView(View.VISIBLE, View.GONE);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("refreshTabAction");
        // The general tab refresh and the refresh meant for this tab are handled the same way.
        intentFilter.addAction("refreshTransferredTabAction");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, intentFilter);
    }

    private void registerBackReceiver() {
        backReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // A back press first closes the contact detail if it is showing; only from the
                // list does it ask whether to exit.
                final ScrollView scrollView = rootView.findViewById(R.id.transferred_ticket_detail_scroll_view);
                if (scrollView.getVisibility() == View.VISIBLE) {
                    toggleDetailView(View.VISIBLE, View.GONE);
                } else {
                    final ConfirmDialog dialog = new ConfirmDialog(getContext(), true);
                    // The yes button finishes the hosting activity, the second button only
                    // dismisses the dialog, and the dismiss listener does nothing.
                    dialog.show(getString(R.string.warning_exit_title), getString(R.string.warning_exit_msg), getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            getActivity().finish();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(final DialogInterface dialog) {

                        }
                    });
                }
            }
        };
        // Registered with a single-action filter built inline, unlike the other two receivers.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(backReceiver, new IntentFilter("communicationWithTransferredFragmentAction"));
    }
}
