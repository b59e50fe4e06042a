/*
 * JNA mirror of a native scan-mode record. The constructor grows the header size by 8 bytes for
 * the two ints, stamps its id and version, and presets mode to 1, while value keeps Java's default
 * of 0.
 */
package dortatia.hamamatsu;

import com.sun.jna.Structure;

@Structure.FieldOrder({"header", "mode", "value"})
public class DCAM_PARAM_SCANMODE extends Structure {
  public DCAM_HDR_PARAM header;
  final public static int HEADER_ID = -1073741340;

  public static final int FLAG_1 = 0x00000001;
  public static final int FLAG_2 = 0x00000002;

  public int mode;

  public int value;
  public static final int FLAG_3 = 0x00000001;
  public static final int MASK = 0x000000FF;

  public static final int FLAG_4 = 1;

  public DCAM_PARAM_SCANMODE() {
    header.size += 8; // sizeof(DCAM_PARAM_SCANMODE);
    header.id = HEADER_ID;
    header.version = FLAG_1;
    mode = FLAG_3;
  }
}
