package pro.userx.server.alarm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import app.recording.ApiTasksExecutor;
import app.recording.TaskType;
import app.recording.UserXLog;

/**
 * Started service that runs the TaskType named by the ACTION extra of its intent.
 */
public class ApiAlarmService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; work arrives only through started commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        UserXLog.logInfoTagged("ApiAlarmService", "onStartCommand");

        // A failure here, including a missing or unknown action, is logged and not thrown out of
        // onStartCommand.
        try {
            Bundle extras = intent.getExtras();
            runAlarmTask(extras, startId);
        } catch (Exception ex) {
            UserXLog.logException("ApiAlarmService", ex);
            stopSelf(startId);
        }

        // Asks the system to restart the service with the same intent if it is killed before
        // finishing.
        return START_REDELIVER_INTENT;
    }

    /**
     * Executes task passed to this class by system
     * @param extras additional param passed to this task
     * @param startId the start command's id; the service stops once the latest command's task is done
     */
    private void runAlarmTask(Bundle extras, int startId) {
        // ACTION must exactly match a TaskType constant name, or valueOf throws.
        TaskType taskType = TaskType.valueOf(extras.getString("ACTION"));
        UserXLog.logInfoTagged("ApiAlarmService", "received alarm task with action: " + taskType.name());
        ApiTasksExecutor.executeTask(getApplicationContext(), taskType, extras, new ApiTasksExecutor.OnTaskFinishedListener() {
            @Override
            public void onFinished() {
                UserXLog.logInfoTagged("ApiAlarmService", "alarm task finished");
                stopSelf(startId);
            }
        });
    }
}
