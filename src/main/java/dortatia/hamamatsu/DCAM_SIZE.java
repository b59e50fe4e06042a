package dortatia.hamamatsu;

import com.sun.jna.Structure;

/**
 * Width and height of a frame, filled by dcam_getdatasizeex and dcam_getbitssizeex.
 */
@Structure.FieldOrder({"width", "height"})
public class DCAM_SIZE extends Structure {
  public int width;
  public int height;
}
