package kd.swc.hsas.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.swc.hsas.common.enums.ResultStatusEnum;

/**
 * The result of a service call: success, a status code, a message and the data.
 */
public class BaseResult<T> {
    private boolean success;
    private String code;
    private String message;
    private T data;

    public BaseResult() {
        this(true, ResultStatusEnum.SUCCESS.getCode(), null, null);
    }

    public BaseResult(boolean success, String code, String message, T data) {
        this.success = success;
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static <T> BaseResult<T> success(T data) {
        return new BaseResult<>(true, ResultStatusEnum.SUCCESS.getCode(), null, data);
    }

    public static <T> BaseResult<T> fail(String message) {
        return new BaseResult<>(false, ResultStatusEnum.ERROR.getCode(), message, null);
    }

    /** The result as the map other applications read: success, code, message, data. */
    public static Map<String, Object> packageResult(boolean success, String code, String message, Object data) {
        Map<String, Object> map = new HashMap<>(8);
        map.put("success", success);
        map.put("code", code);
        map.put("message", message);
        map.put("data", data);
        return map;
    }

    /** This result as a map; with the data only when asked. */
    public Map<String, Object> toMap(boolean withData) {
        return packageResult(success, code, message, withData ? data : null);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
