// Stand-in for the host platform's session of open pages.
package kd.bos.mvc;

import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** An open page by id; an app's home page (not opened in a run) is the main view itself. */
    public IFormView getViewNoPlugin(String pageId) {
        IFormView view = host.Session.page(pageId);
        if (view == null) {
            for (kd.bos.mvc.base.BaseView v : host.Session.all()) {
                if (pageId.endsWith(v.getPageId())) {
                    return v;
                }
            }
        }
        return view;
    }
}
