/*
 * JNA mirror of a native readout-time inquiry. The constructor stamps the header id and version
 * and grows its size by the 8-byte double that holds the readout time.
 */
package dortatia.hamamatsu;

import com.sun.jna.Structure;

@Structure.FieldOrder({"header", "readoutTime"})
public class DCAM_PARAM_FRAME_READOUT_TIME_INQ extends Structure {
  public DCAM_HDR_PARAM header;

  public static final int HEADER_ID = -2147483229;
  public static final int FLAG_1 = 0x00000001;
  public double readoutTime;

  public DCAM_PARAM_FRAME_READOUT_TIME_INQ() {
    header.size +=8; // sizeof(DCAM_PARAM_FRAME_READOUT_TIME_INQ);
    header.id = HEADER_ID;
    header.version = FLAG_1;
    header.reserved = 0x0;
  }
}
