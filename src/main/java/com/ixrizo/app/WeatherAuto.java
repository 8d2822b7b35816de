/*
 * Runs automatic forecast refreshes for the home dashboard. It asks for consent and location
 * permission through dialogs backed by the "weather_auto" preferences. While active, it collects
 * location fixes, listens for network availability and posts a ten-minute tick. Every trigger ends
 * in tryFetch, which picks coordinates, skips unless forced or far from the cached point, allows
 * at most one attempt per minute and calls Weather.fetch. The active, force, inFlight and
 * lastAttempt fields carry state between these triggers, and stop undoes what start registers.
 */
package com.ixrizo.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;

final class WeatherAuto {
    /**
     * INTERVAL is the tick period, and MAX_AGE is the oldest a location fix may be, in
     * milliseconds, and still be used.
     */
    static final long INTERVAL = 10 * 60 * 1000L;
    static final long MAX_AGE = 10 * 60 * 1000L;
    /**
     * In metres: a position this far from the cached result's coordinates triggers a fetch even
     * without force.
     */
    static final float DISTANCE = 5_000f;
    /**
     * The minimum gap between fetch attempts, also used as the delay before retrying a failed
     * fetch.
     */
    static final long RETRY = 60 * 1000L;
    final MainActivity activity;
    final SharedPreferences settings;
    final Handler handler = new Handler(Looper.getMainLooper());
    boolean active;
    /**
     * When set, the next tryFetch ignores the distance check; it is cleared only when a fetch
     * actually starts.
     */
    boolean force;
    /**
     * Set from the call to Weather.fetch until finished, so overlapping triggers cannot start a
     * second fetch.
     */
    boolean inFlight;
    /**
     * The elapsedRealtime of the last started fetch; 0 means none has started since start.
     */
    long lastAttempt;
    Location latest;
    LocationManager locations;
    LocationListener listener;
    ConnectivityManager connectivity;
    ConnectivityManager.NetworkCallback network;
    /**
     * Forces a fetch and reposts itself every INTERVAL until active is cleared or stop removes it.
     */
    final Runnable tick = new Runnable() { public void run() {
        if (!active) return; force = true; tryFetch(); handler.postDelayed(this, INTERVAL); }};
    final Runnable retry = () -> tryFetch();

    WeatherAuto(MainActivity activity) {
        this.activity = activity;
        settings = activity.getSharedPreferences("weather_auto", Context.MODE_PRIVATE);
        // On the first run without the "automatic_v2" marker, the feature is switched on once;
        // later runs keep whatever "enabled" holds.
        if (!settings.getBoolean("automatic_v2", false))
            settings.edit().putBoolean("enabled", true).putBoolean("automatic_v2", true).apply();
    }

