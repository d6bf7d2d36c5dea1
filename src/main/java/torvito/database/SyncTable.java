/*
 * Sugar ORM record in which each private field is stored as a column. Tracking code sets the ad
 * id, app id, JSON, status and timestamp through setters, and only the app id and status can be
 * read back here. The status is a bare int that getStatusDescription turns into a word for
 * display.
 */
package torvito.database;

import com.orm.SugarRecord;

/**
 * Tracking state of an offered app, one row per app id. The status is one of those named by
 * getStatusDescription.
 */
public class SyncTable extends SugarRecord {
    private String adId;
    private String appId;
    private String json;
    private int status;
    private int timestamp;

    /**
     * Example: 5 gives "retention". Codes 0, 1, 3 or anything above 6 give "unknown".
     */
    public static String getStatusDescription(int status) {
        switch (status) {
            case 2:
                return "installed";
            case 4:
                return "pending";
            case 5:
                return "retention";
            case 6:
                return "completed";
        }
        return "unknown";
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }
}
