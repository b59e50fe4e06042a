/*
 * Names five consecutive native message codes, 0x200 through 0x204. fromValue finds the constant
 * by a linear scan and throws IllegalArgumentException on any other code.
 */
package dortatia.hamamatsu;

public enum DCAM_IDMSG {
  QUERYPARAMCOUNT(0x00000200),
  SETPARAM(0x00000201),
  GETPARAM(0x00000202),
  SETGETPARAM(0x00000203),
  QUERYPARAMID(0x00000204);

  int value;
  DCAM_IDMSG(int value) {
    this.value = value;
  }

  public static DCAM_IDMSG fromValue(int value) {
    for (DCAM_IDMSG e : values()) {
      if (e.value == value) {
        return e;
      }
    }
    throw new IllegalArgumentException(String.format("Cannot convert 0X%X to DCAM_IDMSG", value));
  }
}
