package kd.swc.hsas.business.calitem;

/**
 * CalItemGroupHelper
 */
public class CalItemGroupHelper {
}
