/*
 * Wraps a native camera library, reached through DCAMLibrary, as one Java object per opened
 * device. Static init and uninit bracket the library session, and getModelInfo reads per-device
 * strings without an open camera. The constructor opens a device handle that every instance method
 * passes to the library. Each wrapper calls one library function; when that returns false, it
 * reads the error code for the handle and throws DCAMException, either directly or through
 * throwError, which also names the call and its arguments. Integer, double and pointer results
 * come back through static by-reference buffers shared by all instances and read right after each
 * call. Nothing here checks call order, such as init before opening or lock before unlock.
 */
package dortatia.hamamatsu;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import lombok.SneakyThrows;

import java.awt.image.DataBuffer;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.EnumSet;

public class DCAMCamera {
    /**
     * Null until the constructor's dcam_open succeeds, then passed unchanged to every instance
     * call and to dcam_getlasterror.
     */
    Pointer handle = null;
    /**
     * Non-null marks a live library session: init sets it, and a failed init or a successful
     * uninit clears it.
     */
    private static transient PointerByReference initHandle = null;
    /**
     * Holds -1 until dcam_init writes the device count, and keeps the last count after uninit.
     */
    private static transient IntByReference deviceCount = new IntByReference(-1);
    /**
     * Scratch out-parameter shared by every instance and by the static methods; each method reads
     * it right after its own library call, so a value must be copied out before the next call
     * overwrites it.
     */
    private static transient IntByReference intBuf = new IntByReference();
    /**
     * Second scratch out-parameter, used where one call returns two ints.
     */
    private static transient IntByReference intBuf2 = new IntByReference();
    private static transient DoubleByReference doubleBuf = new DoubleByReference();
    /**
     * Receives the frame pointer written by lockBitsInfo and lockDataInfo before it is wrapped in
     * a ByteBuffer.
     */
    private static transient PointerByReference bufferRef = new PointerByReference();

    public static final int MIN_INT = Integer.MIN_VALUE;

    /**
     * Only the first call, or the first after uninit, reaches dcam_init. Later calls return the
     * device count saved by that call; a failed dcam_init is tried again by the next call.
     */
    @SneakyThrows
    public static int init() {
        if (initHandle == null) {
            initHandle = new PointerByReference();
            if (!DCAMLibrary.dcam_init(initHandle, deviceCount, null)) {
                int err = DCAMLibrary.dcam_getlasterror(null, null, 0).intValue();
                initHandle = null;
                throw new DCAMException(err);
            }
        }
        return deviceCount.getValue();
    }

    @SneakyThrows
    public static void uninit() {
        // initHandle is cleared only after dcam_uninit succeeds, so after a failure init() still
        // sees a session and will not call dcam_init again.
        if (!DCAMLibrary.dcam_uninit(initHandle, null)) {
            int err = DCAMLibrary.dcam_getlasterror(null, null, 0).intValue();
            throw new DCAMException(err);
        }
        initHandle = null;
    }

    /**
     * A 256-byte buffer shared by getModelInfo and getString, allocated on first use; its length
     * matches the 256 passed to the library.
     */
    static byte[] stringBuf = null;

    @SneakyThrows
    public static String getModelInfo(int iDevice, DCAM_IDSTR idstr) {
        if (stringBuf == null) {
            stringBuf = new byte[256];
        }
        // Zero-fill so that any byte the library leaves unwritten reads as a terminator, not as
        // leftover text from an earlier, longer string.
        for (int i = 0; i < stringBuf.length; i++) {
            stringBuf[i] = 0;
        }
        if (!DCAMLibrary.dcam_getmodelinfo(iDevice, idstr.value, stringBuf, 256)) {
            int err = DCAMLibrary.dcam_getlasterror(null, null, 0).intValue();
            throw new DCAMException(err);
        }
        // The text ends at the first zero byte and is decoded with the platform default charset.
        int len = 0;
        while (stringBuf[len] != 0) {
            len++;
        }
        return new String(stringBuf, 0, len);
    }

    @SneakyThrows
    public DCAMCamera(int number) {
        PointerByReference handleRef = new PointerByReference();
        if (!DCAMLibrary.dcam_open(handleRef, number, null)) {
            int err = DCAMLibrary.dcam_getlasterror(null, null, 0).intValue();
            throw new DCAMException(err);
        }
        this.handle = handleRef.getValue();
    }

