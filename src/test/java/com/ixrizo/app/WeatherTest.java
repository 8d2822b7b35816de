package com.ixrizo.app;

import static com.ixrizo.app.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.widget.LinearLayout;

import fisherman.CloudBackend;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherTest {
    static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Zero is PackageManager.PERMISSION_GRANTED, one entry for each of the two location
     * permissions.
     */
    static final int[] GRANTED = {0, 0};
    final CloudBackend cloud;
    public WeatherTest() throws Exception { cloud = cloud(); }

    /** What the host gives: an internet connection, GPS switched on and a fix at the angler's place. */
    static LocationManager located(MainActivity app, double lat, double lon) {
        ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance(); shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The active network reports NET_CAPABILITY_INTERNET, so connectivity checks see an
        // internet connection.
        shadowOf(net).setNetworkCapabilities(net.getActiveNetwork(), internet);
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true); fix(gps, lat, lon); return gps;
    }
    static void fix(LocationManager gps, double lat, double lon) {
        Location here = new Location(LocationManager.GPS_PROVIDER); here.setLatitude(lat); here.setLongitude(lon);
        // The fix carries current wall-clock and elapsed-realtime times, so it is as new as the
        // moment it is simulated.
        here.setTime(System.currentTimeMillis()); here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos()); shadowOf(gps).simulateLocation(here);
    }
    /** The temperature of the current hour as the forecast stand-in computes it for the rounded place. */
    static String temperatureNow(double lat, double lon) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("fisherman.met") + String.format(Locale.US, "/weatherapi/locationforecast/2.0/compact?lat=%.2f&lon=%.2f", lat, lon)).openConnection();
        c.setRequestProperty("User-Agent", "WeatherTest"); ByteArrayOutputStream out = new ByteArrayOutputStream(); MainActivity.copy(c.getInputStream(), out);
        double t = new JSONObject(out.toString("UTF-8")).getJSONObject("properties").getJSONArray("timeseries").getJSONObject(0).getJSONObject("data").getJSONObject("instant").getJSONObject("details").getDouble("air_temperature");
        // The screen's form is the default locale with no decimals plus a degree sign, so 4.6
        // gives "5°".
        return String.format(Locale.getDefault(), "%.0f°", t);
    }
    static boolean shows(android.view.View view, String start, String end) {
        // Any TextView under the view counts if its text has both affixes; an empty start matches
        // every text.
        for (android.widget.TextView t : all(view, android.widget.TextView.class, new java.util.ArrayList<>())) { String s = t.getText().toString(); if (s.startsWith(start) && s.endsWith(end)) return true; }
        return false;
    }
    /**
     * Mode 0 is MODE_PRIVATE; this is the preferences file where the weather result is cached
     * under "result".
     */
    static SharedPreferences cache() { return RuntimeEnvironment.getApplication().getSharedPreferences(Weather.PREF, 0); }
    /** "Actualizar con GPS", consent, then the fix; waits until the weather screen is drawn again. */
    static void refresh(MainActivity app, LocationManager gps, double lat, double lon) throws Exception {
        // The old body is kept because redrawing replaces it. The positive press accepts the
        // consent dialog.
        LinearLayout before = app.body; tap(app, "Actualizar con GPS"); press(DialogInterface.BUTTON_POSITIVE);
        // The permission request uses code 11 only from this screen. The grant is delivered by
        // hand, since no system dialog answers under Robolectric.
        if (shadowOf(app).getLastRequestedPermission() != null && shadowOf(app).getLastRequestedPermission().requestCode == 11) {
            shadowOf(app.getApplication()).grantPermissions(LOCATION); app.onRequestPermissionsResult(11, LOCATION, GRANTED);
        }
        // A second fix follows the grant, then the wait lasts until a new body is shown on the
        // "weather" screen.
        fix(gps, lat, lon); until(() -> app.body != before && app.screen.equals("weather"));
    }

    @Test public void weatherScreenShowsTheForecastForTheGpsFix() throws Exception {
        MainActivity app = signedIn(cloud, "Vera"); LocationManager gps = located(app, -53.9531, -68.2578);
        tap(app, "Pronóstico / Weather"); assertEquals("weather", app.screen);
        refresh(app, gps, -53.9531, -68.2578);
        assertEquals(11, shadowOf(app).getLastRequestedPermission().requestCode);
        // Both find calls assert that views exist: the summary heading and the place label with
        // the symbol of the first cached series entry.
        find(app, "Resumen de hoy / Today"); find(app, "Despedida (referencia cercana) · " + Weather.symbol(Weather.code(new JSONObject(cache().getString("result", "")).getJSONArray("series").getJSONObject(0))));
        assertTrue(shows(app.body, "", "  " + temperatureNow(-53.95, -68.26)));
        tap(app, "Actualización automática / Automatic updates"); assertEquals("Pronóstico automático", shadowOf(dialog()).getTitle());
        // Confirming the automatic-updates dialog must leave automatic updates disabled.
        press(DialogInterface.BUTTON_POSITIVE); assertFalse(app.weatherAuto.enabled());
    }

    @Test public void repeatInTheSameCellKeepsTheSeries() throws Exception {
        MainActivity app = signedIn(cloud, "Ciro"); LocationManager gps = located(app, -53.78, -67.70);
        tap(app, "Pronóstico / Weather"); refresh(app, gps, -53.78, -67.70);
        // Marks the stored series: only the 304 path keeps it, a fresh download would replace it.
        JSONObject saved = new JSONObject(cache().getString("result", "")); saved.getJSONArray("series").getJSONObject(0).getJSONObject("data").getJSONObject("instant").getJSONObject("details").put("air_temperature", 99);
        // A "saved" value of 1 lies far in the past, so a later value shows the cache entry was
        // written again.
        cache().edit().putString("result", saved.put("saved", 1).toString()).commit();
        // -53.7812, -67.7034 rounds to the same two-decimal cell as the first fix. Keeping 99°
        // while "saved" grows shows the stored series was kept rather than downloaded anew.
        refresh(app, gps, -53.7812, -67.7034);
        assertTrue(shows(app.body, "", "  99°")); assertTrue(new JSONObject(cache().getString("result", "")).getLong("saved") > 1);
    }

    @Test public void homeWidgetAsksForSetupThenUpdatesItself() throws Exception {
        String email = "ines" + System.nanoTime() + "@example.com"; account(cloud, email, "Ines");
        // Network and GPS are set before sign-in so the home screen has them when it first draws.
        // The controller is kept to pause the activity later.
        org.robolectric.android.controller.ActivityController<MainActivity> run = launch(); MainActivity app = run.get(); located(app, -54.80, -68.30); signIn(app, email, "secreto123");
        find(app, "🌤   Configurar pronóstico");
        // On home the location request uses code 12, and the grant is delivered by hand on the
        // next line.
        assertEquals(12, shadowOf(app).getLastRequestedPermission().requestCode);
        shadowOf(app.getApplication()).grantPermissions(LOCATION); app.onRequestPermissionsResult(12, LOCATION, GRANTED);
        String expected = temperatureNow(-54.80, -68.30);
        until(() -> shows(app.weatherSlot, "", "  " + expected));
        // The widget labels the place with its coordinates to two decimals, followed by the symbol
        // of the first cached entry.
        assertNotNull(find(app.weatherSlot, "-54.80, -68.30 · " + Weather.symbol(Weather.code(new JSONObject(cache().getString("result", "")).getJSONArray("series").getJSONObject(0)))));
        // Pausing the activity must leave automatic weather updates inactive.
        run.pause(); assertFalse(app.weatherAuto.active);
    }
}
