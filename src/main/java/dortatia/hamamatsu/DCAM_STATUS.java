/*
 * Names native status codes 0 through 4; fromValue maps a code back to its constant and throws
 * IllegalArgumentException for any other value.
 */
package dortatia.hamamatsu;

public enum DCAM_STATUS {
  ERROR(0),
  BUSY(1),
  READY(2),
  STABLE(3),
  UNSTABLE(4);

  public int value;
  DCAM_STATUS(int value) {
    this.value = value;
  }

  public static DCAM_STATUS fromValue(int value) {
    for (DCAM_STATUS e : values()) {
      if (e.value == value) {
        return e;
      }
    }
    throw new IllegalArgumentException(String.format("Cannot convert 0X%X to DCAM_STATUS", value));
  }
}
