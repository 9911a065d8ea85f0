// Stand-in for the shared library's core bill list plug-in base.
package kd.swc.hsbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class SWCCoreBaseBillList extends AbstractListPlugin {
}
