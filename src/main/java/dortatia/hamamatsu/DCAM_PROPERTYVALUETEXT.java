package dortatia.hamamatsu;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * The text buffer is native memory that the structure points to, as the native call fills it.
 */
@Structure.FieldOrder({"size", "id", "value", "text", "textSize"})
public class DCAM_PROPERTYVALUETEXT extends Structure {
  static final int BUFFER_SIZE = 64;

  public int size;
  public int id;
  public double value;
  public Pointer text;
  /**
   * Starts equal to the 64-byte buffer's capacity; change both together.
   */
  public int textSize = BUFFER_SIZE;

  DCAM_PROPERTYVALUETEXT() {
    text = new Memory(BUFFER_SIZE);
    size = size();
  }


}
