/*
 * Keeps a per-profile JSON list of capture cloud ids that were deleted, written through
 * AtomicFile, with LOCK serializing reads and writes. CloudPull adds server-reported ids through
 * add and then removes matching records with filter. sync pushes each locally deleted id to the
 * server, checks that the server lists it as deleted with its photos gone, and marks it done in
 * per-user SharedPreferences so later calls skip it.
 */
package com.ixrizo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeletedCaptures {
  /**
   * Guards read and add; add calls read while holding it, which works because Java monitors are
   * reentrant.
   */
  static final Object LOCK = new Object();

  static File file(File directory) {
    return new File(directory, "deleted-captures.json");
  }

  static boolean valid(String id) {
    // Checks only for 36 hex-or-hyphen characters, not where the hyphens sit.
    return id != null && id.matches("[a-fA-F0-9-]{36}");
  }

  static LinkedHashSet<String> read(File directory) throws Exception {
    synchronized (LOCK) {
      LinkedHashSet<String> result = new LinkedHashSet<>();
      AtomicFile stored = new AtomicFile(file(directory));
      // The .bak backup counts too, so a file left mid-write is still read rather than treated as
      // empty.
      if (!stored.getBaseFile().exists()
          && !new File(stored.getBaseFile().getPath() + ".bak").exists()) return result;
      try (InputStream input = stored.openRead()) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        MainActivity.copy(input, text);
        JSONArray values = new JSONArray(text.toString("UTF-8"));
        for (int i = 0; i < values.length(); i++) {
          String id = values.getString(i);
          // Invalid entries are dropped silently, so a damaged list shrinks instead of failing.
          if (valid(id)) result.add(id);
        }
      }
      return result;
    }
  }

  static void add(File directory, Collection<String> ids) throws Exception {
    synchronized (LOCK) {
      LinkedHashSet<String> existing = read(directory);
      boolean changed = false;
      // The |= records whether any id was new, so an all-duplicate batch skips the write entirely.
      for (String id : ids) if (valid(id)) changed |= existing.add(id);
      if (!changed) return;
      AtomicFile stored = new AtomicFile(file(directory));
      FileOutputStream output = null;
      try {
        output = stored.startWrite();
        output.write(new JSONArray(existing).toString().getBytes("UTF-8"));
        stored.finishWrite(output);
      } catch (Exception error) {
        // failWrite discards the partial write and keeps the previous file before the error is
        // rethrown.
        if (output != null) stored.failWrite(output);
        throw error;
      }
    }
  }

  static int filter(JSONArray records, Set<String> deletedIds) throws Exception {
    int removed = 0;
    // Walks backwards so removing index i never shifts an entry not yet visited. With [A, B] both
    // deleted, i=1 removes B and then i=0 removes A.
    for (int i = records.length() - 1; i >= 0; i--) {
      JSONObject record = records.optJSONObject(i);
      if (record != null && deletedIds.contains(record.optString("cloud_id"))) {
        records.remove(i);
        removed += 1;
      }
    }
    return removed;
  }

  static String sync(Context context, File directory, String user) throws Exception {
    Set<String> deleted = read(directory);
    // Returns null when there is nothing to push, nothing unmarked, or the saved session is for
    // another user; otherwise it returns the refreshed access token.
    if (deleted.isEmpty()) return null;
    SharedPreferences marks = context.getSharedPreferences("sync_marks_" + user, Context.MODE_PRIVATE);
    boolean pending = false;
    for (String id : deleted) if (!marks.getBoolean("deleted_" + id, false)) pending = true;
    if (!pending) return null;
    SessionStore store = new SessionStore(context);
    JSONObject session = store.load();
    if (session == null || !user.equals(session.optString("user_id"))) return null;
    // A fresh token is always fetched before pushing; unlike CloudPull, CloudClient.token is left
    // untouched.
    CloudClient.Response refreshResponse = CloudClient.request(
        "/auth/v1/token?grant_type=refresh_token", "POST",
        CloudClient.bytes(new JSONObject().put("refresh_token", session.getString("refresh_token"))),
        "application/json", null, false);
    CloudClient.ok(refreshResponse);
    JSONObject refreshed = new JSONObject(refreshResponse.text());
    refreshed.put("user_id", user);
    // The session is reloaded after the refresh call, so tokens are not saved over a session that
    // changed meanwhile.
    JSONObject current = store.load();
    if (current == null || !user.equals(current.optString("user_id"))) return null;
    store.save(refreshed);
    String token = refreshed.getString("access_token");
    for (String id : deleted) {
      if (marks.getBoolean("deleted_" + id, false)) continue;
      // Any failed delete throws, leaving this and later ids unmarked for the next call.
      CloudClient.ok(CloudClient.request("/rest/v1/rpc/fisher_delete_own_capture", "POST",
          CloudClient.bytes(new JSONObject().put("p_id", id)), "application/json", token, false));
    }
    // The server's list of deleted captures, each with its remaining photo paths, is the
    // confirmation each unmarked id must appear in.
    CloudClient.Response remoteResponse = CloudClient.request("/rest/v1/rpc/fisher_own_deleted_captures",
        "POST", "{}".getBytes("UTF-8"), "application/json", token, false);
    CloudClient.ok(remoteResponse);
    JSONArray remote = new JSONArray(remoteResponse.text());
    HashMap<String, JSONArray> remoteById = new HashMap<>();
    for (int i = 0; i < remote.length(); i++) {
      JSONObject value = remote.getJSONObject(i);
      remoteById.put(value.getString("id"), value.getJSONArray("paths"));
    }
    for (String id : deleted) {
      if (marks.getBoolean("deleted_" + id, false)) continue;
      JSONArray paths = remoteById.get(id);
      if (paths == null) throw new IOException("Deletion not confirmed");
      if (paths.length() > 0) {
        // Photo files are removed by prefix, and then the list is queried again. If this id still
        // shows paths, it stays unmarked and the call fails so a later sync retries.
        CloudClient.ok(CloudClient.request("/storage/v1/object/capture-photos", "DELETE",
            CloudClient.bytes(new JSONObject().put("prefixes", paths)), "application/json", token, false));
        CloudClient.Response cleanupResponse = CloudClient.request("/rest/v1/rpc/fisher_own_deleted_captures",
            "POST", "{}".getBytes("UTF-8"), "application/json", token, false);
        CloudClient.ok(cleanupResponse);
        JSONArray cleanup = new JSONArray(cleanupResponse.text());
        for (int i = 0; i < cleanup.length(); i++) {
          JSONObject value = cleanup.getJSONObject(i);
          if (id.equals(value.getString("id")) && value.getJSONArray("paths").length() > 0) throw new IOException("Photo cleanup pending");
        }
      }
      // commit writes synchronously, so the mark is on disk before the next id is handled.
      marks.edit().putBoolean("deleted_" + id, true).commit();
    }
    return token;
  }
}
