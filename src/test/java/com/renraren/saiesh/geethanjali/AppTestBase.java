package com.renraren.saiesh.geethanjali;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.Callable;
import se.simbio.encryption.Encryption;

import server.AppHostRouter;
import server.CampusServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs each test against a fresh stand-in server, with the app's hosts pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected CampusServer server;

    @Before
    public void startServer() throws Exception {
        server = CampusServer.start(0);
        System.setProperty("campus.server", "127.0.0.1:" + server.port());
        AppHostRouter.install();
    }

    /** Glide outlives a test's application and looper: a new process would start a new one. */
    @After
    public void stopServer() {
        server.stop();
        Glide.tearDown();
    }

    /** Lets the main looper and the app's background requests run until the condition holds. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Stores a login as LoginActivity does after a good login, from the server's record. */
    protected void storeLogin(String roll) {
        Map<String, String> user = server.user(roll);
        Encryption cipher = Encryption.getDefault("<cipher-secret>", "<cipher-secret>", new byte[16]);
        prefs().edit()
                .putString("nm", cipher.encryptOrNull(user.get("name")))
                .putString("rln", cipher.encryptOrNull(roll))
                .putString("crds", cipher.encryptOrNull(user.get("password")))
                .putString("db", cipher.encryptOrNull(user.get("dob")))
                .putString("eml", cipher.encryptOrNull(user.get("email")))
                .putString("mle", cipher.encryptOrNull(user.get("mobile")))
                .putString("ige", cipher.encryptOrNull(user.get("image")))
                .putString("pn", cipher.encryptOrNull(user.get("pin")))
                .putString("tpe", cipher.encryptOrNull(user.get("type")))
                .putString("bnble", cipher.encryptOrNull(user.get("bus")))
                .commit();
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Geethanjali", Context.MODE_PRIVATE);
    }

    protected static String stored(String key) {
        return Encryption.getDefault("<cipher-secret>", "<cipher-secret>", new byte[16]).decryptOrNull(prefs().getString(key, null));
    }

    /** Writes a small PNG, as a picture the user picks or uCrop's output. */
    protected static File png(File file) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** Starts the activity that the given one started, as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName() + ", not " + type.getName());
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
