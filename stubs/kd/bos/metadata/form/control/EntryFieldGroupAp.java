// Stand-in for the host platform's entry column group design: a header over several columns, built like an entry's columns.
package kd.bos.metadata.form.control;

public class EntryFieldGroupAp extends EntryAp {
}
