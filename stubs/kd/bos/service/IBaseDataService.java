// Stand-in for the host platform's i base data service.
package kd.bos.service;

public interface IBaseDataService {
}
