/*
 * JNA mirror of a native scan-mode inquiry. The constructor adds 8 bytes for the two ints to the
 * header size and sets its id, leaving version as the header holds it.
 */
package dortatia.hamamatsu;

import com.sun.jna.Structure;

@Structure.FieldOrder({"header", "scanMode", "flags"})
public class DCAM_PARAM_SCANMODE_INQ extends Structure {
  public DCAM_HDR_PARAM header;
  public static final int HEADER_ID = -2147483228;
  public static final int FLAG_1 = 0x00000001;
  public static final int FLAG_2 = 0x00000002;

  public int scanMode;
  public int flags;

  public DCAM_PARAM_SCANMODE_INQ() {
    header.size += 8; // sizeof(DCAM_PARAM_SCANMODE_INQ);
    header.id = HEADER_ID;
  }
}
