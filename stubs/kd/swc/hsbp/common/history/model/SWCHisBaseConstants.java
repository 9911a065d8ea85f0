// Stand-in for the shared library's SWCHisBaseConstants.
package kd.swc.hsbp.common.history.model;

public class SWCHisBaseConstants {
}
