/*
 * Runs app.recording tasks when the system JobScheduler starts one of three specific job ids.
 * onStartJob remembers the parameters, and runJobTask reads the task type from the job extras and
 * hands it to ApiTasksExecutor. The job is released through jobFinished only when the executor's
 * listener reports completion.
 */
package pro.userx.server.job;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Bundle;
import android.os.PersistableBundle;

import app.recording.ApiTasksExecutor;
import app.recording.TaskType;
import app.recording.UserXLog;

public class ApiJobService extends JobService {

    /**
     * Parameters of the most recently started handled job, read from outside through
     * getPendingParams.
     */
    private JobParameters pendingParams;

    public static JobParameters getPendingParams(ApiJobService service) {
         return service.pendingParams;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        UserXLog.logInfoTagged("ApiJobService", "onStartJob");
        int jobId = params.getJobId();
        // only the known job ids are handled
        if (jobId == 2147483147 ||
                jobId == 2147483146 ||
                jobId == 2147483145) {
            try {
                // Stored before runJobTask, so the parameters are kept even if the task fails to
                // start.
                pendingParams = params;
                runJobTask(params);
            } catch (Exception ex) {
                UserXLog.logException("ApiJobService", ex);
                // No task runs, so the job is over now.
                return false;
            }
        }
        // Returning true tells the system the job keeps running until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        UserXLog.logInfoTagged("ApiJobService", "onStopJob");
        // False asks the system not to reschedule a job it stops early.
        return false;
    }

    /**
     * Executes task based on job param
     * @param params parameters of job
     */
    private void runJobTask(JobParameters params) {
        PersistableBundle extras = params.getExtras();
        // A missing or unknown ACTION string makes valueOf throw; onStartJob catches that and ends
        // the job.
        TaskType taskType = TaskType.valueOf(extras.getString("ACTION"));
        UserXLog.logInfoTagged("ApiJobService", "received job with id: " + params.getJobId() + " and action: " + taskType.name());
        // The PersistableBundle extras are copied into a plain Bundle, which is the type the
        // executor takes.
        ApiTasksExecutor.executeTask(getApplicationContext(), taskType, new Bundle(extras), new ApiTasksExecutor.OnTaskFinishedListener() {
            @Override
            public void onFinished() {
                UserXLog.logInfoTagged("ApiJobService", "job task finished");
                // Releases this task's own job without rescheduling once the task reports
                // completion.
                jobFinished(params, false);
            }
        });
    }

}
