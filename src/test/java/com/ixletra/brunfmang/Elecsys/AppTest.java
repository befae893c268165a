package com.ixletra.brunfmang.Elecsys;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.ixletra.brunfmang.Elecsys.Activities.LoginActivity;
import com.ixletra.brunfmang.watchdogpc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stub.server.ApiServer;

/** Starts the stand-in API for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start(0, Paths.get("stubs/server/data"));
        System.setProperty("api.production", "http://localhost:" + server.port() + "/api/");
        System.setProperty("api.beta", "http://localhost:" + server.port() + "/beta/api/");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (the app's AsyncTasks run on real threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Signs in through the launcher activity as a user does; returns the intent of the screen it opens. */
    protected Intent signIn(String user, String password) {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.input_username)).setText(user);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    protected static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last request the stand-in recorded on the route (any method), or null. */
    protected ApiServer.Recorded last(String route) {
        return last(null, route);
    }

    /** The last request the stand-in recorded with the method (null for any) on the route, or null. */
    protected ApiServer.Recorded last(String method, String route) {
        ApiServer.Recorded found = null;
        synchronized (server.requests()) {
            for (ApiServer.Recorded r : server.requests())
                if ((method == null || r.method.equals(method)) && r.route.equalsIgnoreCase(route)) found = r;
        }
        return found;
    }
}
