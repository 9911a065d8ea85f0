// Stand-in for the host platform's common error codes.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode nullError = new ErrorCode("nullError", "%s");
}
