// Stand-in for the shared library's base-data edit plug-in base.
package kd.swc.hsbp.formplugin.web;

import kd.bos.base.AbstractBasePlugIn;

public class SWCDataBaseEdit extends AbstractBasePlugIn {
}
