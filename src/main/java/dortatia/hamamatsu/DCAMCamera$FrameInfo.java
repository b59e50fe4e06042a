package dortatia.hamamatsu;

import java.nio.ByteBuffer;

/**
 * Result of lockBitsInfo or lockDataInfo. buffer points into locked native memory.
 */
public class DCAMCamera$FrameInfo {
    public int frameIndex;
    public ByteBuffer buffer;
    final DCAMCamera camera;

    public DCAMCamera$FrameInfo(DCAMCamera camera) {
        this.camera = camera;
    }
}
