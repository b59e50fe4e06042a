/*
 * Maps native event bit flags to enum constants and back. fromValue matches one exact code, while
 * describe and toSet test each constant's bit against a combined mask, so any bits outside the
 * five defined ones are ignored. For example, 0x0003 gives {FRAMESTART, FRAMEEND}, and describe
 * returns "FRAMESTART FRAMEEND " with a trailing space.
 */
package dortatia.hamamatsu;

import java.util.EnumSet;

public enum DCAM_EVENT {
  FRAMESTART(0x0001),
  FRAMEEND(0x0002),
  CYCLEEND(0x0004),
  EXPOSUREEND(0x0008),
  CAPTUREEND(0x0010);

  public int value;
  DCAM_EVENT(int value) {
    this.value = value;
  }

  /**
   * Only an exact single-flag value matches, so a combined mask such as 0x0003 throws.
   */
  public static DCAM_EVENT fromValue(int value) {
    for (DCAM_EVENT e : values()) {
      if (e.value==value) {
        return e;
      }
    }
    throw new IllegalArgumentException(String.format("Cannot convert 0X%X to DCAM_EVENT", value));
  }

  public static String describe(int flags) {
    StringBuffer sb = new StringBuffer();
    for (DCAM_EVENT e : values()) {
      if ((e.value&flags)!=0) {
        sb.append(e.toString()+" ");
      }
    }
    return sb.toString();
  }

  public static EnumSet toSet(int capdata) {
    EnumSet iset = emptySet();
    for (DCAM_EVENT e : values()) {
      if ((capdata&e.value)!=0) {
        iset.add(e);
      }
    }
    return iset;
  }

  public static EnumSet emptySet() {
    return EnumSet.noneOf(DCAM_EVENT.class);
  }

  public static EnumSet allSet() {
    return EnumSet.allOf(DCAM_EVENT.class);
  }
}
