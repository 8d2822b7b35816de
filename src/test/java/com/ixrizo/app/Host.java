package com.ixrizo.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import fisherman.CloudBackend;
import fisherman.ForecastServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Plays the user's and the host's part in tests: starts the stand-ins, runs the app, finds and taps views. */
final class Host {
    static CloudBackend cloud() throws Exception { ForecastServer.start(); return CloudBackend.start(); }
    /**
     * Nulling the static user, token and refresh fields keeps a new activity from inheriting an
     * in-memory session left by an earlier test in the same JVM.
     */
    static ActivityController<MainActivity> launch() { CloudClient.user = CloudClient.token = CloudClient.refresh = null; return Robolectric.buildActivity(MainActivity.class).setup(); }

    /** Runs the main looper until the condition holds, while the app's threads talk to the stand-ins. */
    static void until(BooleanSupplier condition) throws Exception {
        // Polls every 20 ms for up to 15 s, idling the main looper each round so callbacks posted
        // from worker threads run before the condition is checked.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle(); if (condition.getAsBoolean()) return;
        }
        // After the deadline one last check is made, and the test fails with "timed out" if it is
        // still false.
        assertTrue("timed out", condition.getAsBoolean());
    }
    /**
     * Returns the first match in child order, or null. An EditText matches only by its hint and
     * other TextViews only by their text, so text typed into a field is never matched.
     */
    static View find(View view, String text) {
        if (view instanceof EditText && text.equals(String.valueOf(((EditText) view).getHint()))) return view;
        if (view instanceof TextView && !(view instanceof EditText) && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { View found = find(((ViewGroup) view).getChildAt(i), text); if (found != null) return found; }
        return null;
    }
    /**
     * Collects every view of the given type, the root included, in pre-order into the caller's
     * list and returns that list.
     */
    static <T extends View> java.util.List<T> all(View view, Class<T> type, java.util.List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }
    /**
     * This overload fails the test instead of returning null.
     */
    static View find(android.app.Activity app, String text) { View view = find(app.getWindow().getDecorView(), text); assertTrue("no view " + text, view != null); return view; }
    static void tap(android.app.Activity app, String text) {
        // Only TextViews with click listeners count (Buttons are TextViews). Of several with the
        // same label the first in tree order is clicked, and no match throws AssertionError.
        for (TextView view : all(app.getWindow().getDecorView(), TextView.class, new java.util.ArrayList<>()))
            if (view.hasOnClickListeners() && text.equals(view.getText().toString())) { view.performClick(); shadowOf(Looper.getMainLooper()).idle(); return; }
        throw new AssertionError("nothing to tap: " + text);
    }
    static void type(MainActivity app, String hint, String text) { ((EditText) find(app, hint)).setText(text); }
    /**
     * The most recently shown dialog, cast to android.app.AlertDialog, so another kind of latest
     * dialog fails with ClassCastException.
     */
    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }
    /**
     * The first idle lets a dialog posted just before finish showing so its buttons exist. The
     * second runs what the click posted.
     */
    static void press(int button) { shadowOf(Looper.getMainLooper()).idle(); dialog().getButton(button).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    /** A confirmed account made through the stand-in's sign-up and its mailed link. */
    static void account(CloudBackend cloud, String email, String name) throws Exception {
        JSONObject data = new JSONObject().put("full_name", name).put("fishing_nickname", "Pique").put("country", "AR").put("city", "Río Grande").put("postal_code", "9420");
        // Sign-up goes straight through CloudClient with a null token instead of through the app's
        // screens.
        CloudClient.ok(CloudClient.request("/auth/v1/signup", "POST", CloudClient.bytes(new JSONObject().put("email", email).put("password", "secreto123").put("data", data)), "application/json", null, false));
        confirm(cloud);
    }
    static void confirm(CloudBackend cloud) throws Exception {
        // This takes only the newest mail, so confirm must follow the sign-up it confirms with no
        // other mail in between. The link is everything from the first "http" to the end.
        String mail = cloud.outbox.get(cloud.outbox.size() - 1);
        HttpURLConnection link = (HttpURLConnection) new URL(mail.substring(mail.indexOf("http"))).openConnection();
        assertTrue(link.getResponseCode() == 200); link.disconnect();
    }
    /** A new confirmed account, signed in from the sign-in screen of a fresh start. */
    static MainActivity signedIn(CloudBackend cloud, String name) throws Exception {
        // The lower-cased name plus nanoTime keeps each test's email unique within one run against
        // the same backend.
        String email = name.toLowerCase() + System.nanoTime() + "@example.com"; account(cloud, email, name);
        MainActivity app = launch().get(); signIn(app, email, "secreto123"); return app;
    }
    /** Signs in from the sign-in screen and waits for home. */
    static void signIn(MainActivity app, String email, String password) throws Exception {
        type(app, "Correo / Email", email); type(app, "Contraseña / Password", password); tap(app, "Ingresar / Sign in");
        // Sign-in counts as done only when the activity's screen field reads "home".
        until(() -> app.screen.equals("home"));
    }
}
