/*
 * Names the native feature codes, numbered 0x00 through 0x17 in declaration order, so each code
 * equals the constant's ordinal. fromValue scans the constants linearly and throws
 * IllegalArgumentException for any code outside that range.
 */
package dortatia.hamamatsu;

public enum DCAM_IDFEATURE {
  INITIALIZE(0x00000000),
  BRIGHTNESS(0x00000001),
  GAIN(0x00000002),
  HUE(0x00000003),
  SATURATION(0x00000004),
  SHARPNESS(0x00000005),
  GAMMA(0x00000006),
  WHITEBALANCE(0x00000007),
  PAN(0x00000008),
  TILT(0x00000009),
  ZOOM(0x0000000A),
  IRIS(0x0000000B),
  FOCUS(0x0000000C),
  AUTOEXPOSURE(0x0000000D),
  SHUTTER(0x0000000E),
  TEMPERATURE(0x0000000F),
  MECHANICALSHUTTER(0x00000010),
  LIGHTMODE(0x00000011),
  OFFSET(0x00000012),
  CONTRASTGAIN(0x00000013),
  AMPLIFIERGAIN(0x00000014),
  TEMPERATURETARGET(0x00000015),
  SENSITIVITY(0x00000016),
  TRIGGERTIMES(0x00000017);

  /**
   * Package-private; DCAM_PARAM_FEATURE and DCAM_PARAM_FEATURE_INQ read it to fill their featureId
   * fields.
   */
  int value;
  DCAM_IDFEATURE(int value) {
    this.value = value;
  }

  public static DCAM_IDFEATURE fromValue(int value) {
    for (DCAM_IDFEATURE e : values()) {
      if (e.value == value) {
        return e;
      }
    }
    throw new IllegalArgumentException(String.format("Cannot convert 0X%X to DCAM_IDFEATURE", value));
  }
}
