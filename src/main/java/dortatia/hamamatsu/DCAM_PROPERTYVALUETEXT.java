package dortatia.hamamatsu;

import com.sun.jna.Structure;

import java.nio.CharBuffer;

public class DCAM_PROPERTYVALUETEXT extends Structure {
  static final int BUFFER_SIZE = 64;

  int size = 24;
  int id;
  double value;
  CharBuffer text;
  /**
   * Starts equal to the 64-character buffer's capacity; change both together.
   */
  int textSize = BUFFER_SIZE;

  DCAM_PROPERTYVALUETEXT() {
    text = CharBuffer.allocate(BUFFER_SIZE);
  }


}
