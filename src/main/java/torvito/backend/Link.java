/*
 * Holds the server endpoint URLs as constants. Each one is chosen once, when the class loads,
 * between a staging host and a production host according to Config.STAGING. Several end in '?' or
 * '&' so that callers can append query parameters. The notice URL alone is built with the app id
 * and version name already attached.
 */
package torvito.backend;

import torvito.core.Config;
import torvito.util.Utils;

public class Link {

    public static final String baseUrl;
    public static final String moocashUrl;
    public static final String getAdUrl;
    public static final String cashoutUrl;
    public static final String profileActUrl;
    public static final String profileUrl;
    public static final String wheelUrl;
    public static final String chartUrl;
    public static final String noticeUrl;
    public static final String mooplayUrl;
    public static final String cashbackUrl;
    public static final String mooplayAffiliatesUrl;

    static {
        // Config.STAGING is read only in this static block, so changing it after the class has
        // loaded changes none of these values.
        baseUrl = Config.STAGING ? "https://www.staging.example/ads/?" : "https://www.ads.example/?";
        moocashUrl = Config.STAGING ? "https://www.staging.example/rewards/?" : "https://app.rewards.example/?";
        getAdUrl = Config.STAGING ? "https://www.staging.example/ads/?act=get_ad&" : "https://www.ads.example/get_ad/?";
        cashoutUrl = Config.STAGING ? "https://www.staging.example/rewards/cashout/?" : "https://app.rewards.example/cashout/?";
        profileActUrl = Config.STAGING ? "https://www.staging.example/ads/?act=profile&" : "https://www.ads.example/profile/?";
        profileUrl = Config.STAGING ? "https://www.staging.example/rewards/profile/?" : "https://app.rewards.example/profile/?";
        wheelUrl = Config.STAGING ? "https://www.staging.example/rewards/wheel/" : "https://app.rewards.example/wheel/";
        chartUrl = Config.STAGING ? "https://www.staging.example/rewards/profile/?ty=chart" : "https://app.rewards.example/profile/?ty=chart";
        // This calls Utils while the class initializes, so Utils.getAppId and getVersionName must
        // already work the first time any Link field is used.
        noticeUrl = buildNoticeUrl();
        mooplayUrl = Config.STAGING ? "https://www.staging.example/rewards/play/" : "https://app.rewards.example/play/";
        cashbackUrl = Config.STAGING ? "https://www.staging.example/rewards/cashback/" : "https://app.rewards.example/cashback/";
        mooplayAffiliatesUrl = Config.STAGING ? "https://www.staging.example/rewards/play_affiliates/?" : "https://app.rewards.example/play_affiliates/?";
    }

    private static String buildNoticeUrl() {
        String url = Config.STAGING ? "https://www.staging.example/rewards/notice/?" : "https://app.rewards.example/notice/?";
        // Appends app and ver after the trailing '?', giving a URL of the form
        // notice/?app=<id>&ver=<version>; both values are concatenated exactly as Utils returns
        // them.
        url += "app=" + Utils.getAppId();
        url += "&ver=" + Utils.getVersionName();
        return url;
    }
    
}
