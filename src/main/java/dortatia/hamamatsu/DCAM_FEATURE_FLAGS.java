/*
 * Converts feature capability and control bit masks between raw ints and enum sets. toSet and
 * describe test each constant's bits against a mask, and toBits ORs a set back into one int, so
 * toBits(toSet(x)) keeps only the known bits of x.
 */
package dortatia.hamamatsu;

import java.util.EnumSet;

public enum DCAM_FEATURE_FLAGS {
  READ_OUT(0x00010000),
  ONOFF(0x00020000),
  STEPPING_INCONSISTENT(0x00040000),
  AUTO(0x00000001),
  MANUAL(0x00000002),
  ONE_PUSH(0x00100000),
  DEFAULT_OFF(0x01000000),
  /**
   * ON has the same bit as DEFAULT_OFF. A mask containing 0x01000000 therefore yields both
   * constants in toSet and describe, and fromValue(0x01000000) returns DEFAULT_OFF because it is
   * declared first.
   */
  ON(0x01000000),
  DEFAULT_ON(0x02000000),
  IMMEDIATE(0x04000000);

  public int bits;
  DCAM_FEATURE_FLAGS(int bits) {
    this.bits = bits;
  }

  public static DCAM_FEATURE_FLAGS fromValue(int bits) {
    for (DCAM_FEATURE_FLAGS e : values()) {
      if (e.bits==bits) {
        return e;
      }
    }
    throw new IllegalArgumentException(String.format("Cannot convert (0X),%X to DCAM_FEATURE_FLAGS", bits));
  }

  public static String describe(int flags) {
    StringBuffer sb = new StringBuffer();
    for (DCAM_FEATURE_FLAGS e : values()) {
      if ((e.bits&flags)!=0) {
        sb.append(e.toString()+" ");
      }
    }
    return sb.toString();
  }

  public static EnumSet toSet(int bits) {
    EnumSet iset = emptySet();
    for (DCAM_FEATURE_FLAGS e : values()) {
      if ((e.bits&bits)!=0) {
        iset.add(e);
      }
    }
    return iset;
  }

  public static EnumSet emptySet() {
    return EnumSet.noneOf(DCAM_FEATURE_FLAGS.class);
  }

  public static EnumSet allSet() {
    return EnumSet.allOf(DCAM_FEATURE_FLAGS.class);
  }

  /**
   * Every element must be a DCAM_FEATURE_FLAGS, or the cast in the loop fails. An empty set gives
   * 0, and {ONOFF, AUTO} gives 0x00020001.
   */
  public static int toBits(EnumSet iset) {
    int bits = 0x0;
    for (DCAM_FEATURE_FLAGS e : (Iterable<DCAM_FEATURE_FLAGS>)iset) {
      bits |= e.bits;
    }
    return bits;
  }
}
