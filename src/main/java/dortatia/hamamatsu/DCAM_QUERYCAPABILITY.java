/*
 * Names native capability query kinds numbered 0 to 4, so each value matches its ordinal.
 */
package dortatia.hamamatsu;

public enum DCAM_QUERYCAPABILITY {
  FUNCTIONS(0),
  DATATYPE(1),
  BITSTYPE(2),
  EVENTS(3),
  AREA(4);

  int value;
  DCAM_QUERYCAPABILITY(int value) {
    this.value = value;
  }


}
