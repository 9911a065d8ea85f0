// Stand-in for the shared library's number generator: prefix + date (yyyyMMdd) + a running number per prefix and day.
package kd.swc.hsbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SWCNumberGenerater {
    private static final SWCNumberGenerater INSTANCE = new SWCNumberGenerater();
    private final Map<String, Integer> last = new HashMap<>();

    public static SWCNumberGenerater getInstance() {
        return INSTANCE;
    }

    public synchronized String generaterNextNumber(Date date, String prefix) {
        String head = prefix + new SimpleDateFormat("yyyyMMdd").format(date);
        int next = last.merge(head, 1, Integer::sum);
        return head + String.format("%06d", next);
    }
}
