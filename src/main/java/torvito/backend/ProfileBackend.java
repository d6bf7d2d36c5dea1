/*
 * Loads and refreshes the user profile, fetches reward history and affiliate data, and keeps the
 * local sync rows in step with history. The profile is held in three places: the static
 * cachedProfile, a ProfileTable row with id 1 holding the raw JSON, and the static profileStored
 * flag that mirrors whether that row exists. fetchProfile loads the stored row first, then
 * replaces both the cache and the row with a successful server reply. fetchHistory queues
 * completed and pending ads through InstalledBackend and marks the matching SyncTable rows. Every
 * request tag includes the instance id, which cancelProfileRequest relies on.
 */
package torvito.backend;

import android.content.Context;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.os.Bundle;
import android.text.TextUtils;

import torvito.backend.model.Ad;
import torvito.backend.model.AffiliateResponse;
import torvito.backend.model.HistoryResponse;
import torvito.backend.model.ProfileResponse;
import torvito.backend.model.Response;
import torvito.core.App;
import torvito.core.Config;
import torvito.core.Error;
import torvito.core.Http;
import torvito.core.Result;
import torvito.database.ProfileTable;
import torvito.database.SyncTable;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileBackend {

    /**
     * Shared by every instance; it stays null until loadProfile parses a stored row or
     * fetchProfile receives a successful reply.
     */
    private static ProfileResponse cachedProfile;

    private final Context context;
    /**
     * Becomes part of each request tag; the one-argument constructor sets it to -1.
     */
    private final int instanceId;
    /**
     * Holds 1 when the profile row was last found to exist and 0 otherwise; it changes only
     * through refreshProfileStored or setProfileStored.
     */
    private static int profileStored;

    public static void refreshProfileStored() {
        try {
            // A database that cannot be opened counts as having no stored profile, and the
            // exception goes no further.
            profileStored = ProfileTable.findById(ProfileTable.class, 1L) == null ? 0 : 1;
        } catch (SQLiteCantOpenDatabaseException e) {
            profileStored = 0;
        }
    }

    public static ProfileResponse loadProfile() {
        ProfileTable profileTable = ProfileTable.findById(ProfileTable.class, 1L);
        if (profileTable != null) {
            ProfileResponse response = null;
            try {
                response = App.getGson().fromJson(profileTable.getJson(), ProfileResponse.class);
            } catch (JsonSyntaxException e) {

            }
            // A row whose JSON fails to parse sets the cache to null; when there is no row at all,
            // the previous cache is kept and returned.
            cachedProfile = response;
        }
        return cachedProfile;
    }

    public static ProfileResponse getCachedProfile() {
        return cachedProfile;
    }

    public static boolean isProfileStored() {
        return profileStored == 1;
    }

    public static void setProfileStored(boolean stored) {
        profileStored = stored ? 1 : 0;
    }

    public ProfileBackend(Context context) {
        this(context, -1);
    }

    public ProfileBackend(Context context, int id) {
        this.context = context;
        this.instanceId = id;
    }

    public Result fetchProfile(Bundle bundle) {
        Result result;
        // The profile is loaded before the connectivity check, so the cache is filled from disk
        // even when offline; the offline Result does not carry this value.
        ProfileResponse response = loadProfile();
        // Handle network status
        if (!Utils.isOnline()) {
            result = new Result(Error.OFFLINE);
            return result;
        }
        // Update to latest data from server
        Result httpResult = Http.getInstance().url(Link.baseUrl).params(buildParams(2, bundle)).tag(requestTag(2)).execute();
        if (httpResult.isSuccess()) {
            String rawJson = (String) httpResult.getData();
            if (rawJson != null) {
                try {
                    response = App.getGson().fromJson(rawJson, ProfileResponse.class);
                } catch (JsonSyntaxException e) {
                    response = null;
                }
                // A reply that fails to parse or is not successful leaves the cache and the stored
                // row unchanged, but it is still returned as data (possibly null) rather than as
                // an error.
                if (response != null && response.success) {
                    cachedProfile = response;
                    if (response.profile != null) {
                        // The whole raw body is stored, not only the profile part, so that
                        // loadProfile can parse it back into a ProfileResponse.
                        saveProfile(rawJson, response.profile.uid);
                    }
                }
                result = toResult(response);
                return result;
            }
        }
        result = new Result(Error.NETWORK);
        return result;
    }

    private Result toResult(ProfileResponse response) {
        return new Result(null, response);
    }

    private void saveProfile(String rawJson, int accId) {
        // This method only ever writes row id 1, creating it when absent and otherwise overwriting
        // its uid and JSON in place.
        ProfileTable profile = ProfileTable.findById(ProfileTable.class, 1L);
        if (profile == null) {
            profile = new ProfileTable();
            profile.setId(1L);
        }
        profile.setUid(accId);
        profile.setJson(rawJson);
        profile.save();

        refreshProfileStored();
    }

    public static void clearProfile() {
        // This deletes every profile row and updates the flag, but cachedProfile is not cleared,
        // so getCachedProfile keeps returning the old value until it is replaced.
        ProfileTable.deleteAll(ProfileTable.class);
        refreshProfileStored();
    }

    /**
     * Case 6 sends only view and url. The other cases start with act=profile, then add their own
     * keys, and case 5 removes act again.
     */
    private Map<String, String> buildParams(int caseId, Bundle params) {
        if (params == null) {
            params = new Bundle();
        }
        Map<String, String> map = new HashMap<>();
        map.put("view", "json");
        if (caseId == 6) {
            map.put("url", params.getString("affiliate_url"));
        } else {
            map.put("act", "profile");
            if (caseId == 2) {
                map.put("app", Utils.getAppId());
                map.put("op", "gui");
                String code = Utils.getCountryCode();
                // Falls back to MY when no country code is available, including when the code is
                // the text null.
                map.put("ct", code == null || code.equals("null") ? "MY" : code);
                map.put("vrn", Utils.getVersionName());
                int enableReferral = new SharedPreferencesUtil(context).getInt("enable_referral", -1);
                // sdk=1 is sent only while the stored enable_referral value is negative, which
                // includes the -1 passed as the default.
                if (enableReferral < 0) {
                    map.put("sdk", "1");
                }
            } else if (caseId == 3) {
                map.put("op", "ude");
                map.put("ulc", params.getString("other_coin", ""));
                map.put("ao", "1");
                map.put("fnt", params.getString("fb_native_title", ""));
                map.put("fnd", Utils.getFbNativeDescription());
                String code = Utils.getCountryCode();
                // In this case a missing code is sent as '-' instead of MY.
                map.put("ct", code == null ? "-" : code);
            } else if (caseId == 5) {
                // History requests go to Link.profileUrl without any act key.
                map.remove("act");
                String udid = Utils.getUdid();
                if (udid != null) {
                    map.put("udid", udid);
                }
                String historyType = params.getString("h_type");
                if (null != historyType) {
                    map.put("htype", historyType);
                }
                map.put("dv", "2");
                if (Config.DEBUG) {
                    map.put("dbg", "1");
                }
            }
        }
        return map;
    }

    private String requestTag(int caseId) {
        // Every tag begins with the instance id; for example, case 2 on an instance built without
        // an id gives ProfileBackend.-1.get.info.
        String root = String.format("ProfileBackend.%d.", instanceId);
        switch (caseId) {
            case 2:
                root += "get.info";
                break;
            case 3:
                root += "update.coin";
            case 4:
                root += "update.gem";
                break;
            case 5:
                root += "history";
                break;
            case 6:
                root += "affiliate";
                break;
        }
        // Any case id not listed returns only the prefix.
        return root;
    }

    public Result fetchHistory(String historyType) {
        Result result;
        if (!Utils.isOnline()) {
            result = new Result(Error.OFFLINE);
            return result;
        }

        if (Config.SAMPLE_HISTORY) {
            // When Config.SAMPLE_HISTORY is set, a fixed sample file is fetched without parameters
            // and historyType is not used.
            result = Http.getInstance().url("https://files.example/sample_history.json").tag(requestTag(5)).execute();
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("h_type", historyType);
            result = Http.getInstance().url(Link.profileUrl).params(buildParams(5, bundle)).tag(requestTag(5)).execute();
        }
        if (result.isSuccess()) {
            String rawJson = (String) result.getData();
            // The body is not null-checked here; Gson returns null for null input, and that path
            // ends in DATA.
            HistoryResponse response = null;
            try {
                response = App.getGson().fromJson(rawJson, HistoryResponse.class);
            } catch (JsonSyntaxException e) {

            }
            if (response != null) {
                if (response.success) {
                    List<String> completedIds = new ArrayList<>();
                    if (response.completed != null && response.completed.length > 0) {
                        // Elements of completed that are not Ad objects are skipped. Each Ad is
                        // queued with status 6 and its app_id is remembered so it can be filtered
                        // out of pending.
                        for (Object objAd : response.completed) {
                            if (objAd instanceof Ad) {
                                Ad ad = (Ad) objAd;
                                InstalledBackend.queueAd(context, ad, 6);
                                completedIds.add(ad.app_id);
                            }
                        }
                    }
                    if (response.pending != null && response.pending.length > 0) {
                        List<Object> filteredPending = new ArrayList<>();
                        for (Object objAd : response.pending) {
                            if (objAd instanceof Ad) {
                                Ad ad = (Ad) objAd;
                                // An app that is already completed is dropped from pending and not
                                // queued as 4, so completed wins when the server lists an app in
                                // both.
                                if (!completedIds.contains(ad.app_id)) {
                                    filteredPending.add(ad);
                                    InstalledBackend.queueAd(context, ad, 4);
                                }
                                // This runs whether or not the app was completed. A completed
                                // retention app goes 6, then 5 here, then 6 again in the pass
                                // below. A pending retention app is queued as 4 (skipped if
                                // already 5) and then set to 5.
                                if (ad.retention) {
                                    InstalledBackend.updateStatusByAd(ad, 5);
                                }
                            } else {
                                // Entries that are not Ad objects are kept in pending unchanged.
                                filteredPending.add(objAd);
                            }
                        }
                        // The filtered array replaces response.pending, so the caller receives
                        // pending without the completed apps.
                        response.pending = filteredPending.toArray(new Object[filteredPending.size()]);
                    }
                    if (!completedIds.isEmpty()) {
                        // one bound argument per completed app id
                        String placeholders = TextUtils.join(",", Collections.nCopies(completedIds.size(), "?"));
                        // Rows are set to 6 after the pending pass, so any status that pass gave
                        // to a completed app is overwritten.
                        List<SyncTable> tables = SyncTable.find(SyncTable.class, "app_id IN (" + placeholders + ")",
                                completedIds.toArray(new String[completedIds.size()]));
                        for (SyncTable table : tables) {
                            table.setStatus(6);
                            table.save();
                        }
                    }
                    return new Result(null, response);
                } else {
                    if (response.message != null && !response.message.isEmpty()) {
                        // A failed reply with a message is returned as CUSTOM; without a message
                        // it falls through to DATA below.
                        return new Result(Error.CUSTOM, response.message);
                    }
                }
            }
            // Also reached when the body fails to parse.
            result = new Result(Error.DATA);
        }
        return result;
    }

    public Result fetchFromUrl(String url) {
        Result result;
        if (!Utils.isOnline()) {
            result = new Result(Error.OFFLINE);
            return result;
        }

        // The caller's URL is fetched as given and parsed only as the generic Response; it shares
        // the tag built for case 4.
        result = Http.getInstance().url(url).tag(requestTag(4)).execute();
        if (result.isSuccess()) {
            String rawJson = (String) result.getData();
            if (rawJson != null) {
                Response response = null;
                try {
                    response = App.getGson().fromJson(rawJson, Response.class);
                } catch (JsonSyntaxException e) {

                }
                if (response != null) {
                    return new Result(null, response);
                } else {
                    result = new Result(Error.DATA);
                }
            } else {
                // A successful request with a null body counts as NETWORK, not DATA.
                result = new Result(Error.NETWORK);
            }
        } else {
            result = new Result(Error.NETWORK);
        }
        return result;
    }


    public Result fetchAffiliate(String url) {
        Result result;
        // Handle network status
        if (!Utils.isOnline()) {
            result = new Result(Error.OFFLINE);
            return result;
        }

        Bundle bundle = new Bundle();
        bundle.putString("affiliate_url", url);
        // Update to latest data from server
        result = Http.getInstance().url(Link.mooplayAffiliatesUrl).params(buildParams(6, bundle)).tag(requestTag(6)).execute();
        if (result.isSuccess()) {
            String rawJson = (String) result.getData();
            if (rawJson != null) {
                AffiliateResponse response = null;
                try {
                    response = App.getGson().fromJson(rawJson, AffiliateResponse.class);
                } catch (JsonSyntaxException e) {

                }
                if (response != null) {
                    return new Result(null, response);
                } else {
                    result = new Result(Error.DATA);
                }
            } else {
                result = new Result(Error.NETWORK);
            }
        } else {
            result = new Result(Error.NETWORK);
        }
        return result;
    }

    public void cancelProfileRequest() {
        // Rebuilds the case 2 tag for this instance id, so it cancels the fetchProfile requests of
        // every instance built with the same id, and no others.
        Http.cancel(requestTag(2));
    }


}