    @SneakyThrows
    public void close() {
        if (!DCAMLibrary.dcam_close(this.handle)) {
            int err = DCAMLibrary.dcam_getlasterror(null, null, 0).intValue();
            throw new DCAMException(err);
        }
    }

    @SneakyThrows
    public String getString(DCAM_IDSTR idstr) {
        if (stringBuf == null) {
            stringBuf = new byte[256];
        }
        for (int i = 0; i < stringBuf.length; i++) {
            stringBuf[i] = 0;
        }
        if (!DCAMLibrary.dcam_getstring(this.handle, idstr.value, stringBuf, 256)) {
            int err = DCAMLibrary.dcam_getlasterror(this.handle, null, 0).intValue();
            throw new DCAMException(err);
        }
        int len = 0;
        while (stringBuf[len] != 0) {
            len++;
        }

        return new String(stringBuf, 0, len);
    }

    @SneakyThrows
    private int getCapability(DCAM_QUERYCAPABILITY cap) {
        if (!DCAMLibrary.dcam_getcapability(this.handle, intBuf, cap.value)) {
            int err = DCAMLibrary.dcam_getlasterror(this.handle, null, 0).intValue();
            throw new DCAMException(err);
        }
        return intBuf.getValue();
    }

    @SneakyThrows
    public void extended(DCAM_IDMSG idmsg, Structure param, int size) {
        if (!DCAMLibrary.dcam_extended(this.handle, idmsg.value, param, size)) {
            int err = DCAMLibrary.dcam_getlasterror(this.handle, null, 0).intValue();
            throw new DCAMException(err);
        }
    }

    @SneakyThrows
    public DCAM_PARAM_SUBARRAY_INQ getSubarray(DCAM_PARAM_SUBARRAY_INQ subarray, int hsize) {
        DCAM_PARAM_SUBARRAY_INQ subarrayInq = subarray;
        if (subarrayInq == null) {
            subarrayInq = new DCAM_PARAM_SUBARRAY_INQ(hsize);
        } else {
            subarrayInq.hsize = hsize;
        }
        if (!DCAMLibrary.dcam_extended(this.handle, DCAM_IDMSG.GETPARAM.value, subarrayInq, subarrayInq.size)) {
            int err = DCAMLibrary.dcam_getlasterror(this.handle, null, 0).intValue();
            throw new DCAMException(err);
        }
        return subarrayInq;
    }

    @SneakyThrows
    public double getFrameReadoutTime(DCAM_PARAM_FRAME_READOUT_TIME_INQ frt) {
        DCAM_PARAM_FRAME_READOUT_TIME_INQ frameReadoutTimeInq = frt;
        if (frameReadoutTimeInq == null) {
            frameReadoutTimeInq = new DCAM_PARAM_FRAME_READOUT_TIME_INQ();
        }
        if (!DCAMLibrary.dcam_extended(this.handle, DCAM_IDMSG.GETPARAM.value, frameReadoutTimeInq, frameReadoutTimeInq.header.size)) {
            int err = DCAMLibrary.dcam_getlasterror(this.handle, null, 0).intValue();
            throw new DCAMException(err);
        }
        return frameReadoutTimeInq.readoutTime;
    }

    @SneakyThrows
    public DCAM_DATATYPE getdatatype() {
        if (!DCAMLibrary.dcam_getdatatype(this.handle, intBuf)) {
            int err = DCAMLibrary.dcam_getlasterror(this.handle, null, 0).intValue();
            throw new DCAMException(err);
        }
        return DCAM_DATATYPE.fromValue(intBuf.getValue());
    }

    @SneakyThrows
    public DCAM_BITSTYPE getbitstype() {
        if (!DCAMLibrary.dcam_getbitstype(this.handle, intBuf)) {
            int err = DCAMLibrary.dcam_getlasterror(this.handle, null, 0).intValue();
            throw new DCAMException(err);
        }
        return DCAM_BITSTYPE.fromValue(intBuf.getValue());
    }

