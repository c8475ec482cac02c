package com.mimerel.blockchain.mobile.android.uefa.task;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.mimerel.blockchain.mobile.android.uefa.UefaBlockchainApplication;
import com.mimerel.blockchain.mobile.android.uefa.ServerSession;
import com.mimerel.blockchain.mobile.android.uefa.helpers.security.SessionPreferences;
import com.mimerel.blockchain.mobile.android.uefa.json.CheckStatusResponse;
import com.mimerel.blockchain.mobile.android.uefa.json.RegisterResponse;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;

/**
 * Test helper: the replacement server in-process on a free port with the app pointed at it, and the
 * register and login steps as RegisterActivity and LoginActivity run them, storing what they store.
 */
final class BackendSession {

    static final String PASSWORD = "pw-1";

    final UefaBlockchainApplication app = (UefaBlockchainApplication) RuntimeEnvironment.getApplication();
    final SessionPreferences prefs = new SessionPreferences(app);
    private final BackendServer server;

    BackendSession() throws Exception {
        server = ServerSession.start();
    }

    void stop() {
        server.stop();
        System.clearProperty("uefa.server");
    }

    /** Waits for a started task's background work, then runs its onPostExecute on the main looper. */
    static <T> T await(AsyncTask<Void, Void, ?> task, AtomicReference<T> reply) throws Exception {
        task.get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return reply.get();
    }

    /** RegisterActivity: RegisterTask, then on success the credentials and wallet it stores. */
    RegisterResponse register(String phone) throws Exception {
        AtomicReference<RegisterResponse> reply = new AtomicReference<>();
        RegisterResponse response = await(new RegisterTask(app, "", "Ada", "King", null, "ada@example.org", null, null,
                null, prefs.getSocialNetwork(), phone, PASSWORD, "", "", reply::set).execute(), reply);
        if (response != null && response.getCode() != 409) {
            prefs.saveCredentials(response.getUsername(), response.getPassword(), response.getUuid(), "");
            prefs.setCode(String.valueOf(0));
            prefs.setDeviceId(response.getHidRegistrationCode());
            UefaBlockchainApplication.phoneNumber = response.getUsername();
        }
        return response;
    }

    /** LoginActivity: LoginTask, then the user id it stores on either status. */
    CheckStatusResponse login(String phone, String password) throws Exception {
        UefaBlockchainApplication.phoneNumber = phone;
        AtomicReference<CheckStatusResponse> reply = new AtomicReference<>();
        CheckStatusResponse response = await(new LoginTask(app, phone, password, prefs.getSocialNetwork(), reply::set)
                .execute(), reply);
        if (response != null) {
            prefs.setUserId(response.getUserId());
            UefaBlockchainApplication.pin = response.getUserId();
        }
        return response;
    }

    /** A registered and logged-in user on this device. */
    CheckStatusResponse signIn(String phone) throws Exception {
        register(phone);
        return login(phone, PASSWORD);
    }
}
