// Stand-in for the shared library's core bill edit plug-in base: the host's bill plug-in.
package kd.swc.hsbp.formplugin.web;

import kd.bos.bill.AbstractBillPlugIn;

public class SWCCoreBaseBillEdit extends AbstractBillPlugIn {
}
