package dortatia.hamamatsu;

import com.sun.jna.Structure;

/**
 * Sub-array inquiry: the header (size, id, input and output flags) followed by the limits and
 * units of the sub-array for a horizontal size.
 */
@Structure.FieldOrder({"size", "id", "inputFlags", "outputFlags", "hsize", "hmax", "vmax",
    "hposunit", "vposunit", "hunit", "vunit"})
public class DCAM_PARAM_SUBARRAY_INQ extends Structure {
  public static final int HEADER_ID = 0x800001A2;

  public int size = 44; // sizeof(DCAM_PARAM_SUBARRAY_INQ)
  public int id = HEADER_ID;
  public int inputFlags = 0;
  public int outputFlags = 0;
  public int hsize;
  public int hmax;
  public int vmax;
  public int hposunit;
  public int vposunit;
  public int hunit;
  public int vunit;

  public DCAM_PARAM_SUBARRAY_INQ(int hsize) {
    this.hsize = hsize;
  }
}
