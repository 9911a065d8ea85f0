/*
 * Cancels every row double-click event on the list it is attached to, suppressing the default
 * double-click handling.
 */
package kd.swc.hsas.formplugin.web.basedata.personrule;

import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class CalPersonAddNotSupportDoubleClick extends AbstractListPlugin {
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        evt.setCancel(true);
    }
}
