package com.mimerel.blockchain.mobile.android.uefa.screens.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mimerel.blockchain.mobile.android.uefa.ServerSession;
import com.mimerel.blockchain.mobile.android.uefa.UefaBlockchainApplication;
import com.mimerel.blockchain.mobile.android.uefa.helpers.security.SessionPreferences;
import com.mimerel.blockchain.mobile.android.uefa.lyon.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Test helper: a user registered and logged in against the replacement server, as Login leaves the
 * session, and HomeActivity opened with the network up, its ticket list loaded.
 */
final class HomeScreen {

    static final String OWN = "+33612345678";
    static final String FRIEND = "+33698765432";
    static final String UNREGISTERED = "+33611111111";
    static final String FIXED_LINE = "+33142685300";

    final UefaBlockchainApplication app = (UefaBlockchainApplication) RuntimeEnvironment.getApplication();
    final BackendServer server;
    final SessionPreferences prefs = new SessionPreferences(app);
    ActivityController<HomeActivity> controller;
    HomeActivity home;

    HomeScreen() throws Exception {
        server = ServerSession.start();
        ServerSession.register(app, OWN, "pass-1");
        ServerSession.logIn(app, OWN, "pass-1");
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        open();
    }

    /** Opens Home and waits for the ticket list the network broadcast asks for. */
    void open() throws InterruptedException {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        waitFor(() -> ((ViewGroup) tab(0).getView().findViewById(R.id.my_ticket_detail_pager)).getChildCount() > 0);
    }

    void close() {
        if (!home.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        server.stop();
        System.clearProperty("uefa.server");
    }

    @SuppressWarnings("unchecked")
    <T extends Fragment> T tab(int index) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment.getClass() == TAB_TYPES[index]) {
                return (T) fragment;
            }
        }
        throw new AssertionError("no tab " + index);
    }

    private static final Class<?>[] TAB_TYPES = {MyTicketFragment.class, TransferredTicketFragment.class,
            PendingTransferFragment.class, SettingsFragment.class, InfoFragment.class};

    /** Clicks the tab's icon in the tab strip, as a user does. */
    void clickTab(int index) {
        ViewGroup strip = (ViewGroup) ((ViewGroup) home.findViewById(R.id.my_ticket_tabs)).getChildAt(0);
        strip.getChildAt(index).performClick();
        idle();
    }

    /** Tab 0: the first ticket page's transfer button, then the contact search as typed. */
    ViewGroup searchContact(String text) {
        View root = tab(0).getView();
        ((Fragment) tab(0)).getChildFragmentManager().getFragments().get(0).getView()
                .findViewWithTag("button_transfer").performClick();
        ((TextView) root.findViewById(R.id.contact_search_edit_text)).setText(text);
        return root.findViewById(R.id.contact_container);
    }

    /** The footer's transfer button, then confirm on the card; waits for TicketTransferTask to end. */
    void confirmTransfer() throws InterruptedException {
        View root = tab(0).getView();
        root.findViewById(R.id.footer_transfer_button).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.confirmation_scroll_view).getVisibility());
        root.findViewById(R.id.footer_confirm_button).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
    }

    /** The device's contacts, as the contacts provider answers a search by name or number. */
    static class Contacts extends ContentProvider {
        static final List<String[]> ROWS = new ArrayList<>();

        /** Contacts readable, as after the user's grant, holding these rows. */
        static void install(String[]... rows) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
            ROWS.clear();
            ROWS.addAll(Arrays.asList(rows));
            Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (!uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                return null;
            }
            // Rows are {display_name, data1, contact_id}; the search matches the name or the number.
            List<String> columns = Arrays.asList("display_name", "data1", "contact_id");
            MatrixCursor cursor = new MatrixCursor(projection);
            String search = args[0].replace("%", "");
            for (String[] row : ROWS) {
                if (row[0].contains(search) || row[1].replace(" ", "").contains(search)) {
                    cursor.addRow(Arrays.stream(projection).map(column -> row[columns.indexOf(column)]).toArray());
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while background tasks work, until the condition holds (60 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
