/*
 * Runs one API task per call on a shared TaskExecutor, choosing the config, icon or session task
 * by TaskType and reading its arguments from the Bundle under the keys ApiService writes. The
 * listener is called once the task ends, whether it succeeded, threw or matched no type.
 */
package app.recording;

import android.content.Context;
import android.os.Bundle;

/**
 * Executes API tasks on a background thread.
 */
public abstract class ApiTasksExecutor {

    public static final TaskExecutor executor = new TaskExecutor(3);

    public interface OnTaskFinishedListener{
        void onFinished();
    }

    public static void executeTask(final Context context, final TaskType type, final Bundle bundle, final OnTaskFinishedListener listener) {
        UserXLog.logInfo("task shcheduled");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (TaskType.REQUEST_CONFIGS == type) {
                        UserXLog.logInfo("execute REQUEST_CONFIGS");
                        new ConfigRequestTask(context).processConfigs(bundle.getString("REQUEST"));
                    } else if (TaskType.UPLOAD_ICON == type) {
                        UserXLog.logInfo("execute UPLOAD_ICON");
                        new UploadIconTask(context).uploadIcon();
                    } else if (TaskType.UPLOAD_SESSION == type) {
                        UserXLog.logInfo("execute UPLOAD_SESSION");
                        // ONLY_VIDEO arrives as a string, and a missing value parses as false.
                        new SessionUploader(context).uploadPending(
                                bundle.getString("INITIATED_FOLDER_NAME"),
                                Boolean.parseBoolean(bundle.getString("ONLY_VIDEO")));
                    }
                } catch (Exception e) {
                    UserXLog.logErrorWithThrowable("ApiTasksExecutor", "Unable to execute task!", e);
                }

                UserXLog.logInfoTagged("ApiTasksExecutor", "call onFinished");
                // Runs on the executor thread after the catch, so a failed task still reports
                // completion. The listener must not be null.
                listener.onFinished();
            }
        });
    }
}
