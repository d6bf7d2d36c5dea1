package torvito.database;

import com.orm.SugarRecord;
import com.orm.dsl.NotNull;

/**
 * Row with a device id and a numeric mid; both fields carry Sugar's NotNull annotation used by the
 * base class SugarRecord.
 */
public class MemberTable extends SugarRecord {
  @NotNull
  private String deviceId;

  @NotNull
  private int mid;

  public String getDeviceId() {
    return deviceId;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public int getMid() {
    return mid;
  }

  public void setMid(int mid) {
    this.mid = mid;
  }
}
