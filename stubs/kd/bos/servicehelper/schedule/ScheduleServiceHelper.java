// Stand-in for the host platform's schedule service helper.
package kd.bos.servicehelper.schedule;

public class ScheduleServiceHelper {
}
