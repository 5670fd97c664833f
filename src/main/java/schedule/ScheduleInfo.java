package schedule;

/**
 * Schedule info that a TaskHandler returns.
 */
public class ScheduleInfo {
}
