/*
 * Pulls the signed-in user's capture rows from the cloud service on a background thread, stages
 * their photos in a fresh cache folder, and merges the new rows into main.records on the UI
 * thread. The static running flag allows one pull at a time; it is cleared when the pull ends,
 * whether it succeeds, fails, or stops because the session changed. A 401 on the first page
 * triggers one token refresh from the saved session, which is committed under the class lock only
 * if the saved session still belongs to the same user. Ids the server reports as deleted join the
 * known set, so those rows are never downloaded, and they are also written to DeletedCaptures
 * before the merge.
 */
package com.ixrizo.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudPull {
  /**
   * Taken by compareAndSet in start and released by whichever path ends the background work.
   */
  private static final AtomicBoolean running = new AtomicBoolean(false);

  static void start(MainActivity main, boolean notify) {
    String user = main.account;
    String operationToken = CloudClient.token;
    // compareAndSet comes last, so the flag is only taken once the account and token checks have
    // passed.
    if (user == null || operationToken == null || !running.compareAndSet(false, true)) return;
    Set<String> known = new HashSet<>();
    for (int i = 0; i < main.records.length(); i++) {
      JSONObject record = main.records.optJSONObject(i);
      if (record != null) known.add(record.optString("cloud_id"));
    }
    new Thread(() -> {
      // Photos are staged here until the rows are merged on the UI thread.
      File incoming = new File(main.getCacheDir(), "cloud-pull-" + UUID.randomUUID());
      incoming.mkdirs();
      try {
        // The first page is fetched before the loop so a 401 can be handled once; the loop reuses
        // this response when the offset is 0.
        CloudClient.Response response = CloudClient.request("/rest/v1/captures?select=id,data,photo_path&user_id=eq." + user + "&order=id.asc&limit=100&offset=0", "GET", null, null, operationToken, false);
        String token = operationToken;
        if (response.code == 401) {
          JSONObject saved = new SessionStore(main).load();
          // The refresh runs only if the saved session is for the same user this pull started
          // with.
          if (saved == null || !user.equals(saved.optString("user_id"))) throw new IOException("Session expired");
          CloudClient.Response refresh = CloudClient.request("/auth/v1/token?grant_type=refresh_token", "POST", CloudClient.bytes(new JSONObject().put("refresh_token", saved.getString("refresh_token"))), "application/json", null, false);
          CloudClient.ok(refresh);
          JSONObject tokens = new JSONObject(refresh.text());
          tokens.put("user_id", user);
          token = tokens.getString("access_token");
          String refreshToken = tokens.getString("refresh_token");
          // The saved session is read again after the network call. If the user changed or signed
          // out meanwhile, the new tokens are discarded and the pull ends without a toast.
          synchronized (CloudPull.class) {
            JSONObject current = new SessionStore(main).load();
            if (current == null || !user.equals(current.optString("user_id"))) {
              clean(incoming);
              running.set(false);
              return;
            }
            new SessionStore(main).save(tokens);
            CloudClient.token = token;
            CloudClient.refresh = refreshToken;
            AccountProfile.refresh(main);
          }
          // The first page is retried with the new token; a second failure is thrown by
          // CloudClient.ok at the top of the loop.
          response = CloudClient.request("/rest/v1/captures?select=id,data,photo_path&user_id=eq." + user + "&order=id.asc&limit=100&offset=0", "GET", null, null, token, false);
        }
        CloudClient.Response deletedResponse = CloudClient.request("/rest/v1/rpc/fisher_own_deleted_captures", "POST", "{}".getBytes("UTF-8"), "application/json", token, false);
        CloudClient.ok(deletedResponse);
        JSONArray deleted = new JSONArray(deletedResponse.text());
        Set<String> remoteDeleted = new HashSet<>();
        for (int i = 0; i < deleted.length(); i++) {
          String deletedId = deleted.getJSONObject(i).optString("id");
          if (DeletedCaptures.valid(deletedId)) remoteDeleted.add(deletedId);
        }
        known.addAll(remoteDeleted);
        ArrayList<JSONObject> downloaded = new ArrayList<>();
        // Pages of 100 are read until a short page arrives. For 250 rows that means 100, 100 and
        // 50, where 50 < 100 ends the loop. For exactly 200 rows, a third request returns an empty
        // page.
        for (int offset = 0; ; offset += 100) {
          if (offset > 0) response = CloudClient.request("/rest/v1/captures?select=id,data,photo_path&user_id=eq." + user + "&order=id.asc&limit=100&offset=" + offset, "GET", null, null, token, false);
          CloudClient.ok(response);
          JSONArray page = new JSONArray(response.text());
          for (int i = 0; i < page.length(); i++) {
            JSONObject row = page.getJSONObject(i);
            String cloud = row.optString("id");
            // Skips rows with a malformed id, no data object, or an id that is already local or
            // deleted on the server.
            if (!cloud.matches("[a-fA-F0-9-]{36}") || row.optJSONObject("data") == null || known.contains(cloud)) continue;
            String path = row.optString("photo_path", "");
            // An empty value or the text "null" means the row has no photo.
            if (!path.isEmpty() && !path.equals("null")) {
              // The path must be this user's folder plus a 36-character name with an image
              // extension; Pattern.quote makes the user id match literally. Any other path aborts
              // the whole pull.
              if (!path.matches(Pattern.quote(user) + "/[a-fA-F0-9-]{36}\\.(jpg|png|webp)")) throw new IOException("Invalid photo path");
              CloudClient.Response photo = CloudClient.request("/storage/v1/object/authenticated/capture-photos/" + path, "GET", null, null, token, false);
              CloudClient.ok(photo);
              // Staged under the row's cloud id, which is how the UI step finds it again.
              try (FileOutputStream photoOut = new FileOutputStream(new File(incoming, cloud))) {
                photoOut.write(photo.bytes);
              }
            }
            downloaded.add(row);
          }
          if (page.length() < 100) break;
        }
        main.runOnUiThread(() -> {
          try {
            // If the account changed while downloading, nothing is merged; the finally block still
            // cleans up and releases the flag.
            if (!user.equals(main.account)) return;
            DeletedCaptures.add(main.profile(), remoteDeleted);
            // Local records are filtered by the whole stored set, which now holds both local and
            // server deletions.
            int removed = DeletedCaptures.filter(main.records, DeletedCaptures.read(main.profile()));
            if (removed > 0 && !main.persist()) throw new IOException("Could not save deletions");
            if (removed > 0 && main.screen.equals("home")) main.home();
            int imported = 0;
            Set<String> existing = new HashSet<>();
            // Rebuilt here because records may have changed since known was built on the calling
            // thread.
            for (int i = 0; i < main.records.length(); i++) existing.add(main.records.getJSONObject(i).optString("cloud_id"));
            for (JSONObject row : downloaded) {
                String cloud = row.getString("id");
                if (existing.contains(cloud) || DeletedCaptures.read(main.profile()).contains(cloud)) continue;
              JSONObject copy = new JSONObject(row.getJSONObject("data").toString());
              copy.put("cloud_id", cloud);
              // Each import receives the next local id, while cloud_id keeps the server id for
              // later pulls.
              copy.put("id", main.nextId++);
              File photo = new File(incoming, cloud);
              if (photo.exists()) {
                String name = UUID.randomUUID() + ".jpg";
                // The photo is copied under a new random name into the photos folder, because the
                // staging folder is deleted afterwards.
                File target = new File(main.photos(), name);
                try (InputStream in = new FileInputStream(photo); OutputStream out = new FileOutputStream(target)) {
                  MainActivity.copy(in, out);
                }
                copy.put("photo", name);
              } else copy.remove("photo");
              main.records.put(copy);
              existing.add(cloud);
              imported += 1;
            }
            // The home screen is redrawn only if something was imported and it was saved.
            if (imported > 0 && !main.persist()) throw new IOException("Could not save imports");
            if (imported > 0 && main.screen.equals("home")) main.home();
            if (notify) main.toast("Capturas descargadas: " + imported);
          } catch (Exception ex) {
            if (notify) main.toast("No se pudo importar el historial.");
          } finally {
            clean(incoming);
            running.set(false);
          }
        });
      } catch (Exception ex) {
        clean(incoming);
        running.set(false);
        if (notify) main.runOnUiThread(() -> main.toast("No se pudo descargar. Revis\u00E1 la conexi\u00F3n y tu sesi\u00F3n."));
      }
    }).start();
  }

  /**
   * Deletes only the files directly inside the folder, and then the folder itself, which
   * File.delete removes only once it is empty.
   */
  static void clean(File directory) {
    File[] files = directory.listFiles();
    if (files != null) for (File file : files) file.delete();
    directory.delete();
  }
}
