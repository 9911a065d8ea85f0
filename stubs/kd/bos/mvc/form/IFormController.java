// Stand-in for the host platform's form controller: it registers the form's listeners.
package kd.bos.mvc.form;

public interface IFormController {
    void registerListener();
}
