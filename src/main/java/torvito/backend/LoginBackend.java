/*
 * Sends account requests to the backend: register, login, a moocash login, logout and an
 * invitation-code follow. Each public method checks connectivity first and builds form parameters
 * through buildParams with a case constant. It then tags the request with requestTag, runs it
 * synchronously through the shared Http client and parses the JSON body with the app's Gson into a
 * response model. Results come back as a Result holding either an Error (OFFLINE, NETWORK or DATA)
 * or the parsed model. register also calls loginMoocash with the same Bundle once its reply
 * parses.
 */
package torvito.backend;

import android.os.Build;
import android.os.Bundle;

import torvito.backend.model.InviteResponse;
import torvito.backend.model.LoginResponse;
import torvito.backend.model.Response;
import torvito.core.App;
import torvito.core.Config;
import torvito.core.Error;
import torvito.core.Http;
import torvito.core.Result;
import torvito.util.Utils;

import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class LoginBackend {

    /**
     * Each case id selects both the parameter set in buildParams and the tag in requestTag;
     * CASE_FOLLOW is the invitation-code request sent by invite.
     */
    private static final int CASE_REGISTER = 1;
    private static final int CASE_LOGIN = 2;
    private static final int CASE_LOGOUT = 3;
    private static final int CASE_FOLLOW = 4;

    /**
     * Mandatory param: id, access_token
     * Optional param: email, from, phone_number
     *
     * @param params: id, access_token, email, from, phone_number
     */
    public Result loginMoocash(Bundle params) {
        if (!Utils.isOnline()) {
            return new Result(Error.OFFLINE);
        }

        // This is posted with moocashAuth to Link.moocashUrl, using the same CASE_LOGIN parameters
        // and tag as login.
        Result httpResult = Http.getInstance().url(Link.moocashUrl).post().moocashAuth().params(buildParams(CASE_LOGIN, params)).tag(requestTag(CASE_LOGIN)).execute();
        if (httpResult.isSuccess()) {
            String rawJson = (String) httpResult.getData();
            if (rawJson != null) {
                LoginResponse response = null;
                try {
                    response = App.getGson().fromJson(rawJson, LoginResponse.class);
                } catch (JsonSyntaxException e) {
                }
                if (response != null) {
                    return toResult(response);
                }
            }
        }
        // Unlike login, a body that is present but fails to parse also ends here as NETWORK rather
        // than DATA.
        return new Result(Error.NETWORK);
    }

    public Result login(Bundle params) {
        if (!Utils.isOnline()) {
            return new Result(Error.OFFLINE);
        }

        // This uses the same parameters and tag as loginMoocash, but is sent to Link.baseUrl with
        // torvitoAuth.
        Result httpResult = Http.getInstance().url(Link.baseUrl).post().torvitoAuth().params(buildParams(CASE_LOGIN, params)).tag(requestTag(CASE_LOGIN)).execute();
        if (httpResult.isSuccess()) {
            String rawJson = (String) httpResult.getData();
            if (rawJson != null) {
                LoginResponse response = null;
                try {
                    response = App.getGson().fromJson(rawJson, LoginResponse.class);
                } catch (JsonSyntaxException e) {
                }
                if (response != null) {
                    return toResult(response);
                }
                // A body that is present but is not valid LoginResponse JSON gives DATA. A parsed
                // reply is returned above whatever its own success flag says, because no isSuccess
                // check is made here.
                return new Result(Error.DATA);
            }
        }
        return new Result(Error.NETWORK);
    }

    /**
     * Mandatory param: id, invitation_code, name, access_token
     * Optional param: email, phone_number
     *
     * @param params: id, invitation_code, name, access_token, email, phone_number
     */
    public Result register(Bundle params) {
        if (!Utils.isOnline()) {
            return new Result(Error.OFFLINE);
        }

        // Neither post() nor an auth call is chained here, unlike the two login methods, so the
        // Http builder's defaults apply.
        Result httpResult = Http.getInstance().url(Link.baseUrl).params(buildParams(CASE_REGISTER, params)).tag(requestTag(CASE_REGISTER)).execute();
        if (httpResult.isSuccess()) {
            String rawJson = (String) httpResult.getData();
            if (rawJson != null) {
                LoginResponse response = null;
                try {
                    response = App.getGson().fromJson(rawJson, LoginResponse.class);
                } catch (JsonSyntaxException e) {
                }
                if (response != null) {
                    // The moocash login runs synchronously with the same Bundle and its Result is
                    // discarded, so register still returns the registration reply if that login
                    // fails.
                    loginMoocash(params);
                    return toResult(response);
                }
                return new Result(Error.DATA);
            }
        }
        return new Result(Error.NETWORK);
    }

    public Result invite(Bundle params) {
        if (!Utils.isOnline()) {
            return new Result(Error.OFFLINE);
        }
        Result httpResult = Http.getInstance().url(Link.baseUrl).params(buildParams(CASE_FOLLOW, params)).tag(requestTag(CASE_FOLLOW)).execute();
        if (httpResult.isSuccess()) {
            String rawJson = (String) httpResult.getData();
            if (rawJson != null) {
                InviteResponse response = null;
                try {
                    response = App.getGson().fromJson(rawJson, InviteResponse.class);
                } catch (JsonSyntaxException e) {
                }
                if (response != null) {
                    // This builds the same Result shape that toResult produces, with no error and
                    // the parsed reply as its data.
                    return new Result(null, response);
                }
                return new Result(Error.DATA);
            }
        }
        return new Result(Error.NETWORK);
    }

    private Result toResult(LoginResponse response) {
        return new Result(null, response);
    }

    public Result logout() {
        if (!Utils.isOnline()) {
            return new Result(Error.OFFLINE);
        }

        // Logout passes an empty Bundle, which is enough because the CASE_LOGOUT branch of
        // buildParams returns before reading any key.
        Result httpResult = Http.getInstance().url(Link.baseUrl).params(buildParams(CASE_LOGOUT, new Bundle())).tag(requestTag(CASE_LOGOUT)).execute();
        if (httpResult.isSuccess()) {
            String rawJson = (String) httpResult.getData();
            if (rawJson != null) {
                Response response = null;
                try {
                    response = App.getGson().fromJson(rawJson, Response.class);
                } catch (JsonSyntaxException e) {
                }
                // Only logout checks the parsed reply's own success flag; a reply that parses but
                // reports failure comes back as DATA.
                if (response != null && response.isSuccess()) {
                    return new Result(null, response);
                }
                return new Result(Error.DATA);
            }
        }
        return new Result(Error.NETWORK);
    }

    /**
     * Every request starts with act=register, view=json and ao=1. Follow then adds op and ivc and
     * returns. All other cases add mrt; logout then adds op=lo and returns. Register and login
     * share sid, an optional em and imei before adding their own keys. For example, login with
     * from=facebook and no email yields act, view, ao, mrt, sid, imei, op=cr, sty=facebook and
     * sat.
     */
    private static Map<String, String> buildParams(int caseId, Bundle params) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("act", "register");
        map.put("view", "json");
        map.put("ao", "1");
        if (caseId == CASE_FOLLOW) {
            map.put("op", "civ");
            // Bundle.getString returns null for a missing key, and that null is stored in the map
            // as it is.
            map.put("ivc", params.getString("invitation_code"));
            return map;
        }
        map.put("mrt", "1");
        if (caseId == CASE_LOGOUT) {
            map.put("op", "lo");
            return map;
        }

        map.put("sid", params.getString("id"));
        String email = params.getString("email");
        if (email != null) {
            map.put("em", email);
        }
        map.put("imei", Utils.getImei());
        if (caseId == CASE_REGISTER) {
            map.put("stf", Config.STAFF ? "1" : "0");
            map.put("aty", "2");
            map.put("app", "2");
            map.put("op", "reg");
            map.put("rt", "fb"); //default, in case facebook
            map.put("ivc", params.getString("invitation_code"));
            map.put("nm", params.getString("name"));
            map.put("sat", params.getString("access_token"));
            map.put("udid", Utils.getUdid());
            map.put("phm", Build.MODEL);

            String phoneNumber = params.getString("phone_number");
            // A non-empty phone number switches the registration to accountkit: sty is added, and
            // rt's default is overwritten because HashMap.put replaces the earlier value.
            if (phoneNumber != null && !phoneNumber.isEmpty()) {
                map.put("sty", "accountkit");
                map.put("phn", phoneNumber);
                map.put("rt", "ak");
            }

        } else if (caseId == CASE_LOGIN) {
            map.put("op", "cr");
            // The empty-string default keeps equals from failing when from is absent; any value
            // other than the two checked ones adds no sty.
            String from = params.getString("from", "");
            if (from.equals("facebook")) {
                map.put("sty", "facebook");
            } else if (from.equals("accountkit")) {
                map.put("sty", "accountkit");
                String phoneNumber = params.getString("phone_number");
                if (phoneNumber != null && !phoneNumber.isEmpty()) {
                    map.put("phn", phoneNumber);
                }
            }
            map.put("sat", params.getString("access_token"));
        }
        return map;
    }

    /**
     * All calls for the same case share one tag, so login and loginMoocash carry the same one; an
     * unknown case id gets only the prefix.
     */
    private static String requestTag(int caseId) {
        switch (caseId) {
            case CASE_REGISTER:
                return "LoginBackend." + "register";
            case CASE_LOGIN:
                return "LoginBackend." + "login";
            case CASE_LOGOUT:
                return "LoginBackend." + "logout";
            case CASE_FOLLOW:
                return "LoginBackend." + "invite";
        }
        return "LoginBackend.";
    }
}
