// Stand-in for the host platform's collection utils.
package kd.bos.workflow.bpmn.converter.util;

public class CollectionUtils {
}
