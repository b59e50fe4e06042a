/*
 * JNA mirror of a native sub-array region record with its header fields laid out inline, so the
 * 32-byte size counts all eight ints.
 */
package dortatia.hamamatsu;

import com.sun.jna.Structure;

@Structure.FieldOrder({"size", "headerId", "flags", "value", "hpos", "vpos", "hsize", "vsize"})
class DCAM_PARAM_SUBARRAY extends Structure {
  public static final int HEADER_ID = -1073741342;
  public int size = 32; // sizeof(DCAM_PARAM_SUBARRAY);
  public int headerId = HEADER_ID;
  public static final int FLAG_1 = 0x00000001;
  public static final int FLAG_2 = 0x00000002;
  public static final int FLAG_4 = 0x00000004;
  public static final int FLAG_8 = 0x00000008;
  public int flags = 0x0;
  public int value = 0;
  public int hpos;
  public int vpos;
  public int hsize;
  public int vsize;

  public DCAM_PARAM_SUBARRAY(int hpos, int vpos, int hsize, int vsize) {
    // The four-argument form sets all four flag bits, giving 0xF. The empty constructor leaves
    // flags and every position and size at 0.
    this.flags = FLAG_1|FLAG_2|FLAG_4|FLAG_8;
    this.hpos = hpos;
    this.vpos = vpos;
    this.hsize = hsize;
    this.vsize = vsize;
  }

  public DCAM_PARAM_SUBARRAY() {

  }
}
