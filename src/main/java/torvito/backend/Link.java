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
        baseUrl = Config.STAGING ? "http://www.staging.example/ads/?" : "http://www.ads.example/?";
        moocashUrl = Config.STAGING ? "http://www.staging.example/rewards/?" : "http://app.rewards.example/?";
        getAdUrl = Config.STAGING ? "http://www.staging.example/ads/?act=get_ad&" : "http://www.ads.example/get_ad/?";
        cashoutUrl = Config.STAGING ? "http://www.staging.example/rewards/cashout/?" : "http://app.rewards.example/cashout/?";
        profileActUrl = Config.STAGING ? "http://www.staging.example/ads/?act=profile&" : "http://www.ads.example/profile/?";
        profileUrl = Config.STAGING ? "http://www.staging.example/rewards/profile/?" : "http://app.rewards.example/profile/?";
        wheelUrl = Config.STAGING ? "http://www.staging.example/rewards/wheel/" : "http://app.rewards.example/wheel/";
        chartUrl = Config.STAGING ? "http://www.staging.example/rewards/profile/?ty=chart" : "http://app.rewards.example/profile/?ty=chart";
        noticeUrl = buildNoticeUrl();
        mooplayUrl = Config.STAGING ? "http://www.staging.example/rewards/play/" : "http://app.rewards.example/play/";
        cashbackUrl = Config.STAGING ? "http://www.staging.example/rewards/cashback/" : "http://app.rewards.example/cashback/";
        mooplayAffiliatesUrl = Config.STAGING ? "http://www.staging.example/rewards/play_affiliates/?" : "http://app.rewards.example/play_affiliates/?";
    }

    private static String buildNoticeUrl() {
        String url = Config.STAGING ? "http://www.staging.example/rewards/notice/?" : "http://app.rewards.example/notice/?";
        url += "app=" + Utils.getAppId();
        url += "&ver=" + Utils.getVersionName();
        return url;
    }
    
}
