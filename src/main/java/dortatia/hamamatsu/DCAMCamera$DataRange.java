package dortatia.hamamatsu;

/**
 * Min and max data values, filled by getDataRange. Instances are reused across calls.
 */
public class DCAMCamera$DataRange {
    public int max;
    public int min;
    final DCAMCamera camera;

    public DCAMCamera$DataRange(DCAMCamera camera) {
        this.camera = camera;
    }
}
