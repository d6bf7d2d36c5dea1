/*
 * Data holder for app configuration: version strings, upgrade and migrate switches, per-source ad
 * items, permission flags, intervals and app identifiers. It does not extend Response, so it has
 * no success or message of its own.
 */
package torvito.backend.model;

public class NoticeResponse
{
    public String version;
    public String update;
    public String upgrade;
    public String migrate;

    public boolean force_upgrade;

    /**
     * Five AdItem entries, one for each named source. Any that is never set stays null.
     */
    public AdItem torvito;
    public AdItem fb;
    public AdItem hyprmx;
    public AdItem aerserv;
    public AdItem trialpay;

    public boolean allow_fb_ads;
    public boolean allow_avocarrot;
    public boolean allow_gambling_ads;

    /**
     * Unset boolean fields default to false, and unset int fields such as the intervals default to
     * 0.
     */
    public boolean allow_vpn;
    public boolean allow_emulator;
    public boolean allow_root;

    public boolean in_store;

    public int moo_exchange;
    public boolean allow_invite;
    public boolean allow_daily_gem;
    public String app;
    public String app_key;
    public String[] uninstall;
    public boolean webview_app_click;
    public int fb_interval;
    public int passive_video_interval;
    public String requested_with;

    /**
     * Lower and upper bounds plus a duration for background clicks.
     */
    public int bg_click_min;
    public int bg_click_max;
    public int bg_click_duration;
    public boolean force_migrate;
}
