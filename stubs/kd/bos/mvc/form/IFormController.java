// Stand-in for the host platform's IFormController.
package kd.bos.mvc.form;

public interface IFormController {
    void registerListener();
}
