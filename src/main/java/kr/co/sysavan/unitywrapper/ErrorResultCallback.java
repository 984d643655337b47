package kr.co.sysavan.unitywrapper;

/**
 * The error that answers a Unity task: its code.
 */
public class ErrorResultCallback {
    public final int code;

    private ErrorResultCallback(int code) {
        this.code = code;
    }

    public static ErrorResultCallback result(int code) {
        return new ErrorResultCallback(code);
    }
}
