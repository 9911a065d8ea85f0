// Stand-in for the host platform's i form controller.
package kd.bos.mvc.form;

public interface IFormController {

    default void registerListener() {
    }
}
