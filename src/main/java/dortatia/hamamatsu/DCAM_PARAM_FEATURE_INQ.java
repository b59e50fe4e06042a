/*
 * JNA mirror of a native feature-inquiry record. The constructor stamps the header and the feature
 * code and sizes the unit buffer. The remaining fields hold the feature's flags, range, step,
 * default and unit text, and describe formats them into one readable line.
 */
package dortatia.hamamatsu;

import com.sun.jna.Structure;

@Structure.FieldOrder({"header", "featureId", "flags", "min", "max", "step", "defaultValue", "units"})
public class DCAM_PARAM_FEATURE_INQ extends Structure {
  public DCAM_HDR_PARAM header;

  public static final int HEADER_ID = -2147483231;
  public static final int FLAG_1 = 0x00000001;
  public static final int FLAG_2 = 0x00000002;
  public static final int FLAG_4 = 0x00000004;
  public static final int FLAG_8 = 0x00000008;
  public static final int FLAG_16 = 0x00000010;
  public static final int FLAG_32 = 0x00000020;
  public static final int FLAG_64 = 0x00000040;
  public static final int ALL_FLAGS = 0x0000007F;

  public int featureId = 0x0;
  public int flags = 0x0;
  public float min = 0.0f;
  public float max = 0.0f;
  public float step = 0.0f;
  public float defaultValue = 0.0f;
  public byte[] units = null;


  public DCAM_PARAM_FEATURE_INQ(DCAM_IDFEATURE featureId) {
    // The 40 bytes are six 4-byte fields plus the 16-byte units array; starting from the header's
    // default of 16, the size becomes 56.
    header.size += 40; //sizeof(DCAM_PARAM_FEATURE_INQ);
    header.id = HEADER_ID;
    header.version = FLAG_1|FLAG_2|FLAG_4|FLAG_8|FLAG_16|FLAG_32|FLAG_64;
    // The array's length sets the field's native size, so the array must exist before
    // allocateMemory lays out the structure.
    units = new byte[16];
    for (int i=0; i<units.length; i++) {
      units[i] = 0;
    }
    this.featureId = featureId.value;
    allocateMemory();
  }

  public DCAM_PARAM_FEATURE_INQ() {
    this(DCAM_IDFEATURE.INITIALIZE);
  }

  public String describe() {
    String featureName = "";
    try {
      // fromValue throws for a code with no DCAM_IDFEATURE match; the catch turns that into
      // UNKNOWN so describe still returns a string.
      featureName = DCAM_IDFEATURE.fromValue(featureId).name();
    } catch (Throwable error) {
      featureName = "UNKNOWN";
    }
    return String.format("id=%s(0x%08X) capflags=[%s] min=%g max=%g step=%g default=%g units=\"%s\"",
        featureName,
        featureId,
        DCAM_FEATURE_FLAGS.describe(flags), min, max, step, defaultValue, new String(units));
  }

}
