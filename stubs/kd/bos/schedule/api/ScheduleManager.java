// Stand-in for the host platform's schedule manager: enabling or disabling a plan sets "enable" on its sch_schedule row in the store.
package kd.bos.schedule.api;

import host.Journal;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class ScheduleManager {
    public void enableSchedule(String scheduleId) {
        set(scheduleId, "1");
    }

    public void disableSchedule(String scheduleId) {
        set(scheduleId, "0");
    }

    private static void set(String scheduleId, String enable) {
        DynamicObject schedule = Store.byId("sch_schedule", Long.valueOf(scheduleId));
        if (schedule != null) {
            schedule.set("enable", enable);
            Store.save(schedule);
        }
        Journal.log("schedule " + scheduleId + " enable=" + enable);
    }
}
