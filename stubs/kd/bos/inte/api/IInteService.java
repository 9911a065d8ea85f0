// Stand-in for the host platform's internationalisation service: a user's display formats (dates as yyyy-MM-dd).
package kd.bos.inte.api;

public interface IInteService {
    /** The user's display formats; "dateFormat" is the date pattern. */
    default java.util.Map<String, Object> getUserFormat(Long userId) {
        java.util.Map<String, Object> format = new java.util.HashMap<>();
        format.put("dateFormat", "yyyy-MM-dd");
        return format;
    }
}
