package com.milavio;

import android.net.Uri;

import com.milavio.server.AppServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Starts the app's server stand-in where the server_base_url setting points, once for all tests,
 * and waits for the app's background work.
 */
public final class TestSupport {

    private static AppServer server;

    public static synchronized AppServer server() throws IOException {
        if (server == null) {
            Uri baseUrl = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_base_url));
            server = new AppServer(baseUrl.getPort());
            server.start();
        }
        return server;
    }

    /** Runs AsyncTask work on the calling thread, so a test sees its result once the main looper idles. */
    public static void runAsyncTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting");
        }
    }
}
