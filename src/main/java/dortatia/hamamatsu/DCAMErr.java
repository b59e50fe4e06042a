/*
 * Maps integer error codes read from the camera library to named constants. fromCode scans every
 * constant in declaration order and returns the first whose code matches, falling back to
 * UNDEFINED. DCAMException uses it to name a code in its message.
 */
package dortatia.hamamatsu;

import com.sun.jna.NativeLong;

public enum DCAMErr {
    BUSY(-2147483391),
    NOTREADY(-2147483389),
    NOTSTABLE(-2147483388),
    UNSTABLE(-2147483387),
    NOTBUSY(-2147483385),
    COOLINGTROUBLE(-2147482878),
    NOTRIGGER(-2147482877),
    ABORT(-2147483390),
    TIMEOUT(-2147483386),
    LOSTFRAME(-2147482879),
    NORESOURCE(-2147483135),
    NOMEMORY(-2147483133),
    NOMODULE(-2147483132),
    NODRIVER(-2147483131),
    NOCAMERA(-2147483130),
    NOGRABBER(-2147483129),
    NOCOMBINATION(-2147483128),
    FAILOPEN(-2147479551),
    INVALIDMODULE(-2147483119),
    INVALIDCOMMPORT(-2147483118),
    FAILOPENBUS(-2130702335),
    FAILOPENCAMERA(-2113925119),
    INVALIDCAMERA(-2147481594),
    INVALIDHANDLE(-2147481593),
    INVALIDPARAM(-2147481592),
    INVALIDVALUE(-2147481567),
    OUTOFRANGE(-2147481566),
    NOTWRITABLE(-2147481565),
    NOTREADABLE(-2147481564),
    INVALIDPROPERTYID(-2147481563),
    NEWAPIREQUIRED(-2147481562),
    WRONGHANDSHAKE(-2147481561),
    NOPROPERTY(-2147481560),
    INVALIDCHANNEL(-2147481559),
    INVALIDVIEW(-2147481558),
    INVALIDSUBARRAY(-2147481557),
    ACCESSDENY(-2147481556),
    NOVALUETEXT(-2147481555),
    WRONGPROPERTYVALUE(-2147481554),
    NOTSUPPORT(-2147479805),
    FAILREADCAMERA(-2097147902),
    FAILWRITECAMERA(-2097147901),
    UNKNOWNMSGID(-2147481599),
    UNKNOWNSTRID(-2147481598),
    UNKNOWNPARAMID(-2147481597),
    UNKNOWNBITSTYPE(-2147481596),
    UNKNOWNDATATYPE(-2147481595),
    SUCCESS(1),
    NONE(0),
    INSTALLATIONINPROGRESS(-2147479808),
    UNREACH(-2147479807),
    UNLOADED(-2147479804),
    THRUADAPTER(-2147479803),
    NOTIMPLEMENT(-2147479806),
    UNDEFINED(-1);

    int code;

    DCAMErr(int code) {
        this.code = code;
    }

    DCAMErr(NativeLong code) {
        this.code = code.intValue();
    }

    /**
     * Linear scan over all values: an unlisted code such as 42 returns UNDEFINED, and so does -1,
     * whose own constant is UNDEFINED.
     */
    public static DCAMErr fromCode(int code) {
        for (DCAMErr err : values()) {
            if (err.code == code) {
                return err;
            }
        }
        return UNDEFINED;
    }
}
