// Stand-in for the shared library's list base of base data kept with history versions: the list plug-in events of SWCDataBaseList.
package kd.swc.hsbp.formplugin.web;

public class SWCHisBaseDataList extends SWCDataBaseList {
}
