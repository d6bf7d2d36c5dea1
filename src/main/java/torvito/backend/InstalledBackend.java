/*
 * Records one sync row per app in the SyncTable store, keyed by the ad's app_id, and changes its
 * status. queueAd finds or creates the row for an ad and hands it to queueSyncRow, which stamps
 * the status and the current timestamp and saves it. updateStatusByAd changes only the status of a
 * row that already exists.
 */
package torvito.backend;

import android.content.Context;

import torvito.backend.model.Ad;
import torvito.core.App;
import torvito.core.Logger;
import torvito.database.SyncTable;
import torvito.util.Utils;

import com.orm.query.Condition;
import com.orm.query.Select;

public class InstalledBackend {

    public static void queueAd(Context context, Ad ad, int status) {
        Logger.log("InstalledBackend queueApp, ad.app_id=" + ad.app_id + ", status=" + SyncTable.getStatusDescription(status));
        // The lookup uses app_id only, so an existing row is reused even when the ad_id differs;
        // ad_id and the JSON copy of the ad are written only when the row is first created.
        SyncTable syncTable = Select.from(SyncTable.class).where(Condition.prop("app_id").eq(ad.app_id)).first();
        if (syncTable == null) {
            syncTable = new SyncTable();
            syncTable.setAdId(ad.ad_id);
            syncTable.setAppId(ad.app_id);
            syncTable.setJson(App.getGson().toJson(ad));
        } else {
            if (status == 2) {
                syncTable.setTimestamp(Utils.getTimestamp());
            } else if (status == 4 && syncTable.getStatus() == 5) {
                return;
            }
        }
        queueSyncRow(context, syncTable, status);
    }

    public static void queueSyncRow(Context context, SyncTable row, int status) {
        Logger.log("InstalledBackend queueApp, row.appId=" + row.getAppId() + ", status=" + SyncTable.getStatusDescription(status));
        row.setStatus(status);
        row.setTimestamp(Utils.getTimestamp());
        row.save();
    }

    public static void updateStatusByAd(Ad ad, int newStatus) {
        SyncTable syncTable = Select.from(SyncTable.class).where(Condition.prop("app_id").eq(ad.app_id)).first();
        if (syncTable != null) {
            // Unlike queueSyncRow, the timestamp is left unchanged here; when no row exists,
            // nothing happens.
            syncTable.setStatus(newStatus);
            syncTable.save();
        }
    }

}
