// Stand-in for the host platform's common error codes.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode nullError = new ErrorCode("nullError", "%s");

    public static final ErrorCode reportHeadEmpty = new ErrorCode("reportHeadEmpty", "报表表头为空");

    public static final ErrorCode systemError = new ErrorCode("systemError", "系统错误");
}
