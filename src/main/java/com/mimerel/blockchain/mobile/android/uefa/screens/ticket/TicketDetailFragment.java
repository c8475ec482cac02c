/*
 * Renders one ticket as a page inside the parent MyTicketFragment. It shows the owner's name and
 * avatar and the seat and price details decoded from the serialized ticket info. It shows either a
 * seat map or, once a decrypted barcode for this ticket and user is stored, a QR code built in the
 * background. The parent provides swipe-to-refresh handling, a countdownTextViews collection that
 * receives this page's clock view, and the handler for taps on the ticket icon. Transfer taps go
 * to the ActionListener set from outside. A SCROLL_DETAIL_TICKET_TO_TOP local broadcast scrolls
 * the page to the top, and its receiver is held from onCreate to onDestroy.
 */
package com.mimerel.blockchain.mobile.android.uefa.screens.ticket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.mimerel.blockchain.mobile.android.uefa.UefaBlockchainApplication;
import com.mimerel.blockchain.mobile.android.uefa.dao.DecryptedTicketBarcode;
import com.mimerel.blockchain.mobile.android.uefa.dao.DecryptedTicketBarcodeDao;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppUtils;
import com.mimerel.blockchain.mobile.android.uefa.helpers.ResourceUtils;
import com.mimerel.blockchain.mobile.android.uefa.json.TicketResponse;
import com.mimerel.blockchain.mobile.android.uefa.lyon.R;
import com.mimerel.blockchain.mobile.android.uefa.task.QrCodeBitmapTask;
import com.mimerel.blockchain.txapi.phone.TxApiHelper;
import com.mimerel.blockchain.txapi.phone.types.TicketInfo;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * One page of a multi-ticket view. setTicketResponse, setTicketIndex, setTicketCount and
 * setActionListener must be called before onViewCreated(View, Bundle) runs, because it reads them
 * once.
 */
public class TicketDetailFragment extends ContactsPermissionFragment {

