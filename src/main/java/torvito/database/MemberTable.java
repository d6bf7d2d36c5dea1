package torvito.database;

import com.a.e;

/**
 * Row with a device id and a numeric mid; both fields carry the com.a.a.e annotation used by the
 * base class e.
 */
public class MemberTable extends e {
  @com.a.a.e
  private String deviceId;

  @com.a.a.e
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
