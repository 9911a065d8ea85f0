// Stand-in for the host platform's IInteService.
package kd.bos.inte.api;

public interface IInteService {
}
