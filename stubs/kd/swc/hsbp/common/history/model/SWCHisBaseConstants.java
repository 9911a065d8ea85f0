// Stand-in for the shared library's s w c his base constants.
package kd.swc.hsbp.common.history.model;

public class SWCHisBaseConstants {
}
