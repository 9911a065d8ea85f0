// Stand-in for the shared library's edit base of a history-versioned block: item "viewhis" opens its history through openHisPage.
package kd.swc.hsbp.formplugin.web;

import java.util.EventObject;

import kd.bos.form.control.events.ItemClickEvent;

public class SWCHisBlockBaseDataEdit extends SWCDataBaseEdit {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap", "advcontoolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("viewhis".equals(evt.getItemKey())) {
            openHisPage();
        }
    }

    protected String convertEntityNumber(String entityNumber) {
        return entityNumber;
    }

    protected void openHisPage() {
    }
}
