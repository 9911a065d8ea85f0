// Stand-in for the host platform's kinds of scheduled job (real-time, business, system).
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ, SYSTEM
}
