/*
 * Unchecked exception carrying a camera library error code; getMessage adds the code and its
 * DCAMErr name to any text.
 */
package dortatia.hamamatsu;

public class DCAMException extends RuntimeException {

    private static final long serialVersionUID = 4565923684335327168L;
    private int errCode = 0;

    public DCAMException(int code) {
        setErr(code);
    }

    public DCAMException(int code, String message) {
        super(message);
        setErr(code);
    }

    /**
     * %X prints the code as uppercase hex, with negatives in 32-bit two's complement: code 1 adds
     * " 1='SUCCESS'" and code -1 adds " FFFFFFFF='UNDEFINED'".
     */
    public String getMessage() {
        return super.getMessage() + String.format(" %X='%s'", new Object[] { Integer.valueOf(getErr()), DCAMErr.fromCode(getErr()).toString() });
    }

    public void setErr(int errCode) {
        this.errCode = errCode;
    }

    public int getErr() {
        return this.errCode;
    }
}
