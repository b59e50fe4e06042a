package dortatia.hamamatsu;

/**
 * Filled by getTransferInfo. The object is reused when passed back in.
 */
public class DCAMCamera$TransferInfo {
    public int newestFrameIndex;
    public int frameCount;
    final DCAMCamera camera;

    public DCAMCamera$TransferInfo(DCAMCamera camera) {
        this.camera = camera;
    }

    public String toString() {
        return "TransferInfo [newestFrameIndex=" + this.newestFrameIndex + ", frameCount=" + this.frameCount + "]";
    }
}
