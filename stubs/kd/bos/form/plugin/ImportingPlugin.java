// Stand-in for the host platform's own importing-form plug-in (named only as a logger category here).
package kd.bos.form.plugin;

public class ImportingPlugin extends AbstractFormPlugin {
}
