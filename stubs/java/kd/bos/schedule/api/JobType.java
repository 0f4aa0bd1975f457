// Stand-in for the host platform's job type (stubs/, not the real host).
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
