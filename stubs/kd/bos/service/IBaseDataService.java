// Stand-in for the host platform's IBaseDataService.
package kd.bos.service;

public interface IBaseDataService {
}
