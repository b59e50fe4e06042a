/*
 * JNA mirror of a 16-byte parameter header made of four ints; reset restores the same defaults
 * that the field initializers set.
 */
package dortatia.hamamatsu;

import com.sun.jna.Structure;

@Structure.FieldOrder({"size", "id", "version", "reserved"})
public class DCAM_HDR_PARAM extends Structure {
  public int size = 16; //sizeof(DCAM_HDR_PARAM);
  public int id;
  public int version = 0x0;
  public int reserved = 0;

  void reset() {
    size = 16;
    id = 0;
    version = 0x0;
    reserved = 0;
  }

}
