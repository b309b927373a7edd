// Stand-in for the host platform: the user service a filter reads the current user from.
package kd.bos.servicehelper.user;

public class UserService {
}