    /**
     * When null, onViewCreated leaves the inflated layout exactly as inflated.
     */
    private TicketResponse ticketResponse;
    private ActionListener actionListener;
    /**
     * These four values are copies taken in onCreateView; later changes to the session or the
     * static fields reach this page only when its view is inflated again.
     */
    private String firstName;
    private String lastName;
    private String avatarUrl;
    private String ticketType;
    /**
     * Parent fragment, cast in onCreateView, used for refreshing, the countdown views and the icon
     * tap.
     */
    private MyTicketFragment detailHost;
    private BroadcastReceiver scrollReceiver;
    /**
     * Zero-based; the multi_ticket string receives ticketIndex+1 and ticketCount, so index 0 of 3
     * is passed as 1 and 3.
     */
    private int ticketIndex;
    private int ticketCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs the base onActivityCreated, which sets application, host and userSession;
        // onViewCreated later uses application and userSession.
        super.onActivityCreated(savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_my_ticket_detail, container, false);
        // The owner's names as stored at login or registration, read at inflate time; the avatar and
        // ticket type are copies of the static fields.
        firstName = userSession.getFirstName();
        lastName = userSession.getLastName();
        avatarUrl = UefaBlockchainApplication.avatarUrl;
        ticketType = UefaBlockchainApplication.ticketType;
        // Throws ClassCastException unless getParentFragment() returns a MyTicketFragment.
        detailHost = (MyTicketFragment)getParentFragment();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each call puts a new receiver in scrollReceiver, and onDestroy() hands back the current one.
        registerScrollReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the receiver held in scrollReceiver, which is the one set by the last
        // registerScrollReceiver call.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(scrollReceiver);
    }

    private void registerScrollReceiver(){
        scrollReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Uses rootView, which exists only after onCreateView, while the receiver is live
                // from onCreate on.
                rootView.findViewById(R.id.ticket_detail_scroll_view).scrollTo(0, 0);
            }
        };
        // Every page registers for the same action, so one broadcast scrolls all live pages to the
        // top at once.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(scrollReceiver, new IntentFilter("SCROLL_DETAIL_TICKET_TO_TOP"));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(ticketResponse != null) {
            SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.my_ticket_detail_swipe_view);
            // Without a network the spinner is stopped here at once; with one, the parent reloads
            // and stopping the spinner is left to that path.
            AppUtils.setupSwipeRefresh(getActivity(), swipeRefreshLayout, new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (!AppUtils.checkNetwork(getActivity(), "", "", false)) {
                        swipeRefreshLayout.setRefreshing(false);
                    } else {
                        detailHost.refreshTickets();
                    }
                }
            });

            // Java concatenation turns a null first or last name into the text "null".
            String ticketOwner = firstName + " " + lastName;
            DecryptedTicketBarcodeDao dao = application.getDecryptedTicketBarcodeDao();
            // Views are found by tag, not by id; a tag missing from the layout gives null and the
            // first use of that view throws.
            ImageView ticketOwnerAvatar = (ImageView) rootView.findViewWithTag("ticket_owner_avatar");
            ImageView ticketIcon = (ImageView) rootView.findViewWithTag("ticket_icon");
            TextView ticketCategory = (TextView) rootView.findViewWithTag("ticket_category");
            TextView ticketPrice = (TextView) rootView.findViewWithTag("ticket_price");
            TextView ticketGate = (TextView) rootView.findViewWithTag("gate_name");
            TextView ticketBlock = (TextView) rootView.findViewWithTag("block_name");
            TextView ticketRow = (TextView) rootView.findViewWithTag("row_name");
            TextView ticketSeat = (TextView) rootView.findViewWithTag("seat_name");
            TextView tickelOwnerName = (TextView) rootView.findViewWithTag("ticket_owner");
            TextView ticketClock = (TextView) rootView.findViewWithTag("barcode_clock");
            TextView ticketNumber = (TextView) rootView.findViewWithTag("ticket_id");
            TextView ticketFileNumber = (TextView) rootView.findViewWithTag("ticket_file_number");
            TextView ticketActiveInfo = (TextView) rootView.findViewWithTag("active_info");
            TextView ticketSequence = (TextView) rootView.findViewWithTag("ticket_number");
            Button buttonTransfer = (Button) rootView.findViewWithTag("button_transfer");
            ProgressBar progressBar = (ProgressBar) rootView.findViewWithTag("load_barcode_image_progress_bar");
            LinearLayout ticketInfoContainer = (LinearLayout) rootView.findViewWithTag("ticket_info_container");
            LinearLayout mapContainer = (LinearLayout) rootView.findViewWithTag("seat_map_container");
            LinearLayout barcodeContainer = (LinearLayout) rootView.findViewWithTag("barcode_container");
            ImageView seatMapImage = (ImageView) rootView.findViewWithTag("seat_map_image");
            ImageView barcodeImage = (ImageView) rootView.findViewWithTag("barcode");
            RelativeLayout ticketHeaderContainer = (RelativeLayout) rootView.findViewWithTag("ticket_header_container");
            TextView barcodeString = (TextView) rootView.findViewWithTag("barcode_number");

            ticketSequence.setText(getString(R.string.multi_ticket, ticketIndex+1, ticketCount));
            // Only adds this page's clock view to the parent's collection; this fragment never
            // sets the clock text itself.
            detailHost.countdownTextViews.add(ticketClock);

            final String category;
            int eventId;
            String ticketInfoStr = ticketResponse.getTicketInfo();
            TicketInfo ticketInfo;
            try {
                // Only IllegalArgumentException is caught; in that case the detail views keep
                // their layout text, category is null and eventId is 0.
                ticketInfo = TxApiHelper.deserializeTicketInfo(ticketResponse.getTicketInfo());
            } catch (IllegalArgumentException e) {
                AppLogger.logError(getClass(), e, "Can not deserialize ticket info");
                ticketInfo = null;
            }
            if(ticketInfo != null) {
                category = ticketInfo.getCategory();
                // A null event id counts as 0; a non-numeric one makes Integer.valueOf throw
                // NumberFormatException.
                eventId = Integer.valueOf(ticketInfo.getEventId() == null ? "0" : ticketInfo.getEventId());
                AppUtils.setFormattedText(ticketCategory, "", category == null ? "" : category);
                // An amount of exactly ".00" is shown as "0.00"; every other value, null included,
                // is passed on unchanged after the "EUR: " prefix.
                AppUtils.setFormattedText(ticketPrice, "EUR: ", ".00".equals(ticketInfo.getAmount()) ? "0.00" : ticketInfo.getAmount());
                AppUtils.setFormattedText(ticketGate, "", ticketInfo.getGate() == null ? "" : ticketInfo.getGate());
                AppUtils.setFormattedText(ticketBlock, "", ticketInfo.getBlock() == null ? "" : ticketInfo.getBlock());
                AppUtils.setFormattedText(ticketRow, "", ticketInfo.getRow() == null ? "" : ticketInfo.getRow());
                AppUtils.setFormattedText(ticketSeat, "", ticketInfo.getSeat() == null ? "" : ticketInfo.getSeat());
                ticketFileNumber.setText(ticketInfo.getFileNumber());
                ticketNumber.setText(ticketInfo.getTicketNumber());
            } else {
                category = null;
                eventId = 0;
            }

            // Same display-language test as the info screen: any French locale selects the French
            // seat map. RGB_565 uses two bytes per pixel and has no alpha channel.
            if(Locale.FRANCE.getDisplayLanguage().equals(Locale.getDefault().getDisplayLanguage())){
                Picasso.with(getActivity()).load(R.drawable.seat_map_fr).config(Bitmap.Config.RGB_565).into(seatMapImage);
            } else {
                Picasso.with(getActivity()).load(R.drawable.seat_map).config(Bitmap.Config.RGB_565).into(seatMapImage);
            }
            // Seat map shown and barcode hidden are the defaults; the block below switches them
            // only when a barcode row is stored.
            mapContainer.setVisibility(View.VISIBLE);
            barcodeContainer.setVisibility(View.GONE);
            // Matches the trimmed ticket id together with the session's user id, so barcodes
            // stored on the device for another user are not shown.
            final List<DecryptedTicketBarcode> barcodes = dao.queryBuilder().where(DecryptedTicketBarcodeDao.Properties.TicketId.eq(ticketResponse.getTicketId().trim()),
                    DecryptedTicketBarcodeDao.Properties.UserId.eq(userSession.getUserId())).list();
            if (!barcodes.isEmpty()) {
                ticketHeaderContainer.setBackground(ResourceUtils.getDrawable(getActivity(), R.drawable.ticket_header));
                ticketHeaderContainer.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                buttonTransfer.setVisibility(View.GONE);
                ticketActiveInfo.setVisibility(View.VISIBLE);
                // Only the first matching row is used, for the channel, the open time formatted as
                // HH:mm:ss and the QR content.
                ticketActiveInfo.setText(getString(R.string.activated_at_channel,
                        barcodes.get(0).getChannel(),
                        new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(barcodes.get(0).getDateOpen())));

                QrCodeBitmapTask.QrBitmapListener listener = new QrCodeBitmapTask.QrBitmapListener() {
                    @Override
                    public void onQrBitmapReady(Bitmap qrBitmap) {
                        progressBar.setVisibility(View.GONE);
                        barcodeImage.setImageBitmap(qrBitmap);
                        final String originalBarcode = barcodes.get(0).getDecryptedBarcode().trim();
                        // Inserts a space after every full group of four characters: "ABCDEFGHIJ"
                        // becomes "ABCD EFGH IJ", and a length that is a multiple of four leaves a
                        // trailing space.
                        final String newBarcode = originalBarcode.replaceAll("(.{4})", "$1 ");
                        barcodeString.setText(newBarcode);
                    }
                };

                // The task encodes the untrimmed barcode, while the text shown in the listener is
                // the trimmed one; it runs on AppUtils.executor.
                QrCodeBitmapTask task = new QrCodeBitmapTask(getContext(), barcodes.get(0).getDecryptedBarcode(), listener);
                task.executeOnExecutor(AppUtils.executor);
                mapContainer.setVisibility(View.GONE);
                barcodeContainer.setVisibility(View.VISIBLE);
            }

            // Only the static avatar bitmap is used here; when it is null, the layout's own image
            // stays.
            if(UefaBlockchainApplication.avatarBitmap != null){
                ticketOwnerAvatar.setImageBitmap(UefaBlockchainApplication.avatarBitmap);
            }
            ticketIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap on the ticket icon hands the parent this page's views and ticket
                    // data; what changes in response is decided there.
                    detailHost.onSecretTap(mapContainer,
                            barcodeContainer,
                            ticketHeaderContainer,
                            ticketActiveInfo,
                            eventId,
                            buttonTransfer,
                            ticketResponse.getTicketId().trim(),
                            ticketInfoStr,
                            ticketResponse.getTicketState());
                }
            });
            tickelOwnerName.setText(ticketOwner);
            buttonTransfer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // actionListener must already be set; this passes the untrimmed ticket id,
                    // unlike the trimmed id used for the barcode query and the icon tap.
                    actionListener.onTransferRequested(ticketResponse.getTicketId(),
                            category,
                            ticketInfoStr,
                            (Button)v);
                }
            });
        }
    }

    @Override
    public void onContactsGranted() {
    }

    public interface ActionListener {
        /**
         * The tapped button is passed along with the ticket data to whoever implements the
         * transfer.
         */
        void onTransferRequested(String ticketId, String category, String ticketInfo, Button button);
    }

    public void setActionListener(ActionListener actionListener){
        this.actionListener = actionListener;
    }

    /**
     * Like the other setters, this only has an effect when called before onViewCreated; a page
     * already built is not refreshed.
     */
    public void setTicketResponse(TicketResponse ticketResponse){
        this.ticketResponse = ticketResponse;
    }

    public void setTicketIndex(int ticketIndex){
        this.ticketIndex = ticketIndex;
    }

    public void setTicketCount(int ticketCount){
        this.ticketCount = ticketCount;
    }

}
