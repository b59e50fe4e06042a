/*
 * Names the native string identifier codes in two groups, 0x04000101 through 0x04000108 and
 * 0x04001101 through 0x04001105. fromValue maps a code back to its constant by a linear scan.
 */
package dortatia.hamamatsu;

public enum DCAM_IDSTR {
  BUS(0x04000101),
  CAMERAID(0x04000102),
  VENDOR(0x04000103),
  MODEL(0x04000104),
  CAMERAVERSION(0x04000105),
  DRIVERVERSION(0x04000106),
  MODULEVERSION(0x04000107),
  DCAMAPIVERSION(0x04000108),
  OPTICALBLOCK_MODEL(0x04001101),
  OPTICALBLOCK_ID(0x04001102),
  OPTICALBLOCK_DESCRIPTION(0x04001103),
  OPTICALBLOCK_CHANNEL_1(0x04001104),
  OPTICALBLOCK_CHANNEL_2(0x04001105);

  int value;
  DCAM_IDSTR(int value) {
    this.value = value;
  }

  public static DCAM_IDSTR fromValue(int value) {
    for (DCAM_IDSTR e : values()) {
      if (e.value == value) {
        return e;
      }
    }
    // Any code outside both groups, such as 0x04000109, reaches this throw.
    throw new IllegalArgumentException(String.format("Cannot convert 0X%X to DCAM_IDSTR", value));

  }
}