    @SneakyThrows
    public void setdatatype(DCAM_DATATYPE datatype) {
        if (!DCAMLibrary.dcam_setdatatype(this.handle, datatype.value)) {
            int err = DCAMLibrary.dcam_getlasterror(this.handle, null, 0).intValue();
            throw new DCAMException(err);
        }
    }

    @SneakyThrows
    public void setbitstype(DCAM_BITSTYPE bitstype) {
        if (!DCAMLibrary.dcam_setbitstype(this.handle, bitstype.value)) {
            int err = DCAMLibrary.dcam_getlasterror(this.handle, null, 0).intValue();
            throw new DCAMException(err);
        }
    }

    @SneakyThrows
    public DCAM_SIZE getDataSize(DCAM_SIZE size) {
        DCAM_SIZE dataSize = size;
        if (dataSize == null) {
            dataSize = new DCAM_SIZE();
        }
        if (!DCAMLibrary.dcam_getdatasizeex(this.handle, dataSize)) {
            int err = DCAMLibrary.dcam_getlasterror(this.handle, null, 0).intValue();
            throw new DCAMException(err);
        }
        return dataSize;
    }

    public DCAM_SIZE getSize(DCAM_SIZE size) {
        return getDataSize(size);
    }

    @SneakyThrows
    public void setCaptureMode(DCAM_CAPTUREMODE newMode) {
        if (!DCAMLibrary.dcam_precapture(this.handle, newMode.value)) {
            int err = DCAMLibrary.dcam_getlasterror(this.handle, null, 0).intValue();
            throw new DCAMException(err);
        }
    }

    @SneakyThrows
    public DataRange getDataRange(DataRange datarange) {
        DataRange range = datarange;
        if (range == null) {
            range = new DataRange(this);
        }
        if (!DCAMLibrary.dcam_getdatarange(this.handle, intBuf, intBuf2)) {
            int err = DCAMLibrary.dcam_getlasterror(this.handle, null, 0).intValue();
            throw new DCAMException(err);
        }
        range.max = intBuf.getValue();
        range.min = intBuf2.getValue();
        return range;
    }

    public DataRange getdatarange() {
        return getDataRange(null);
    }

    @SneakyThrows
    public int getdataframebytes() {
        if (!DCAMLibrary.dcam_getdataframebytes(this.handle, intBuf)) {
            int err = DCAMLibrary.dcam_getlasterror(this.handle, null, 0).intValue();
            throw new DCAMException(err);
        }
        return intBuf.getValue();
    }

    @SneakyThrows
    public void allocFrame(int frames) {
        if (!DCAMLibrary.dcam_allocframe(this.handle, frames)) {
            int err = DCAMLibrary.dcam_getlasterror(this.handle, null, 0).intValue();
            throw new DCAMException(err);
        }
    }

    @SneakyThrows
    public int getframecount() {
        if (!DCAMLibrary.dcam_getframecount(this.handle, intBuf)) {
            int err = DCAMLibrary.dcam_getlasterror(this.handle, null, 0).intValue();
            throw new DCAMException(err);
        }
        return intBuf.getValue();
    }

    @SneakyThrows
    public void capture() {
        if (!DCAMLibrary.dcam_capture(this.handle)) {
            int err = DCAMLibrary.dcam_getlasterror(this.handle, null, 0).intValue();
            throw new DCAMException(err);
        }
    }

    @SneakyThrows
    public void idle() {
        if (!DCAMLibrary.dcam_idle(this.handle)) {
            int err = DCAMLibrary.dcam_getlasterror(this.handle, null, 0).intValue();
            throw new DCAMException(err);
        }
    }

    @SneakyThrows
    public DCAM_EVENT waitEvent(IntByReference eventhappened, int timeout) {
        if (!DCAMLibrary.waitWithTimeout(this.handle, eventhappened, timeout)) {
            int err = DCAMLibrary.dcam_getlasterror(this.handle, null, 0).intValue();
            throw new DCAMException(err);
        }
        return DCAM_EVENT.fromValue(eventhappened.getValue());
    }

    @SneakyThrows
    private int readStatus() {
        if (!DCAMLibrary.dcam_getstatus(this.handle, intBuf)) {
            int err = DCAMLibrary.dcam_getlasterror(this.handle, null, 0).intValue();
            throw new DCAMException(err);
        }
        return intBuf.getValue();
    }

