// Stand-in for the host platform's resource manager: texts come back in the language they were written in.
package kd.bos.dataentity.resource;

import kd.bos.lang.Lang;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    /** The current language's name, e.g. "zh_CN". */
    public static String getLanguage() {
        return Lang.get().name();
    }
}
