package com.ixrizo.app;

import android.content.Context;

import org.json.JSONObject;

/** Small account-name cache used to avoid showing the generic fallback in profile fields. */
final class AccountProfile {
    /** Returns the first non-blank, useful profile value from a user metadata object. */
    static String clean(JSONObject metadata, String... keys) {
        if (metadata == null) return "";
        for (String key : keys) {
            String value = metadata.optString(key, "").trim();
            if (!value.isEmpty() && !value.equalsIgnoreCase("null")
                    && !value.equalsIgnoreCase("Pescador")) return value;
        }
        return "";
    }

    /** Returns cached sign-up metadata for one account. */
    static String value(Context context, String account, String key) {
        return context.getSharedPreferences("account_profile", Context.MODE_PRIVATE)
                .getString(account + ":" + key, "");
    }

    static String name(Context context, String account) { return value(context, account, "name"); }
    static String nickname(Context context, String account) { return value(context, account, "nickname"); }
    static String city(Context context, String account) { return value(context, account, "city"); }

    /** Saves display metadata keyed by the authenticated user id. */
    static void remember(Context context, JSONObject user) {
        if (user == null) return;
        String account = user.optString("id", "");
        if (!account.matches("[a-fA-F0-9-]{36}")) return;
        JSONObject metadata = user.optJSONObject("user_metadata");
        if (metadata == null) return;
        context.getSharedPreferences("account_profile", Context.MODE_PRIVATE).edit()
                .putString(account + ":name", clean(metadata, "full_name", "display_name", "name", "nombre"))
                .putString(account + ":nickname", clean(metadata, "fishing_nickname", "nickname"))
                .putString(account + ":city", clean(metadata, "city")).apply();
    }

    /** Fills only empty catch-form fields for the same account that is still active. */
    static void fill(MainActivity activity, String account) {
        if (!account.equals(activity.account) || !activity.screen.equals("form")
                || activity.editing >= 0) return;
        if (activity.fisher != null && activity.value(activity.fisher).isEmpty()) {
            activity.fisher.setText(name(activity, account));
        }
        if (activity.nicknameField != null && activity.value(activity.nicknameField).isEmpty()) {
            activity.nicknameField.setText(nickname(activity, account));
        }
    }

    /** Refreshes cached metadata from Supabase Auth without blocking the UI. */
    static void refresh(MainActivity activity) {
        String account = activity.account;
        String access = CloudClient.token;
        if (account == null || access == null) return;
        new Thread(() -> {
            try {
                CloudClient.Response response = CloudClient.request("/auth/v1/user", "GET",
                        null, null, access, false);
                CloudClient.ok(response);
                JSONObject user = new JSONObject(response.text());
                if (!account.equals(user.optString("id"))) return;
                remember(activity, user);
                activity.runOnUiThread(() -> fill(activity, account));
            } catch (Exception ignored) {
                // Refresh failures are ignored.
            }
        }).start();
    }
}
