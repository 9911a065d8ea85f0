// Stand-in for the host platform's CollectionUtils.
package kd.bos.workflow.bpmn.converter.util;

public class CollectionUtils {
}
