package app.tasks;

import schedule.ScheduleInfo;

/**
 * Executable task handler
 */
public interface TaskHandler {

    /**
     * Executes the task
     */
    void execute();

    /**
     * Returns task schedule info
     * @return task schedule info
     */
    ScheduleInfo getSchedule();

    /**
     * Returns task label
     * @return task label
     */
    String getLabel();
}
