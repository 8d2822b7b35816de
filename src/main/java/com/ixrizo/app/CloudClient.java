/*
 * Signs users in, signs them up, sends password-reset mail and uploads local captures to a
 * Supabase backend over HttpURLConnection. Every call goes through request, which adds the apikey
 * header and an optional bearer token and returns the status and raw body; ok turns any non-2xx
 * status into an IOException. Session state lives in the static volatile fields user, token and
 * refresh: panel reads token to choose between the account sheet and the sign-in dialog, and
 * upload reads all three. Network work runs on new threads, and results return to the activity
 * through runOnUiThread.
 */
package com.ixrizo.app;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.text.InputType;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/** Supabase account and upload client for the native app. */
public class CloudClient {
    /**
     * Read from the fisherman.cloud system property, with a fixed fallback; paths are appended
     * directly, so each must start with a slash.
     */
    static final String URL_BASE = System.getProperty("fisherman.cloud", "https://cloud-backend.example");
    static final String PUBLIC_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY";
    /**
     * Volatile because background threads read these while the UI thread replaces them, as upload
     * does after a token refresh.
     */
    static volatile String user, token, refresh;

    /**
     * Holds the status code and the whole body as bytes; request always sets bytes, so an empty
     * body gives an empty array and text() returns "".
     */
    static class Response {
        int code; byte[] bytes;
        String text() { return new String(bytes, StandardCharsets.UTF_8); }
    }
    /**
     * The upsert flag sets both the REST Prefer header and the storage x-upsert header, so one
     * flag serves table writes and object uploads.
     */
    static Response request(String path, String method, byte[] body, String type, String bearer, boolean upsert) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(URL_BASE + path).openConnection();
        // Redirects are not followed, so a 3xx comes back as the response code, and ok rejects it
        // as a non-2xx status.
        c.setConnectTimeout(15000); c.setReadTimeout(30000); c.setInstanceFollowRedirects(false); c.setRequestMethod(method);
        c.setRequestProperty("apikey", PUBLIC_KEY);
        if (bearer != null) c.setRequestProperty("Authorization", "Bearer " + bearer);
        if (type != null) c.setRequestProperty("Content-Type", type);
        if (upsert) {
            c.setRequestProperty("Prefer", "resolution=merge-duplicates,return=minimal");
            c.setRequestProperty("x-upsert", "true");
        }
        try {
            // setDoOutput must be called before getOutputStream; requests without a body skip
            // both.
            if (body != null) { c.setDoOutput(true); try (OutputStream out = c.getOutputStream()) { out.write(body); } }
            Response response = new Response(); response.code = c.getResponseCode();
            // Codes of 400 and above are read from the error stream, which can be null, hence the
            // null check before copying.
            try (InputStream in = response.code >= 400 ? c.getErrorStream() : c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (in != null) MainActivity.copy(in, out);
                // The return happens inside the try, so finally disconnects only after the body
                // has been fully read.
                response.bytes = out.toByteArray(); return response;
            }
        } finally { c.disconnect(); }
    }
    static byte[] bytes(JSONObject object) { return object.toString().getBytes(StandardCharsets.UTF_8); }
    /**
     * Accepts 200 to 299; for example 204 passes, while 301 throws "HTTP 301".
     */
    static void ok(Response response) throws Exception { if (response.code < 200 || response.code >= 300) throw new IOException("HTTP " + response.code); }
    /**
     * Lets background threads show a toast by posting it to the UI thread.
     */
    static void message(MainActivity app, String text) { app.runOnUiThread(() -> app.toast(text)); }

    /** Shows the account sheet, or the sign-in sheet when signed out. */
    static void panel(MainActivity app) {
        // A null access token counts as signed out.
        if (token == null) { credentials(app, false); return; }
        new AlertDialog.Builder(app).setTitle("Mi cuenta / My account")
                .setMessage("Sesión iniciada. Las capturas se subirán únicamente al pulsar Subir.")
                .setPositiveButton("Subir / Upload", (d, i) -> upload(app))
                .setNegativeButton("Cerrar sesión / Sign out", (d, i) -> app.signOut())
                .setNeutralButton("Descargar / Download", (d, i) -> CloudPull.start(app, true)).show();
    }

    /** Shows the email/password sign-in dialog, or the sign-up screen when creating an account. */
    static void credentials(MainActivity app, boolean create) {
        // Sign-up goes to the activity's full sign-up screen; the dialog below handles sign-in.
        if (create) { app.login(true, null); return; }
        LinearLayout body = new LinearLayout(app); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(app.dp(20), app.dp(8), app.dp(20), 0);
        EditText email = new EditText(app); email.setHint("Correo / Email");
        email.setSingleLine(true); email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        body.addView(email);
        EditText password = new EditText(app); password.setHint("Contraseña / Password");
        password.setSingleLine(true); password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        body.addView(password);
        EditText confirm = new EditText(app); confirm.setHint("Repetir contraseña / Confirm password");
        confirm.setSingleLine(true); confirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        if (create) body.addView(confirm);
        // The positive listener is null here and replaced after showing, so a failed check can
        // keep the dialog open instead of auto-dismissing.
        AlertDialog dialog = new AlertDialog.Builder(app)
                .setTitle(create ? "Crear cuenta / Sign up" : "Ingresar / Sign in")
                .setMessage(create ? "Creá tu cuenta para sincronizar capturas. Revisá tu correo para confirmarla."
                        : "Usá la misma cuenta que en la galería web. Podés registrar una cuenta nueva abajo.")
                .setView(body)
                .setPositiveButton(create ? "Crear cuenta" : "Ingresar", null)
                .setNegativeButton("Cancelar", null)
                .setNeutralButton(create ? "Ya tengo cuenta" : "Crear cuenta",
                        (d, i) -> credentials(app, !create)).create();
        // getButton only returns the button once the dialog is shown, which is why the listener is
        // attached in the show callback.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String address = email.getText().toString().trim();
            String secret = password.getText().toString();
            // The address is trimmed before matching against the Android email pattern; the
            // password is used untrimmed.
            if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) { email.setError("Correo válido / Valid email"); return; }
            if (secret.isEmpty() || (create && secret.length() < 8)) { password.setError("Mínimo 8 caracteres al registrarse"); return; }
            if (create && !secret.equals(confirm.getText().toString())) { confirm.setError("Las contraseñas no coinciden"); return; }
            // The dialog closes before the request starts; a failure reopens the login flow
            // through authFailure.
            dialog.dismiss();
            auth(app, address, secret, create);
        }));
        dialog.show();
    }
    /**
     * Without a login screen, failures reopen the login screen through app.login.
     */
    static void auth(MainActivity app, String address, String secret, boolean create) { auth(app, address, secret, create, null); }
    static void authFailure(MainActivity app, LoginScreen login, boolean create, String message) {
        app.runOnUiThread(() -> {
            // The error goes to the supplied login screen only if it is still the active screen;
            // otherwise the login screen is opened with the message.
            if (login != null && app.screen.equals("login")) login.failed(message); else app.login(create, message);
        });
    }
    /**
     * msg, message and error_description are joined and lowercased so the substring checks ignore
     * case; an unparsable body leaves raw empty.
     */
    static String authMessage(Response response) {
        String raw = ""; try {
            JSONObject data = new JSONObject(response.text());
            raw = (data.optString("msg") + " " + data.optString("message") + " " +
                    data.optString("error_description")).toLowerCase(Locale.US);
        } catch (Exception ignored) {}
        // 429 is checked first, whatever the body says; for example a 400 whose body contains
        // "Invalid login credentials" gets the wrong-password text, and a 500 with no JSON gets
        // the generic "HTTP 500" text.
        if (response.code == 429) return "Demasiados intentos. Esperá unos minutos / Too many attempts.";
        if (raw.contains("email not confirmed")) return "Confirmá tu correo antes de ingresar / Confirm your email first.";
        if (raw.contains("invalid login credentials")) return "Correo o contraseña incorrectos. Podés recuperar la contraseña / Invalid email or password.";
        return "El servidor rechazó el ingreso (HTTP " + response.code + "). Volvé a intentar / Sign-in failed.";
    }
    /** Authenticates the given account and validates signup profile fields together. */
    static void auth(MainActivity app, String address, String secret, boolean create, LoginScreen login) {
        // Sign-up fields are read from the views on the calling thread before the worker starts;
        // they are empty when not creating or without a login screen.
        final String fullName = create && login != null ? login.fullName.getText().toString().trim() : "";
        final String phone = create && login != null ? login.phone.getText().toString().trim() : "";
        final String nickname = create && login != null ? login.nickname.getText().toString().trim() : "";
        final String country = create && login != null ? login.country.getText().toString().trim() : "";
        final String city = create && login != null ? login.city.getText().toString().trim() : "";
        final String postalCode = create && login != null ? login.postal.getText().toString().trim() : "";
        final String instagram = create && login != null ? login.instagram.getText().toString().trim() : "";
        final String facebook = create && login != null ? login.facebook.getText().toString().trim() : "";
        new Thread(() -> {
            try {
                JSONObject payload = new JSONObject().put("email", address).put("password", secret);
                if (create) {
                    // A missing name or phone throws here, so the catch below reports it with the
                    // connection-failure message.
                    if (fullName.isEmpty() || phone.isEmpty()) throw new IOException("Missing profile");
                    // These keys match what AccountProfile.clean later reads, such as full_name,
                    // display_name, fishing_nickname and city.
                    payload.put("data", new JSONObject()
                            .put("full_name", fullName)
                            .put("display_name", fullName)
                            .put("contact_phone", phone)
                            .put("fishing_nickname", nickname)
                            .put("country", country)
                            .put("city", city)
                            .put("postal_code", postalCode)
                            .put("instagram", instagram)
                            .put("facebook", facebook));
                }
                // Sign-up and password sign-in use different endpoints; the sign-up redirect is
                // URL-encoded into the query.
                Response result = request(create
                        ? "/auth/v1/signup?redirect_to=" + URLEncoder.encode("https://gallery.example/galeria/", "UTF-8")
                        : "/auth/v1/token?grant_type=password", "POST", bytes(payload),
                        "application/json", null, false);
                if (result.code < 200 || result.code >= 300) {
                    authFailure(app, login, create, authMessage(result)); return;
                }
                JSONObject data = new JSONObject(result.text());
                String accessToken = data.optString("access_token", ""); JSONObject userData = data.optJSONObject("user");
                // A sign-up that still needs email confirmation returns no access token or user,
                // so the sign-in screen is shown with a confirm-your-email note.
                if (accessToken.isEmpty() || userData == null) {
                    app.runOnUiThread(() -> app.login(false,
                        "Revisá tu correo para confirmar la cuenta y luego ingresá."));
                    return;
                }
                // Display metadata is cached before the session is handed to the activity.
                AccountProfile.remember(app, userData);
                // getString throws when the user has no id, which lands in the connection-failure
                // message.
                JSONObject session = new JSONObject().put("access_token", accessToken)
                        .put("refresh_token", data.optString("refresh_token", ""))
                        .put("user_id", userData.getString("id"));
                app.runOnUiThread(() -> app.authenticated(session));
            } catch (Exception e) {
                authFailure(app, login, create, "Sin conexión o servicio no disponible. Volvé a intentar / Connection failed.");
            }
        }).start();
    }
    /** Sends a password reset message while never asking for or displaying a password. */
    static void recover(MainActivity app, String address) {
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            app.toast("Ingresá tu correo primero / Enter your email first."); return;
        }
        new Thread(() -> {
            try {
                JSONObject payload = new JSONObject().put("email", address);
                Response result = request("/auth/v1/recover?redirect_to=" +
                        URLEncoder.encode("https://gallery.example/galeria/", "UTF-8"), "POST", bytes(payload),
                        "application/json", null, false);
                // Only a 2xx status counts as sent; the response body is not read.
                app.runOnUiThread(() -> app.toast(result.code >= 200 && result.code < 300
                        ? "Revisá tu correo / Check your email."
                        : "No se pudo solicitar el correo."));
            } catch (Exception e) { message(app, "Sin conexión / Offline."); }
        }).start();
    }

    /** Uploads the local capture array without removing local records. */
    static void upload(MainActivity app) {
        // Both a token and a user id are required.
        if (token == null || user == null) return;
        if (app.records.length() == 0) { app.toast("No hay capturas para subir."); return; }
        // The account and refresh token are captured now, so a sign-out or account switch during
        // the upload does not change which folder and rows are written.
        final String target = user, refreshToken = refresh;
        ArrayList<JSONObject> snapshot = new ArrayList<>(); boolean changed;
        try {
            for (int i = 0; i < app.records.length(); i++) {
                JSONObject record = app.records.getJSONObject(i);
                // Each record gets a cloud_id once and keeps it, so later uploads upsert the same
                // row instead of adding a new one.
                if (!record.has("cloud_id")) record.put("cloud_id", UUID.randomUUID().toString());
                // Copied through toString, so the worker can strip photo and cloud_id from the
                // copy without touching the live records.
                snapshot.add(new JSONObject(record.toString()));
            }
            // Saves the newly assigned cloud_ids locally; when persist returns false the upload
            // stops without a message.
            changed = app.persist();
        } catch (Exception e) { app.toast("No se pudo preparar la copia."); return; }
        if (!changed) return;
        app.toast("Subiendo capturas…");
        new Thread(() -> {
            int uploaded = 0; try {
                // Starts with the current token and switches to the refreshed access token when a
                // refresh token is available.
                String bearer = token;
                if (refreshToken != null && !refreshToken.isEmpty()) {
                    Response refreshed = request("/auth/v1/token?grant_type=refresh_token", "POST",
                            bytes(new JSONObject().put("refresh_token", refreshToken)),
                            "application/json", null, false);
                    ok(refreshed); JSONObject data = new JSONObject(refreshed.text());
                    // The rotated refresh token must replace the old one; a missing field throws
                    // and fails the upload before any row is sent.
                    bearer = data.getString("access_token"); String rotated = data.getString("refresh_token");
                    JSONObject activeSession = new JSONObject().put("access_token", bearer)
                            .put("refresh_token", rotated).put("user_id", target);
                    app.runOnUiThread(() -> {
                        // New tokens are applied and saved only if the same account is still
                        // active on the UI thread.
                        if (target.equals(app.account)) { token = activeSession.optString("access_token"); refresh = activeSession.optString("refresh_token"); try { new SessionStore(app).save(activeSession); } catch (Exception ignored) {} }
                    });
                }
                for (JSONObject row : snapshot) {
                    String id = row.getString("cloud_id"); String path = null;
                    if (row.has("photo")) {
                        String photo = row.getString("photo");
                        // The photo name must be 36 hex or hyphen characters plus .jpg, keeping it
                        // a plain file name inside photos(); otherwise the remaining rows are
                        // skipped.
                        if (!photo.matches("[a-fA-F0-9-]{36}\\.jpg")) throw new IOException();
                        File file = new File(app.photos(), photo);
                        // When the file is missing, path stays null and the row is sent with a
                        // null photo_path.
                        if (file.exists()) {
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            try (InputStream input = new FileInputStream(file)) { MainActivity.copy(input, buffer); }
                            byte[] original = buffer.toByteArray();
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // Reads only the image header, so outMimeType is known without
                            // decoding pixels.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(original, 0, original.length, options);
                            String type = options.outMimeType;
                            if (type == null) throw new IOException("Invalid image");
                            // The suffix follows the real content, not the file name; PNG bytes
                            // stored as x.jpg upload as user/id.png, and unknown types fall back
                            // to .jpg.
                            String suffix = type.equals("image/png") ? ".png" : type.equals("image/webp") ? ".webp" : ".jpg";
                            path = target + "/" + id + suffix;
                            ok(request("/storage/v1/object/capture-photos/" + path, "POST", original,
                                    type, bearer, true));
                        }
                    }
                    // Public rows also get a separate JPEG from SyncJob.publicJpeg under
                    // id-public.jpg, which is not written to photo_path.
                    if (row.optBoolean("public", false) && row.has("photo")) {
                        File source = new File(app.photos(), row.getString("photo"));
                        if (source.exists()) ok(request("/storage/v1/object/capture-photos/" + target + "/" + id + "-public.jpg",
                                "POST", SyncJob.publicJpeg(source), "image/jpeg", bearer, true));
                    }
                    // Local-only keys are removed from the copy before it becomes the row's data.
                    row.remove("photo"); row.remove("cloud_id");
                    JSONObject sync = new JSONObject().put("id", id).put("user_id", target).put("data", row)
                            .put("photo_path", path == null ? JSONObject.NULL : path)
                            .put("updated_at", Instant.now().toString());
                    // on_conflict=id with the merge-duplicates header turns a repeat upload into
                    // an update.
                    ok(request("/rest/v1/captures?on_conflict=id", "POST", bytes(sync), "application/json", bearer, true));
                    // Counts fully sent rows, so a failure on the third of five reports "Subidas 2
                    // de 5".
                    uploaded++;
                }
                message(app, "Capturas subidas: " + uploaded);
            } catch (Exception e) { message(app, "Subidas " + uploaded + " de " + snapshot.size() + ". Revisá la conexión o volvé a ingresar."); }
        }).start();
    }
}
