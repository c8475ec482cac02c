package com.mimerel.blockchain.mobile.android.uefa.task;

import static com.mimerel.blockchain.mobile.android.uefa.task.BackendSession.PASSWORD;
import static com.mimerel.blockchain.mobile.android.uefa.task.BackendSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.mimerel.blockchain.mobile.android.uefa.UefaBlockchainApplication;
import com.mimerel.blockchain.mobile.android.uefa.dao.Log;
import com.mimerel.blockchain.mobile.android.uefa.dao.LogDao;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppUtils;
import com.mimerel.blockchain.mobile.android.uefa.json.CheckStatusResponse;
import com.mimerel.blockchain.mobile.android.uefa.json.RegisterResponse;
import com.mimerel.blockchain.mobile.android.uefa.json.UpdateDeviceResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** The account tasks against the replacement server: register, log in, new device, password, log report. */
@RunWith(RobolectricTestRunner.class)
public class AccountTasksTest {

    private static final String ADA = "+33612345678";
    private static final String BOB = "+33698765432";

    private BackendSession session;

    @Before
    public void start() throws Exception {
        session = new BackendSession();
    }

    @After
    public void stop() {
        session.stop();
    }

    @Test
    public void registerIssuesTheHeldTicketsAndRefusesATakenPhone() throws Exception {
        RegisterResponse registered = session.register(ADA);
        assertNotNull(registered.getUuid());
        assertEquals(2, registered.getNumberOfTickets());
        assertEquals(2, session.prefs.getNotifications());

        assertEquals(409, session.register(ADA).getCode());
    }

    @Test
    public void loginStoresTokensAndAnswersTheStatusOfThisWallet() throws Exception {
        session.register(ADA);
        CheckStatusResponse status = session.login(ADA, PASSWORD);
        assertEquals("OK", status.getStatus());
        assertEquals("King", status.getLastName());
        assertEquals(48, status.getEvent().getPendingTransferPeriod());
        assertNotNull(session.prefs.getAccessToken());
        assertNotNull(session.prefs.getRefreshToken());
        assertNotNull(session.prefs.getIdToken());

        assertNull(session.login(ADA, "wrong"));
    }

    @Test
    public void aWalletOfAnotherDeviceIsInvalidUntilTheDeviceIsUpdated() throws Exception {
        session.register(BOB);
        session.register(ADA);
        assertEquals("INVALID_WALLET", session.login(BOB, PASSWORD).getStatus());

        AtomicReference<UpdateDeviceResponse> reply = new AtomicReference<>();
        UpdateDeviceResponse device = await(new UpdateDeviceTask(session.app, reply::set).execute(), reply);
        assertNotNull(device.getHidRegistrationCode());
        session.prefs.setIdentifier(device.getUuid());

        assertEquals("OK", session.login(BOB, PASSWORD).getStatus());
    }

    @Test
    public void resetPasswordRetiresTheOldOne() throws Exception {
        session.register(ADA);
        AtomicReference<String> reply = new AtomicReference<>();
        assertNotNull(await(new ResetPasswordTask(session.app, ADA, reply::set).execute(), reply));

        assertNull(session.login(ADA, PASSWORD));
    }

    @Test
    public void logReportSendsTheStoredRowsAndDeletesThem() throws Exception {
        session.signIn(ADA);
        LogDao logs = session.app.getLogDao2();
        Log log = new Log();
        log.setMessage("Registration OK");
        log.setIsPending(false);
        logs.insert(log);

        AtomicReference<String> reply = new AtomicReference<>();
        String body = await(new LogReportTask(session.app, UefaBlockchainApplication.phoneNumber, reply::set)
                .executeOnExecutor(AppUtils.executor), reply);
        assertEquals("{\"received\":1}", body);
        assertEquals(0, logs.count());
    }
}
