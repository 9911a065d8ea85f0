// Stand-in for the host platform's time service (time zones of filter dates).
package kd.bos.service;

public interface ITimeService {
}
