/*
 * Fetches, caches and shows a point forecast from the MET Norway locationforecast API for the
 * weather screen and its summary card. A manual refresh starts in the confirmation dialog in open.
 * That dialog either asks for location permission or calls locate, which takes one location fix
 * and passes it to fetch. fetch downloads on a background thread, stores the timeseries in the
 * weather_cache preferences and redraws on the UI thread. widget and display only read that stored
 * JSON, so the last saved forecast still shows offline, while the expires and modified keys drive
 * conditional and automatic refreshes.
 */
package com.ixrizo.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

    /**
     * Holds only static helpers; all state lives in the PREF preferences file and in the
     * MainActivity passed to each method.
     */
    final class Weather {
        static final String PREF = "weather_cache";
        /**
         * NAMES and POINTS are parallel arrays: index i pairs a place name with its latitude and
         * longitude in decimal degrees, so both must keep the same length and order.
         */
        static final String[] NAMES = {"Río Grande", "Despedida", "San José", "Radman"}; static final double[][] POINTS = {{-53.783333,-67.7},{-53.953060,-68.257780},{-53.938889,-68.505556},{-54.154722,-68.639444}};
    
        /**
         * Returns true only when an active network exists and reports the internet capability; it
         * does not test that a server is actually reachable.
         */
        static boolean online(MainActivity a) {
            ConnectivityManager connectivity = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = connectivity.getActiveNetwork();
            if (network == null) return false;
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
    
        /**
         * Picks the reference point with the smallest great-circle distance from the given
         * position. best stays -1 only if POINTS is empty.
         */
        static String nearest(double lat, double lon) {
            float[] d = new float[1]; int best = -1; float min = Float.MAX_VALUE;
            // distanceBetween writes the distance in meters into d[0], which is reused on each
            // pass.
            for (int i = 0; i < POINTS.length; i++) { Location.distanceBetween(lat, lon, POINTS[i][0], POINTS[i][1], d); if (d[0] < min) { min = d[0]; best = i; } }
            // Within 35000 m (35 km) the place name is used. Otherwise it falls back to
            // coordinates, so -53.7867, -67.7012 becomes "-53.79, -67.70"; Locale.US keeps the
            // decimal point regardless of device language.
            return min <= 35000 ? NAMES[best] + " (referencia cercana)" : String.format(Locale.US, "%.2f, %.2f", lat, lon);
        }
    
        static String code(JSONObject s) {
            // Takes the symbol from the one-hour summary and falls back to the six-hour one. A
            // missing data, block or summary yields "", which icon and symbol map to their
            // defaults.
            JSONObject data = s.optJSONObject("data"); if (data == null) return ""; JSONObject block = data.optJSONObject("next_1_hours"); if (block == null) block = data.optJSONObject("next_6_hours");
            return block != null && block.optJSONObject("summary") != null ? block.optJSONObject("summary").optString("symbol_code") : "";
        }
    
        static String icon(String c) {
            // Order matters because codes are matched by substring. "rainandthunder" must hit
            // thunder before rain, and "partlycloudy_day" must hit the partly-cloudy case before
            // the plain "cloudy" test.
            if (c.contains("thunder")) return "⛈"; if (c.contains("snow") || c.contains("sleet")) return "❄"; if (c.contains("rain")) return "🌧"; if (c.contains("fog")) return "🌫"; if (c.contains("partlycloudy") || c.contains("fair")) return "🌤"; if (c.contains("cloudy")) return "☁"; if (c.contains("clearsky")) return "☀"; return "·";
        }
    
        /**
         * Builds the gradient summary card from the cached forecast only; it never hits the
         * network and shows a setup prompt when nothing usable is cached.
         */
        static void widget(MainActivity a, LinearLayout parent) {
            LinearLayout card = new LinearLayout(a); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(a.dp(16), a.dp(14), a.dp(16), a.dp(12));
            GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF164B68, 0xFF26869B, 0xFF3C9BA8}); bg.setCornerRadius(a.dp(18)); card.setBackground(bg);
            a.add(parent, card, -2);
    
            SharedPreferences sp = a.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            // An empty or unparsable "result" throws inside the try below and leaves first null,
            // which selects the setup prompt.
            JSONObject wrapped = null; JSONArray series = null; JSONObject first = null;
            // Current entry: the latest one not in the future, or the first upcoming one if none has started yet
            try { wrapped = new JSONObject(sp.getString("result", "")); series = wrapped.getJSONArray("series"); long now = System.currentTimeMillis(); for (int i = 0; i < series.length(); i++) { JSONObject s = series.getJSONObject(i); if (Instant.parse(s.getString("time")).toEpochMilli() <= now) { first = s; continue; } if (first == null) first = s; break; } } catch (Exception ignored) {}
    
            TextView top = white(a, "PRONÓSTICO  ·  WEATHER", 12); top.setTypeface(null, Typeface.BOLD); a.add(card, top, -2);
            // first can only be non-null after series parsed, but wrapped is checked too so the
            // else branch never dereferences a missing cache.
            if (first == null || wrapped == null) { TextView msg = white(a, "🌤   Configurar pronóstico", 21); a.add(card, msg, -2); a.add(card, white(a, "Tocá para consultar con GPS", 14), -2); }
            else {
                try {
                    JSONObject inst = first.getJSONObject("data").getJSONObject("instant").getJSONObject("details");
                    LinearLayout row = new LinearLayout(a); row.setGravity(Gravity.CENTER_VERTICAL); a.add(card, row, -2);
                    TextView temp = white(a, String.format(Locale.getDefault(), "%s  %.0f°", icon(code(first)), inst.optDouble("air_temperature")), 34); temp.setTypeface(null, Typeface.BOLD); row.addView(temp, new LinearLayout.LayoutParams(0, -2, 1));
                    // The API gives wind_speed in m/s, and 3.6 converts it to km/h, so 5 m/s shows
                    // as 18 km/h.
                    row.addView(white(a, String.format(Locale.getDefault(), "Viento\n%.0f km/h", inst.optDouble("wind_speed") * 3.6), 14));
                    a.add(card, white(a, wrapped.optString("name") + " · " + symbol(code(first)), 15), -2);
                    // The "last data" line appears when offline or when the cache is older than
                    // three hours (10,800,000 ms), whichever is true.
                    boolean stale = !online(a) || System.currentTimeMillis() - wrapped.optLong("saved") > 3 * 60 * 60 * 1000L; if (stale) a.add(card, white(a, "Último dato · " + a.stamp(wrapped.optLong("saved")), 12), -2);
                    HorizontalScrollView scroll = new HorizontalScrollView(a); scroll.setHorizontalScrollBarEnabled(false); LinearLayout chips = new LinearLayout(a); scroll.addView(chips); a.add(card, scroll, -2);
                    // Fills up to eight chips with the next entries strictly after now, in series
                    // order, each showing local HH:mm, icon and rounded temperature.
                    long now = System.currentTimeMillis(); int count = 0; for (int i = 0; i < series.length() && count < 8; i++) { JSONObject s = series.getJSONObject(i); Instant t = Instant.parse(s.getString("time")); if (t.toEpochMilli() <= now) continue; JSONObject d = s.getJSONObject("data").getJSONObject("instant").getJSONObject("details"); LinearLayout col = new LinearLayout(a); col.setOrientation(LinearLayout.VERTICAL); col.setGravity(Gravity.CENTER); chips.addView(col, a.dp(54), -2); col.addView(white(a, t.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm")), 11)); col.addView(white(a, icon(code(s)), 20)); col.addView(white(a, String.format(Locale.getDefault(), "%.0f°", d.optDouble("air_temperature")), 14)); count++; }
                } catch (Exception ignored) {}
            }
            // On the weather screen itself the card is not clickable, which avoids reopening the
            // screen it already sits on.
            if (!a.screen.equals("weather")) card.setOnClickListener(v -> open(a));
        }
    
        /**
         * Creates a TextView with near-white text at the given size in sp, matching the dark
         * gradient of the card.
         */
        static TextView white(MainActivity a, String value, int sp) { TextView t = new TextView(a); t.setText(value); t.setTextSize(sp); t.setTextColor(0xFFF4FBFF); return t; }
    
        static void open(MainActivity a) {
            // a.init is given the screen key "weather", which widget and fetch compare against
            // a.screen.
            a.init("Pronóstico / Weather", "weather"); SharedPreferences sp = a.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            // The cached summary is drawn below the card, flagged as stale when there is no
            // connection at call time.
            widget(a, a.body); String saved = sp.getString("result", ""); if (!saved.isEmpty()) display(a, saved, !online(a));
            // The refresh button exists only when online. After consent, a missing location
            // permission triggers a request with code 11; otherwise locate runs directly.
            if (online(a)) a.button(a.body, "Actualizar con GPS", () -> new AlertDialog.Builder(a).setTitle("Ubicación del pronóstico").setMessage("Para consultar MET Norway se enviarán coordenadas aproximadas a 0,01 grados. Se guardará el último pronóstico en el dispositivo.").setPositiveButton("Consultar", (d,w) -> { if (a.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && a.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) a.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},11); else locate(a); }).setNegativeButton("Cancelar", null).show());
            a.button(a.body, "Actualización automática / Automatic updates", () -> a.weatherAuto.configure());
            a.button(a.body, "Volver", a::home);
        }
    
        static void locate(MainActivity a) {
            // Prefers GPS only when it is enabled and fine permission is granted, else the network
            // provider if enabled. Any exception from the provider checks leaves provider null,
            // which ends with the "location unavailable" toast.
            if (!online(a)) { a.toast("Sin conexión a internet."); return; } LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE); String provider = null; try { provider = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && a.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ? LocationManager.GPS_PROVIDER : lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null; } catch (Exception ignored) {} if (provider == null) { a.toast("Ubicación desactivada o no disponible."); return; }
            // The listener removes itself on the first fix so only one fetch runs per request,
            // then passes the raw coordinates on.
            Handler h = new Handler(Looper.getMainLooper()); LocationListener one = new LocationListener() { public void onLocationChanged(Location loc) { try { lm.removeUpdates(this); } catch (Exception ignored) {} fetch(a, loc.getLatitude(), loc.getLongitude()); } public void onStatusChanged(String p,int s,Bundle b) {} public void onProviderEnabled(String p) {} public void onProviderDisabled(String p) {} };
            // Updates are delivered on the main looper. After 20000 ms the listener is removed
            // anyway, so a fix that never arrives stops the request silently.
            try { a.toast("Buscando ubicación…"); lm.requestLocationUpdates(provider, 0, 0, one, Looper.getMainLooper()); h.postDelayed(() -> { try { lm.removeUpdates(one); } catch (Exception ignored) {} }, 20000); } catch (Exception e) { a.toast("No se pudo obtener el GPS."); }
        }
    
        static void fetch(MainActivity a, double lat, double lon) { fetch(a, lat, lon, false); }
        /**
         * The automatic flag skips a still-valid download, suppresses error toasts and reports the
         * outcome to weatherAuto instead of toasting.
         */
        static void fetch(MainActivity a, double lat, double lon, boolean automatic) {
            // Coordinates are rounded to two decimals (roughly 1 km), e.g. -53.7867 becomes
            // -53.79. These values are sent to the API and stored as the cache cell.
            double rlat = Math.round(lat * 100) / 100.0, rlon = Math.round(lon * 100) / 100.0;
            // sameCell compares against the stored lat and lon, and the 999 default keeps a cache
            // without them from ever matching. An automatic run in the same cell before "expires"
            // counts as success without any request, and the finally block still reports it.
            new Thread(() -> { HttpURLConnection c = null; boolean ok = false; boolean notModified = false; try { SharedPreferences sp = a.getSharedPreferences(PREF, Context.MODE_PRIVATE); JSONObject old = null; try { old = new JSONObject(sp.getString("result", "")); } catch (Exception ignored) {} boolean sameCell = old != null && old.optDouble("lat", 999) == rlat && old.optDouble("lon", 999) == rlon; if (automatic && sameCell && sp.getLong("expires", 0) > System.currentTimeMillis()) { ok = true; return; }
                    // A known Last-Modified time for the same cell is sent as If-Modified-Since.
                    // On 304 only the saved stamp and expires are refreshed, keeping the old
                    // series. Any status other than 200 or a same-cell 304 goes to the catch as an
                    // error.
                    URL url = new URL(System.getProperty("fisherman.met", "https://api.met.no") + String.format(Locale.US, "/weatherapi/locationforecast/2.0/compact?lat=%.2f&lon=%.2f", rlat, rlon)); c = (HttpURLConnection) url.openConnection(); c.setConnectTimeout(15000); c.setReadTimeout(20000); c.setRequestProperty("User-Agent", "IxriZo/4.7 (https://angler-app.example)"); if (sameCell && sp.getLong("modified", 0) > 0) c.setIfModifiedSince(sp.getLong("modified", 0)); int code = c.getResponseCode(); if (code == 304 && sameCell) { notModified = ok = true; old.put("saved", System.currentTimeMillis()); sp.edit().putString("result", old.toString()).putLong("expires", c.getExpiration()).apply(); return; } if (code != 200) throw new IOException("HTTP " + code); ByteArrayOutputStream o = new ByteArrayOutputStream(); try (InputStream in = c.getInputStream()) { MainActivity.copy(in, o); }
                    // An empty timeseries is treated as a failure so a useless response never
                    // overwrites the cache. name uses the unrounded position.
                    JSONArray series = new JSONObject(o.toString("UTF-8")).getJSONObject("properties").getJSONArray("timeseries"); if (series.length() == 0) throw new IOException(); JSONObject saved = new JSONObject().put("series", series).put("lat", rlat).put("lon", rlon).put("name", nearest(lat, lon)).put("saved", System.currentTimeMillis()); sp.edit().putString("result", saved.toString()).putLong("expires", c.getExpiration()).putLong("modified", c.getLastModified()).apply(); ok = true;
                } catch (Exception e) { if (!automatic) a.runOnUiThread(() -> a.toast("No se pudo actualizar. Se conserva el último pronóstico.")); } finally { if (c != null) c.disconnect(); boolean success = ok; a.runOnUiThread(() -> { if (automatic) { if (a.weatherAuto != null) a.weatherAuto.finished(success); a.redrawWeather(); } else if (success) { if (a.screen.equals("weather")) open(a); else { a.redrawWeather(); a.toast("Pronóstico actualizado."); } } }); } }).start();
        }
    
        /**
         * Same substring order as icon, but "fair" gets its own label after the cloudy checks
         * instead of sharing the partly-cloudy one.
         */
        static String symbol(String code) { if (code.contains("thunder")) return "Tormentas"; if (code.contains("snow") || code.contains("sleet")) return "Nieve o aguanieve"; if (code.contains("rain")) return "Lluvia"; if (code.contains("fog")) return "Niebla"; if (code.contains("partlycloudy")) return "Parcialmente nublado"; if (code.contains("cloudy")) return "Nublado"; if (code.contains("fair")) return "Mayormente despejado"; if (code.contains("clearsky")) return "Despejado"; return "Sin descripción"; }
    
        /**
         * Appends today's summary, the time of the last query and the data credit to a.body from a
         * cached result string.
         */
        static void display(MainActivity a, String text, boolean stale) {
            try {
                // Min and max start at the infinities so the first finite temperature sets both.
                // tempMin staying infinite later means no usable temperature today.
                JSONObject wrapped = new JSONObject(text); JSONArray series = wrapped.getJSONArray("series"); ZoneId zone = ZoneId.systemDefault(); LocalDate today = LocalDate.now(zone); double tempMin = Double.POSITIVE_INFINITY, tempMax = Double.NEGATIVE_INFINITY, maxWind = 0, rain = 0;
                // Only entries whose time falls on today's date in the device zone count. A
                // missing temperature gives NaN and is skipped, wind defaults to 0, and rain sums
                // each one-hour precipitation amount, so entries without a next_1_hours block add
                // nothing.
                for (int i = 0; i < series.length(); i++) { JSONObject s = series.getJSONObject(i); if (!Instant.parse(s.getString("time")).atZone(zone).toLocalDate().equals(today)) continue; JSONObject data = s.getJSONObject("data"); JSONObject inst = data.getJSONObject("instant").getJSONObject("details"); double temp = inst.optDouble("air_temperature"); if (Double.isFinite(temp)) { tempMin = Math.min(tempMin, temp); tempMax = Math.max(tempMax, temp); } maxWind = Math.max(maxWind, inst.optDouble("wind_speed", 0) * 3.6); JSONObject oneHour = data.optJSONObject("next_1_hours"); if (oneHour != null && oneHour.optJSONObject("details") != null) rain += oneHour.optJSONObject("details").optDouble("precipitation_amount", 0); }
                a.add(a.body, a.label("Resumen de hoy / Today", 20), -2); LinearLayout card = new LinearLayout(a); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(a.dp(14),a.dp(14),a.dp(14),a.dp(14)); card.setBackground(a.box(Color.WHITE, 14)); a.add(a.body, card, -2);
                // The three lines are shown only when at least one finite temperature was found
                // for today.
                if (Double.isFinite(tempMin)) { a.add(card,a.label(String.format(Locale.getDefault(), "Temperatura   %.0f a %.0f °C", tempMin, tempMax),17),-2); a.add(card,a.label(String.format(Locale.getDefault(), "Viento máximo   %.0f km/h", maxWind),17),-2); a.add(card,a.label(String.format(Locale.getDefault(), "Lluvia   %.1f mm", rain),17),-2); }
                else a.add(card,a.label("Sin datos para hoy.",16),-2);
                a.add(a.body, a.label((stale?"Sin conexión · ":"")+"Última consulta: "+a.stamp(wrapped.optLong("saved")), 13), -2);
                // Tapping the credit opens the provider's data page, and a failure to start the
                // viewer is ignored.
                TextView credit = a.label("MET Norway · CC BY 4.0 · Pronóstico orientativo", 13); credit.setOnClickListener(v -> { try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.met.no/en/free-meteorological-data"))); } catch (Exception ignored) {} }); a.add(a.body, credit, -2);
            } catch (Exception e) { a.add(a.body, a.label("No se pudo leer el pronóstico guardado.", 15), -2); }
        }
    }
