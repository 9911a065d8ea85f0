// Stand-in for the host platform's session manager: views of the session by page id.
package kd.bos.mvc;

import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getViewNoPlugin(String pageId) {
        if (host.Session.page(pageId) == null) {
            // an app's home page (appId + main page id) is not opened in a run: the main page stands for it
            for (kd.bos.mvc.base.BaseView view : host.Session.all()) {
                if (pageId.endsWith(view.getPageId())) {
                    return view;
                }
            }
        }
        return host.Session.page(pageId);
    }
}
