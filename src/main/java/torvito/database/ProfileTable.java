package torvito.database;

import com.orm.SugarRecord;

/**
 * The saved profile answer (raw JSON) of the signed-in member; one row, id 1.
 */
public class ProfileTable extends SugarRecord {
    /**
     * This field is only set, never read here. The row is found by Sugar's id.
     */
    private int uid;
    private String json;

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }
}
