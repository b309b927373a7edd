// Stand-in for the host platform: the time service a filter reads "now" from.
package kd.bos.service;

public class TimeService {
}
