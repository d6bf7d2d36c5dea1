package torvito.core;

/**
 * Build and debug switches, set for production. Not final, so a run (or the debug dialogs) can
 * change them.
 */
public class Config {

    /** Use the staging servers instead of the production ones. */
    public static boolean STAGING = false;
    /**
     * Shows the profile screen's debug menu.
     */
    public static boolean DEBUG = false;
    /** Adds dbg=1 to the shop page url. */
    public static boolean DEBUG_URL = false;
    /** Copies cookies to every cookie's own domain instead of the production domain. */
    public static boolean DEV = false;
    /** Loads a fixed sample history instead of the member's. */
    public static boolean SAMPLE_HISTORY = false;
    /** Registers as a staff member. */
    public static boolean STAFF = false;

    /**
     * These feature switches are all on in a production build.
     */
    public static boolean referralEnabled = true;
    public static boolean GEMS_ENABLED = true;
    public static boolean shopEnabled = true;
    public static boolean playEnabled = true;

    /** When set, replace the id and email of a Facebook sign-in. */
    public static String fbTestId = null;
    public static String fbTestEmail = null;

    public static String analyticsId = "moo-bucks";

    // switches of the debug dialog
    public static boolean torvitoEnabled = true;
    public static boolean facebookEnabled = true;
    public static boolean videoEnabled = true;
    public static boolean mopubEnabled = true;
    /**
     * From here down to gamblingEnabled, the switches start off.
     */
    public static boolean updateEnabled = false;
    public static boolean upgradeEnabled = false;
    public static boolean forceEnabled = false;
    public static boolean inStoreEnabled = false;
    public static boolean retentionEnabled = true;
    public static boolean dailyClaimEnabled = true;
    public static boolean dummyData = false;
    public static boolean testCashback = false;
    public static boolean gamblingEnabled = false;
    public static boolean allowInvite = false;

    // switches of the sign-in screen's test options
    public static boolean phoneLoginEnabled = false;
    public static boolean uploadHubEnabled = false;
    public static boolean testerEnabled = false;
}
