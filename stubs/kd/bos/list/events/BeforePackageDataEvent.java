// Stand-in for the host platform's event before a page of list rows is packaged for the client.
package kd.bos.list.events;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BeforePackageDataEvent extends java.util.EventObject {
    private final DynamicObjectCollection pageData;

    public BeforePackageDataEvent(Object source, DynamicObjectCollection pageData) {
        super(source);
        this.pageData = pageData;
    }

    public DynamicObjectCollection getPageData() {
        return pageData;
    }
}