    @SneakyThrows
    public void getTransferCounts(IntByReference curFrame, IntByReference totalFrame) {
        if (!DCAMLibrary.dcam_gettransferinfo(this.handle, curFrame, totalFrame)) {
            int err = DCAMLibrary.dcam_getlasterror(this.handle, null, 0).intValue();
            throw new DCAMException(err);
        }
    }

    @SneakyThrows
    public TransferInfo getTransferInfo(TransferInfo info) {
        TransferInfo transferInfo = info;
        if (transferInfo == null) {
            transferInfo = new TransferInfo(this);
        }
        if (!DCAMLibrary.dcam_gettransferinfo(this.handle, intBuf, intBuf2)) {
            int err = DCAMLibrary.dcam_getlasterror(this.handle, null, 0).intValue();
            throw new DCAMException(err);
        }
        transferInfo.newestFrameIndex = intBuf.getValue();
        transferInfo.frameCount = intBuf2.getValue();
        return transferInfo;
    }

    @SneakyThrows
    public void freeFrame() {
        if (!DCAMLibrary.dcam_freeframe(this.handle)) {
            int err = DCAMLibrary.dcam_getlasterror(this.handle, null, 0).intValue();
            throw new DCAMException(err);
        }
    }

    public void attachBuffer(Buffer b) {}

    public void attachDataBuffers(DataBuffer[] buffers) {}

    public void attachBitsBuffers(DataBuffer[] buffers) {}


    @SneakyThrows
    public void releaseBuffer() {
        if (!DCAMLibrary.dcam_releasebuffer(this.handle)) {
            int err = DCAMLibrary.dcam_getlasterror(this.handle, null, 0).intValue();
            throw new DCAMException(err);
        }
    }

    /**
     * On success, the pointer in bufferRef is wrapped as a ByteBuffer of byteCount bytes from
     * offset 0; JNA maps this view onto native memory instead of copying it. The int written to
     * intBuf is stored as frameIndex. A failure throws from throwError before fi is touched, so a
     * passed-in FrameInfo stays unchanged.
     */
    public FrameInfo lockBitsInfo(FrameInfo info, int iFrame, int byteCount) {
        FrameInfo fi = info;
        if (fi == null) {
            fi = new FrameInfo(this);
        }
        if (!DCAMLibrary.dcam_lockbits(this.handle, bufferRef, intBuf, iFrame)) {
            throwError("dcam_lockbits() frame=" + iFrame);
        }
        fi.buffer = bufferRef.getValue().getByteBuffer(0L, byteCount);
        fi.frameIndex = intBuf.getValue();
        return fi;
    }

    /**
     * Same steps as lockBitsInfo, but through dcam_lockdata, and the error message names that call
     * and the frame.
     */
    public FrameInfo lockDataInfo(FrameInfo info, int iFrame, int byteCount) {
        FrameInfo fi = info;
        if (fi == null) {
            fi = new FrameInfo(this);
        }
        if (!DCAMLibrary.dcam_lockdata(this.handle, bufferRef, intBuf, iFrame)) {
            throwError("dcam_lockdata() frame=" + iFrame);
        }
        fi.buffer = bufferRef.getValue().getByteBuffer(0L, byteCount);
        fi.frameIndex = intBuf.getValue();
        return fi;
    }

    /**
     * The pointer goes into the caller's data reference, and the int the library writes to intBuf
     * is returned.
     */
    public int lockData(PointerByReference data, int iFrame) {
        if (!DCAMLibrary.dcam_lockdata(this.handle, data, intBuf, iFrame)) {
            throwError("lockdata() frame=" + iFrame);
        }
        return intBuf.getValue();
    }

    public int lockBits(PointerByReference data, int iFrame) {
        if (!DCAMLibrary.dcam_lockbits(this.handle, data, intBuf, iFrame)) {
            throwError("lockbits() frame=" + iFrame);
        }
        return intBuf.getValue();
    }

    public void unlockData() {
        if (!DCAMLibrary.dcam_unlockdata(this.handle)) {
            throwError("unlockdata()");
        }
    }

