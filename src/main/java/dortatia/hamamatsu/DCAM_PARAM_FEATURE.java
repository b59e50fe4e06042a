/*
 * JNA mirror of a native feature-setting record: a header followed by the feature code, a flag
 * mask and a float value. The three-argument constructor fills these from an enum feature, an enum
 * set of flags and a value.
 */
package dortatia.hamamatsu;

import com.sun.jna.Structure;

import java.util.EnumSet;

@Structure.FieldOrder({"header", "featureId", "flags", "value"})
public class DCAM_PARAM_FEATURE extends Structure {
  public DCAM_HDR_PARAM header;
  public static final int HEADER_ID = -1073741343;

  public static final int FLAG_1 = 0x00000001;
  public static final int FLAG_2 = 0x00000002;
  public static final int FLAG_4 = 0x00000004;

  public int featureId = 0;
  public int flags = 0;
  public float value = 0.0f;

  public void reset() {
    header.reset();
    // header.reset sets the size to 16, so adding the three 4-byte fields always gives 28.
    header.size += 12;
    header.id = HEADER_ID;
    header.version = FLAG_1|FLAG_2|FLAG_4;
    featureId = 0;
    value = 0.0f;
    flags = 0;
  }

  public DCAM_PARAM_FEATURE() {
    reset();
  }

  public DCAM_PARAM_FEATURE(DCAM_IDFEATURE id, EnumSet flagset) {
    this(id, flagset, 0.0f);
  }

  public DCAM_PARAM_FEATURE(DCAM_IDFEATURE id, EnumSet flagset, float value) {
    this();
    this.featureId = id.value;
    // Only the bits of the constants in flagset are stored; an empty set stores 0.
    this.flags = DCAM_FEATURE_FLAGS.toBits(flagset);
    this.value = value;
  }
}
