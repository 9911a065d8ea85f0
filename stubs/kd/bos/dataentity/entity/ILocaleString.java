// Stand-in for the host platform's multi-language string interface.
package kd.bos.dataentity.entity;

public interface ILocaleString extends java.util.Map<String, String> {
    String getLocaleValue();
}
