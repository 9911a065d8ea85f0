// Stand-in for the host platform's i inte service.
package kd.bos.inte.api;

public interface IInteService {
}
