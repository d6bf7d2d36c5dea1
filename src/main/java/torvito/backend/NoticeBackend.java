/*
 * Fetches the notice JSON from Link.noticeUrl and parses it as a NoticeResponse. The raw body is
 * cached in the default SharedPreferences under update_response, together with an
 * update_timestamp. getCachedNotice reads that cached body back without any network call.
 * isNewerVersion compares dotted version strings numerically, one part at a time.
 */
package torvito.backend;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import torvito.backend.model.NoticeResponse;
import torvito.core.App;
import torvito.core.Error;
import torvito.core.Http;
import torvito.core.Result;
import torvito.util.Utils;

import com.google.gson.JsonSyntaxException;

public class NoticeBackend {

    public static NoticeResponse getCachedNotice() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        // With nothing cached yet this is null, and Gson returns null for null input, so the
        // method ends by returning null.
        String rawJson = prefs.getString("update_response", null);
        NoticeResponse updateResponse = null;
        try {
            updateResponse = App.getGson().fromJson(rawJson, NoticeResponse.class);
        } catch (JsonSyntaxException e) {

        }
        if (updateResponse != null) {
            return (NoticeResponse) toResult(updateResponse).getData();
        }

        return null;
    }

    public Result fetchNotice() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        if (!Utils.isOnline()) {
            return new Result(Error.OFFLINE);
        }

        Result httpResult = Http.getInstance().url(Link.noticeUrl).tag(requestTag(1)).execute();
        if (httpResult.isSuccess()) {
            String rawJson = (String) httpResult.getData();
            if (rawJson != null) {
                NoticeResponse response = null;
                try {
                    response = App.getGson().fromJson(rawJson, NoticeResponse.class);
                } catch (JsonSyntaxException e) {

                }

                if (response != null) {
                    // Only a body that parses is cached, so a bad reply never replaces an earlier
                    // good notice; apply writes the change in the background.
                    prefs.edit().putString("update_response", rawJson)
                                .putInt("update_timestamp", Utils.getTimestamp())
                                .apply();
                    return toResult(response);
                }
                return new Result(Error.DATA);
            }
        }
        return new Result(Error.NETWORK);
    }

    private static Result toResult(NoticeResponse response) {
        return new Result(null, response);
    }

    public static boolean isNewerVersion(String currentVersion, String newVersion) {

        // Equal strings and a null newVersion are never newer. currentVersion must not be null,
        // because split is called on it.
        if (newVersion == null || newVersion.equals(currentVersion)) {
            return false;
        }
        String[] s_new = newVersion.split("\\.");
        String[] s_current = currentVersion.split("\\.");

        int max_depth = Math.max(s_current.length, s_new.length);
        for (int i = 0; i < max_depth; i++) {
            int new_i = 0;
            int current_i = 0;

            // A missing or non-numeric part counts as 0. Both parses share one try, so a failure
            // on the new part also leaves current_i at 0. Example: current 1.2 and new 1.2.1
            // compare 1=1 and 2=2, then 1>0 in the third part, giving true. Current 1.9 and new
            // 1.10 give 10>9, also true.
            try {
                new_i = Integer.parseInt(s_new[i]);
                current_i = Integer.parseInt(s_current[i]);
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
            }

            if (new_i > current_i) {
                return true;
            } else if (new_i < current_i) {
                return false;
            }
        }

        // Versions whose parts are all numerically equal are not newer: current 1 and new 1.0
        // compare 1=1, then 0 against a missing part (0), giving false.
        return false;
    }

    private String requestTag(int caseId) {
        switch (caseId) {
            case 1:
                return "NoticeBackend." + "get.tag";
        }
        return "NoticeBackend.";
    }
}
