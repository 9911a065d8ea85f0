// Stand-in for the host platform's form controller.
// Stand-in for the host platform's IFormController.
package kd.bos.mvc.form;

public interface IFormController {
    void registerListener();
}
