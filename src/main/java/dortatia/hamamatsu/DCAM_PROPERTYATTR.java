/*
 * Mirrors the native property-attribute record so JNA can fill it in place. JNA lays the fields
 * out in the FieldOrder annotation's order, so that list and the declared fields must change
 * together.
 */
package dortatia.hamamatsu;

import com.sun.jna.Structure;

/**
 * Attributes of one property, filled by dcam_getpropertyattr for propertyId.
 */
@Structure.FieldOrder({"size", "propertyId", "option", "reserved1", "attribute", "group", "unit",
    "attribute2", "valueMin", "valueMax", "valueStep", "valueDefault", "maxChannel", "reserved3",
    "maxView", "numberOfElement", "arrayBase", "stepElement"})
public class DCAM_PROPERTYATTR extends Structure {
  // 88 bytes in all: eight 4-byte ints (32), then four 8-byte doubles starting at offset 32 (32
  // more), then six ints (24).
  public int size = 88; // sizeof(DCAM_PROPERTYATTR)
  public int propertyId;
  public int option;
  public int reserved1;
  public int attribute;
  public int group;
  public int unit;
  public int attribute2;
  public double valueMin;
  public double valueMax;
  public double valueStep;
  public double valueDefault;
  public int maxChannel;
  public int reserved3;
  public int maxView;
  public int numberOfElement;
  public int arrayBase;
  public int stepElement;
}
