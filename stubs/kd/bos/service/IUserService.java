// Stand-in for the host platform's user service (user-dependent filter values).
package kd.bos.service;

public interface IUserService {
}
