// Stand-in for the host platform's before filter f7 select listener.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {

    default void beforeF7Select(BeforeFilterF7SelectEvent event) {
    }
}