    boolean permitted() {
        return activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || activity.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    boolean enabled() { return settings.getBoolean("enabled", true); }

    void askPermission() {
        // Request code 12 identifies this request; if permission is already granted, fetching
        // starts only when the activity is resumed on the home screen.
        if (!permitted()) activity.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION}, 12);
        else if (activity.resumed && activity.screen.equals("home")) start();
    }

    void permissionResult() {
        if (activity.resumed && activity.screen.equals("home")) start();
    }

    void configure() {
        // There are three cases: enabled without permission explains the location use and asks;
        // enabled with permission offers to turn the feature off; disabled shows the consent
        // dialog.
        if (enabled() && !permitted())
            new AlertDialog.Builder(activity).setTitle("Ubicación del pronóstico")
                    .setMessage("Para actualizar automáticamente se enviarán coordenadas aproximadas a MET Norway mientras el dashboard esté abierto.")
                    .setNegativeButton("Cancelar", null).setPositiveButton("Permitir", (d, w) -> askPermission()).show();
        else if (enabled()) new AlertDialog.Builder(activity).setTitle("Pronóstico automático")
                .setMessage("Activo mientras el dashboard está abierto. Se revisa cada 10 minutos y al desplazarte 5 km.")
                .setNegativeButton("Cerrar", null).setPositiveButton("Desactivar", (d, w) -> {
                    settings.edit().putBoolean("enabled", false).putBoolean("asked", true).apply();
                    stop();
                }).show();
        else consent();
    }

    void consent() {
        if (activity.isFinishing()) return;
        settings.edit().putBoolean("asked", true).apply();
        new AlertDialog.Builder(activity).setTitle("Pronóstico automático")
                .setMessage("¿Activar el pronóstico del dashboard? Mientras esté abierto, se consultará al entrar, cada 10 minutos y al desplazarte 5 km. Se enviarán coordenadas aproximadas a MET Norway.")
                .setNegativeButton("Ahora no", null).setPositiveButton("Activar", (d, w) -> {
                    settings.edit().putBoolean("enabled", true).apply();
                    askPermission();
                }).show();
    }

    void start() {
        if (!activity.resumed || !activity.screen.equals("home") || activity.weatherSlot == null
                || !enabled()) return;
        // The system permission prompt is raised by start only once, recorded in
        // "system_requested"; after that, start proceeds without permission and tryFetch uses the
        // fixed default point.
        if (!permitted() && !settings.getBoolean("system_requested", false)) {
            settings.edit().putBoolean("system_requested", true).apply();
            askPermission(); return;
        }
        // Repeated calls while already active register nothing twice.
        if (active) return;
        active = true; force = true; lastAttempt = 0; latest = null;
        locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        listener = new LocationListener() {
            public void onLocationChanged(Location location) {
                // Stale fixes are ignored, and a fix older than the one held never replaces it.
                if (!active || !fresh(location)) return;
                if (latest == null || location.getElapsedRealtimeNanos() >= latest.getElapsedRealtimeNanos())
                    latest = location;
                tryFetch();
            }
            public void onStatusChanged(String provider, int status, Bundle extras) {}
            public void onProviderEnabled(String provider) {}
            public void onProviderDisabled(String provider) {}
        };
        // The try sits inside the loop, so a failure on one provider still lets the other seed
        // latest and subscribe; distance filtering is left to tryFetch.
        if (permitted()) for (String provider : new String[]{LocationManager.NETWORK_PROVIDER,
                LocationManager.GPS_PROVIDER})
        try {
            if (locations.isProviderEnabled(provider)) {
                Location last = locations.getLastKnownLocation(provider);
                if (fresh(last) && (latest == null || last.getElapsedRealtimeNanos()
                        > latest.getElapsedRealtimeNanos())) latest = last;
                locations.requestLocationUpdates(provider, 60_000, 0, listener, Looper.getMainLooper());
            }
        } catch (Exception ignored) {}
        try {
            connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            network = new ConnectivityManager.NetworkCallback() {
                // The callback is posted to the main handler so the shared fields are only touched
                // on the main thread.
                public void onAvailable(Network net) { handler.post(() -> {
                    if (active) { force = true; tryFetch(); }}); }};
            connectivity.registerDefaultNetworkCallback(network);
        } catch (Exception ignored) { network = null; }
        tryFetch();
        handler.postDelayed(tick, INTERVAL);
    }

    // A fix counts as fresh when it is no older than MAX_AGE milliseconds.
    static boolean fresh(Location location) {
        if (location == null) return false;
        // Age in milliseconds: a fix 9 minutes old gives 540000, which is at most 600000 and so
        // fresh; a negative age is rejected.
        long age = (SystemClock.elapsedRealtimeNanos()
                - location.getElapsedRealtimeNanos()) / 1_000_000;
        return age >= 0 && age <= MAX_AGE;
    }

    void tryFetch() {
        if (!active || inFlight || !Weather.online(activity)) return;
        SharedPreferences cache = activity.getSharedPreferences(Weather.PREF, Context.MODE_PRIVATE);
        JSONObject cached = null;
        // A missing or malformed cache leaves cached null, which later counts as distant.
        try { cached = new JSONObject(cache.getString("result", "")); } catch (Exception ignored) {}
        double latitude, longitude;
        // The cached coordinates are used only when location is permitted; otherwise the first
        // entry of Weather.POINTS is used.
        if (permitted() && fresh(latest)) {
            latitude = latest.getLatitude(); longitude = latest.getLongitude();
        } else if (permitted() && cached != null
                && Double.isFinite(cached.optDouble("lat"))
                && Double.isFinite(cached.optDouble("lon"))) {
            latitude = cached.optDouble("lat"); longitude = cached.optDouble("lon");
        } else { latitude = Weather.POINTS[0][0]; longitude = Weather.POINTS[0][1]; }
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude)) return;
        boolean distant = cached == null;
        if (cached != null) {
            float[] out = new float[1];
            Location.distanceBetween(latitude, longitude, cached.optDouble("lat"),
                    cached.optDouble("lon"), out);
            // For example, a new point 6 km from the cached one gives 6000 ≥ 5000, so it fetches;
            // at 3 km with force unset, it returns.
            distant = out[0] >= DISTANCE;
        }
        if (!force && !distant) return;
        long now = SystemClock.elapsedRealtime();
        // If the last attempt was 20 s ago, one retry is scheduled 40 s later; force stays set so
        // that retry still fetches.
        if (lastAttempt != 0 && now - lastAttempt < RETRY) {
            handler.removeCallbacks(retry);
            handler.postDelayed(retry, RETRY - (now - lastAttempt));
            return;
        }
        lastAttempt = now; force = false; inFlight = true;
        Weather.fetch(activity, latitude, longitude, true);
    }

    void finished(boolean ok) {
        // On failure, force is set and a retry is scheduled one full minute out; on success,
        // tryFetch runs again to handle any fix that arrived during the fetch.
        inFlight = false;
        if (active && !ok) {
            force = true;
            handler.removeCallbacks(retry);
            handler.postDelayed(retry, RETRY);
        } else if (active) tryFetch();
    }

    void stop() {
        active = false;
        handler.removeCallbacks(tick);
        handler.removeCallbacks(retry);
        try { if (locations != null && listener != null) locations.removeUpdates(listener); }
        catch (Exception ignored) {}
        try { if (connectivity != null && network != null) connectivity.unregisterNetworkCallback(network); }
        catch (Exception ignored) {}
        // Clearing these lets a later start register fresh listeners.
        listener = null; network = null; locations = null; connectivity = null;
    }
}