    public void unlockBits() {
        if (!DCAMLibrary.dcam_unlockbits(this.handle)) {
            throwError("unlockbits()");
        }
    }

    public void setbitsinputlutrange(int st, int ed) {
        if (!DCAMLibrary.dcam_setbitsinputlutrange(this.handle, st, ed)) {
            throwError("setbitsinputlutrange(" + st + "," + ed + ")");
        }
    }

    /**
     * st and ed are signed Java bytes, so the message prints values above 127 as negative: (byte)
     * 200 shows as -56.
     */
    public void setBitsOutputLutRange(byte st, byte ed) {
        if (!DCAMLibrary.dcam_setbitsoutputlutrange(this.handle, st, ed)) {
            throwError("setbitsoutputlutrange(" + st + "," + ed + ")");
        }
    }

    public int getbinning() {
        if (!DCAMLibrary.dcam_getbinning(this.handle, intBuf)) {
            throwError("getbinning()");
        }
        return intBuf.getValue();
    }

    public void setbinning(int bin) {
        if (!DCAMLibrary.dcam_setbinning(this.handle, bin)) {
            throwError("setbinning(" + bin + ")");
        }
    }

    public double getexposuretime() {
        // The value comes back through the shared doubleBuf, the only double out-parameter here.
        if (!DCAMLibrary.dcam_getexposuretime(this.handle, doubleBuf)) {
            throwError("getexposuretime()");
        }
        return doubleBuf.getValue();
    }

    public void setexposuretime(double exposureTime) {
        if (!DCAMLibrary.dcam_setexposuretime(this.handle, exposureTime)) {
            throwError("setexposuretime(" + exposureTime + ")");
        }
    }

    @SneakyThrows
    private void throwError(String msg) {
        int err = DCAMLibrary.dcam_getlasterror(this.handle, null, 0).intValue();
        throw new DCAMException(err, msg);
    }

    /**
     * Each of these converts the capability bit field through the matching enum's toSet.
     */
    public EnumSet<DCAM_CAPABILITY> getcapability_functions() {
        int cap = getCapability(DCAM_QUERYCAPABILITY.FUNCTIONS);
        return DCAM_CAPABILITY.toSet(cap);
    }

    public EnumSet<DCAM_DATATYPE> getcapability_datatype() {
        int datatype = getCapability(DCAM_QUERYCAPABILITY.DATATYPE);
        return DCAM_DATATYPE.toSet(datatype);
    }

    public EnumSet<DCAM_BITSTYPE> getcapability_bitstype() {
        int bitstype = getCapability(DCAM_QUERYCAPABILITY.BITSTYPE);
        return DCAM_BITSTYPE.toSet(bitstype);
    }

    public EnumSet getcapability_events() {
        int event = getCapability(DCAM_QUERYCAPABILITY.EVENTS);
        return DCAM_EVENT.toSet(event);
    }

    public DCAM_STATUS getstatus() {
        return DCAM_STATUS.fromValue(readStatus());
    }

    /**
     * Loads the mask into the shared intBuf, which the wait then overwrites with the event that
     * occurred.
     */
    public DCAM_EVENT waitEvent(int eventmask, int timeout) {
        intBuf.setValue(eventmask);
        return waitEvent(intBuf, timeout);
    }

    /**
     * Holder filled by getDataRange; public fields let one instance be passed back in and reused
     * across calls.
     */
    public static class DataRange {
        public int max;
        public int min;
        final DCAMCamera camera;

        public DataRange(DCAMCamera camera) {
            this.camera = camera;
        }
    }

    /**
     * Holder filled by the lock methods; buffer views the native memory of the most recent lock
     * made through this object.
     */
    public static class FrameInfo {
        public int frameIndex;
        public ByteBuffer buffer;
        final DCAMCamera camera;

        public FrameInfo(DCAMCamera camera) {
            this.camera = camera;
        }
    }

    public static class TransferInfo {
        public int newestFrameIndex;
        public int frameCount;
        final DCAMCamera camera;

        public TransferInfo(DCAMCamera camera) {
            this.camera = camera;
        }

        public String toString() {
            return "TransferInfo [newestFrameIndex=" + this.newestFrameIndex + ", frameCount=" + this.frameCount + "]";
        }
    }
}
