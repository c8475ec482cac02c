/*
 * Drives the account screens from the launcher as a user would, against a backend server started
 * for each test. Setup starts the server, runs task background work inline while results still
 * come on the main looper, and grants location so Splash does not ask for it. Screens are reached
 * through Launcher, which closes finished screens and opens the next started activity. Teardown
 * closes all screens before stopping the server. The helpers set field text and click views; a
 * click idles the main looper so its handlers and posted results have run before the next
 * assertion.
 */
package com.mimerel.blockchain.mobile.android.uefa.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.mimerel.blockchain.mobile.android.uefa.ServerSession;
import com.mimerel.blockchain.mobile.android.uefa.UefaBlockchainApplication;
import com.mimerel.blockchain.mobile.android.uefa.helpers.config.ServerConfig;
import com.mimerel.blockchain.mobile.android.uefa.helpers.security.SessionPreferences;
import com.mimerel.blockchain.mobile.android.uefa.json.CheckStatusResponse;
import com.mimerel.blockchain.mobile.android.uefa.lyon.R;
import com.mimerel.blockchain.mobile.android.uefa.screens.ticket.HomeActivity;
import com.mimerel.blockchain.mobile.android.uefa.task.LoginTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.BackendServer;

/**
 * The account jobs from the launcher as a user does them, against the replacement server: register,
 * log in, reset password, the hidden environment switch, and the terms screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private static final String PHONE = "+33612345678";
    private static final String PASSWORD = "Secret123";

    private final UefaBlockchainApplication app = (UefaBlockchainApplication) RuntimeEnvironment.getApplication();
    /**
     * Reads the session that the screens store, so tests can check what registering or logging in
     * saved.
     */
    private final SessionPreferences keystore = new SessionPreferences(app);
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = ServerSession.start();
        // Each task's background work runs as it is started; its result still comes on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Granted up front so Splash goes straight on instead of showing its location dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        // Screens are closed before the server stops, so none is left open into the next test.
        Launcher.closeAll();
        server.stop();
        System.clearProperty("uefa.server");
    }

    @Test
    public void registerChecksTheFormThenMakesTheAccountLogsInAndShowsTheTicketIssuanceThenHome() throws Exception {
        Activity register = Launcher.next(Launcher.launch());
        // A phone of only "+33 6" is too short, so the form must show the phone format error and
        // start no activity.
        fillRegisterForm(register, "+33 6");
        click(register, R.id.register_button);
        // The click starts the push-token registration, so the registration has to run after it,
        // never before.
        Launcher.registerPushToken();
        assertEquals(register.getString(R.string.phone_wrong_format_error_msg),
                String.valueOf(((TextInputLayout) register.findViewById(R.id.phone_number_container)).getError()));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Typed with spaces, yet the stored username is expected in the compact form.
        type(register, R.id.phone_number, "+33 6 12 34 56 78");
        click(register, R.id.register_button);
        Launcher.registerPushToken();

        assertEquals(PHONE, keystore.getUsername());
        assertEquals("Ada", keystore.getFirstName());
        assertNotNull(keystore.getUserId());
        // A successful registration leaves the draft table empty, while the failed one below
        // leaves a draft that fills the form again.
        assertTrue(app.getRegisterInfoDao().loadAll().isEmpty());
        // The server issues the two tickets held for this phone: their progress, then Home.
        assertEquals(ProgressingTicketActivity.class, Launcher.follow().getClass());
        // Two minutes of looper time let the progress screen's delayed steps run until it starts
        // Home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerWithAUsedPhoneShowsAlreadyHaveAccountAndTheDraftFillsTheFormAgain() throws Exception {
        // The phone already has an account, under another password.
        ServerSession.register(app, PHONE, "Other123");
        Activity register = Launcher.next(Launcher.launch());
        fillRegisterForm(register, PHONE);
        click(register, R.id.register_button);
        Launcher.registerPushToken();
        assertEquals(register.getString(R.string.already_have_account_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        Activity again = Launcher.open(new Intent(app, RegisterActivity.class)).get();
        assertEquals("Ada", text(again, R.id.first_name));
        assertEquals(PHONE, text(again, R.id.phone_number));
        // The picker was given month 4 and day 17 of 1990, which the field shows as "17.05.1990".
        assertEquals("17.05.1990", text(again, R.id.date_of_birth));
    }

    @Test
    public void loginWithAWrongPasswordFailsThenOnANewDeviceUpdatesTheWalletAndOpensHome() throws Exception {
        ServerSession.register(app, PHONE, PASSWORD);
        Activity login = openLogin();
        type(login, R.id.login_phone_number, PHONE);
        type(login, R.id.login_password, "Wrong123");
        click(login, R.id.sign_in_button);
        Launcher.registerPushToken();
        assertEquals(login.getString(R.string.login_fail_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        type(login, R.id.login_password, PASSWORD);
        click(login, R.id.sign_in_button);
        Launcher.registerPushToken();

        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(PHONE, keystore.getUsername());
        assertNotNull(keystore.getUserId());
        assertEquals(keystore.getUserId(), UefaBlockchainApplication.userId);
        assertEquals(keystore.getIdToken(), UefaBlockchainApplication.idToken);
        // The check is only that the "ks" preferences hold a "hid" key after logging in.
        assertTrue(app.getSharedPreferences("ks", 0).contains("hid"));
        // The stored wallet id is now this user's wallet.
        assertEquals("OK", new LoginTask(app, PHONE, PASSWORD, "push", response -> { }).execute().get().getStatus());
    }

    @Test
    public void loginAnsweredWithAnotherStatusFailsAndFreesTheScreen() throws Exception {
        Activity login = openLogin();
        UefaBlockchainApplication.phoneNumber = PHONE; // as doLogin leaves it for LoginTask's answer
        ((LoginActivity) login).onLoginResult(CheckStatusResponse.fromJson("{\"status\":\"LOCKED\"}"));
        // The sign-in button is enabled again after the failure, so the user can retry.
        assertTrue(login.findViewById(R.id.sign_in_button).isEnabled());
        assertEquals(login.getString(R.string.login_fail_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void resetPasswordChecksThePhoneLiveThenTellsSuccessOrFailure() throws Exception {
        ServerSession.register(app, PHONE, PASSWORD);
        Activity login = openLogin();
        click(login, R.id.reset_password_button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView phone = dialog.findViewById(R.id.reset_pass_edit_text);
        TextInputLayout container = dialog.findViewById(R.id.reset_pass_container);
        // The error appears while the text changes, before OK is pressed: a short number sets it
        // and a full number clears it.
        phone.setText("+33 6");
        assertNotNull(container.getError());
        phone.setText(PHONE);
        assertNull(container.getError());
        // The number is registered, so the reset succeeds and shows the success toast once the
        // looper runs the result.
        dialog.findViewById(R.id.ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(login.getString(R.string.reset_pass_success_msg), ShadowToast.getTextOfLatestToast());

        click(login, R.id.reset_password_button);
        dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.reset_pass_edit_text)).setText("+33611111111");
        dialog.findViewById(R.id.ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(login.getString(R.string.reset_pass_fail_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void threeTapsShowTheEnvironmentSpinnerWhoseChoiceSplashAppliesOnTheNextStart() throws Exception {
        Activity login = openLogin();
        Spinner environments = login.findViewById(R.id.env_spinner);
        for (int tap = 0; tap < 3; tap++) {
            click(login, R.id.welcome_person_text_view);
        }
        assertEquals(View.VISIBLE, environments.getVisibility());
        // Selected without animation; the 100 ms of looper time lets the selection listener store
        // the environment.
        environments.setSelection(LoginActivity.SPINNER_INDEX_FOR_VAL1, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(LoginActivity.VAL1, keystore.getEnvironment());

        // Every environment holds the same addresses: the stored name is what differs. Splash applies
        // it (the settings leave the test server's) and Login shows it chosen again.
        ServerConfig.setCurrentApiUrl("http://localhost:" + server.getPort() + "/api/");
        Activity register = Launcher.next(Launcher.launch());
        assertEquals(ServerConfig.val1ApiUrl, ServerConfig.getCurrentApiUrl());
        click(register, R.id.to_sign_in_button);
        assertEquals(LoginActivity.VAL1, ((Spinner) Launcher.follow().findViewById(R.id.env_spinner)).getSelectedItem());
    }

    @Test
    public void termsAcceptOnlyWhileCheckedOpensThePictureStepsAndDeclineGoesToRegister() throws Exception {
        Activity terms = Launcher.open(new Intent(app, TermsAndConditionsActivity.class)).get();
        assertTrue(text(terms, R.id.terms_conditions_text).startsWith("Terms and conditions"));
        Button accept = terms.findViewById(R.id.accept_button);
        CheckBox agree = terms.findViewById(R.id.agree_checkbox);
        // Accept follows the checkbox: enabled when checked, disabled when unchecked, then checked
        // once more before the click.
        assertFalse(accept.isEnabled());
        agree.performClick();
        assertTrue(accept.isEnabled());
        agree.performClick();
        assertFalse(accept.isEnabled());
        agree.performClick();
        accept.performClick();
        assertEquals(PictureRequirementActivity.class, Launcher.follow().getClass());

        // A fresh terms screen for the decline path.
        terms = Launcher.open(new Intent(app, TermsAndConditionsActivity.class)).get();
        click(terms, R.id.decline_button);
        assertEquals(RegisterActivity.class, Launcher.follow().getClass());
    }

    /** Login as a user reaches it without a session: Register first, then its "to sign in". */
    private Activity openLogin() throws Exception {
        click(Launcher.next(Launcher.launch()), R.id.to_sign_in_button);
        return Launcher.follow();
    }

    /**
     * Fills every field with a valid value except the phone, which the caller supplies, so the
     * phone alone decides whether the form is accepted.
     */
    private void fillRegisterForm(Activity register, String phone) {
        ((RadioButton) register.findViewById(R.id.radio_ms)).performClick();
        type(register, R.id.first_name, "Ada");
        type(register, R.id.last_name, "King");
        type(register, R.id.email, "ada@example.org");
        click(register, R.id.date_picker);
        CalendarDatePickerDialogFragment picker = (CalendarDatePickerDialogFragment) ((AppCompatActivity) register)
                .getSupportFragmentManager().findFragmentByTag("fragment_date_picker_name");
        // Picks the date in the dialog fragment the date field opened, then presses done and idles
        // so the field shows the chosen date.
        picker.onDayOfMonthSelected(1990, 4, 17);
        picker.getDialog().findViewById(R.id.done_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) register.findViewById(R.id.nationality)).setSelection(1);
        type(register, R.id.phone_number, phone);
        type(register, R.id.pincode, "123456");
        type(register, R.id.password, PASSWORD);
        ((CheckBox) register.findViewById(R.id.agree_checkbox)).setChecked(true);
    }

    /**
     * Setting the text fires the field's text watchers as typing would, which the live phone check
     * relies on.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
