/*
 * Tests cloud sync, playing two devices with one Robolectric app. After an upload, the account's
 * profile folder is renamed aside so the next sign-in starts with no local data, and folders are
 * later swapped so a launch sees the other device's copy. Server state is read straight from
 * CloudBackend's rows and objects. The tests cover download on a fresh sign-in, deletion reaching
 * the server and the stale device, and a pull that succeeds after its token expired.
 */
package com.ixrizo.app;

import static com.ixrizo.app.Host.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;

import fisherman.CloudBackend;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncTest {
    /**
     * JUnit builds a new instance per test method, so each test gets its own nanoTime-stamped
     * account.
     */
    final CloudBackend cloud; final String email = "lucas" + System.nanoTime() + "@example.com";
    public SyncTest() throws Exception { cloud = cloud(); }
    /**
     * Runs even when a test fails, so a zero token lifetime never carries into later tests.
     */
    @After public void longTokens() { System.clearProperty("fisherman.cloud.expires"); }

    /** Device A records a public catch with a photo, uploads it from the account panel and signs out. */
    MainActivity uploaded() throws Exception {
        account(cloud, email, "Lucas"); MainActivity app = launch().get(); signIn(app, email, "secreto123");
        CatchTest.recordCatch(app, true, true);
        // The positive button of the account panel starts the upload, which is done when the toast
        // reports one uploaded catch.
        tap(app, "Mi cuenta / My account"); press(DialogInterface.BUTTON_POSITIVE);
        until(() -> "Capturas subidas: 1".equals(ShadowToast.getTextOfLatestToast()));
        return app;
    }
    /** Signs out from the panel and moves the account's folder aside, so the next sign-in is a fresh install. */
    static File signOutAndSetAside(MainActivity app, String name) {
        // The profile path is taken before signing out. A failed rename fails the test, and the
        // moved folder is returned so a test can put it back.
        File profile = app.profile(), aside = new File(app.getFilesDir(), name);
        tap(app, "Mi cuenta / My account"); press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(profile.renameTo(aside)); return aside;
    }

    @Test public void uploadedCatchReachesAFreshInstallOnSignIn() throws Exception {
        MainActivity app = uploaded(); String user = app.account;
        JSONObject row = cloud.rows(user).get(0); String id = row.getString("id");
        // The uploaded row keeps the species in data but no photo field. The photo is referenced
        // by photo_path, and a second "-public" object is stored beside it.
        assertEquals("Trucha marrón", row.getJSONObject("data").getString("species")); assertFalse(row.getJSONObject("data").has("photo"));
        assertEquals(user + "/" + id + ".jpg", row.getString("photo_path"));
        assertTrue(cloud.objects(user).contains(user + "/" + id + "-public.jpg"));
        // The original photo bytes are read before the folder is moved, to compare with the
        // downloaded copy.
        byte[] photo = Files.readAllBytes(new File(app.photos(), app.records.getJSONObject(0).getString("photo")).toPath());
        signOutAndSetAside(app, "device-a");
        signIn(app, email, "secreto123");
        // With no local folder the catch can only come from the pull that follows sign-in.
        until(() -> app.records.length() == 1);
        JSONObject item = app.records.getJSONObject(0);
        assertEquals(id, item.getString("cloud_id")); assertEquals("Trucha marrón", item.getString("species")); assertEquals(-53.786, item.getDouble("lat"), 1e-9);
        assertArrayEquals(photo, Files.readAllBytes(new File(app.photos(), item.getString("photo")).toPath()));
        // A further launch must load exactly one record, so the pulled catch is kept locally and
        // not added twice.
        assertEquals(1, launch().get().records.length());
    }

    @Test public void deletionReachesTheServerAndTheOtherDevice() throws Exception {
        MainActivity app = uploaded(); String user = app.account, id = cloud.rows(user).get(0).getString("id");
        File deviceA = signOutAndSetAside(app, "device-a");
        signIn(app, email, "secreto123"); until(() -> app.records.length() == 1);
        tap(app, "Mis capturas / My catches"); tap(app, "Borrar"); press(DialogInterface.BUTTON_POSITIVE);
        // Deletion is complete once both the rows and the stored objects for the user are gone.
        until(() -> cloud.rows(user).isEmpty() && cloud.objects(user).isEmpty());
        // The deleted-captures RPC, called with the session's current token, must list the removed
        // id.
        CloudClient.Response deleted = CloudClient.request("/rest/v1/rpc/fisher_own_deleted_captures", "POST", "{}".getBytes("UTF-8"), "application/json", CloudClient.token, false);
        assertTrue(deleted.text().contains(id));
        // Device B's folder goes aside as "device-b" and device A's folder takes its place, so the
        // next launch sees A's stale copy still holding the catch.
        File deviceB = app.profile(); assertTrue(deviceB.renameTo(new File(app.getFilesDir(), "device-b")) && deviceA.renameTo(deviceB));
        MainActivity other = launch().get();
        assertEquals(1, other.records.length());
        // The neutral button pulls, which must remove the catch and record its id in the profile's
        // deleted list.
        tap(other, "Mi cuenta / My account"); press(DialogInterface.BUTTON_NEUTRAL);
        until(() -> other.records.length() == 0);
        assertTrue(DeletedCaptures.read(other.profile()).contains(id));
    }

    @Test public void pullRefreshesAnExpiredTokenOnce() throws Exception {
        MainActivity app = uploaded(); signOutAndSetAside(app, "device-a");
        // A lifetime of 0 seconds makes the tokens issued at this sign-in already expired.
        System.setProperty("fisherman.cloud.expires", "0");
        signIn(app, email, "secreto123");
        // The private static "running" flag of CloudPull is read by reflection to wait until the
        // automatic pull after sign-in has ended, having fetched nothing.
        java.lang.reflect.Field field = CloudPull.class.getDeclaredField("running"); field.setAccessible(true); AtomicBoolean running = (AtomicBoolean) field.get(null);
        until(() -> !running.get());
        assertEquals(0, app.records.length()); String expired = CloudClient.token;
        // Cleared before the manual pull so the refreshed token gets the normal lifetime.
        System.clearProperty("fisherman.cloud.expires");
        tap(app, "Mi cuenta / My account"); press(DialogInterface.BUTTON_NEUTRAL);
        until(() -> "Capturas descargadas: 1".equals(ShadowToast.getTextOfLatestToast()));
        // One record and a different token show the pull renewed its session. The next line checks
        // the new token was also saved in SessionStore.
        assertEquals(1, app.records.length()); assertNotEquals(expired, CloudClient.token);
        assertEquals(CloudClient.token, new SessionStore(app).load().getString("access_token"));
    }
}
