/*
 * Turns upload and config requests into string maps whose ACTION key names a TaskType, then
 * schedules each as a JobScheduler job for ApiJobService with the map as its extras. Session
 * uploads are scheduled only while the static shouldContinue flag is set and the sending method or
 * connectivity allows it, while icon and config jobs skip those checks (configs only check for a
 * null context). Each task kind has its own fixed job id, and cancelJobs cancels all three.
 * Failures while scheduling are logged rather than thrown.
 */
package app.recording;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import pro.userx.server.job.ApiJobService;
import pro.userx.server.model.request.ClientConfigsRequest;
import pro.userx.server.model.response.SendingMethod;

/**
 * Sends data to the server
 */
public class ApiService {

    /**
     * Shared by every instance, and startSessionUpload schedules nothing while it is false. Icon
     * and config jobs do not read it.
     */
    public final static AtomicBoolean shouldContinue = new AtomicBoolean(true);

    public final Context context;

    public ApiService(Context context) {
        this.context = context;
    }

    public static void setShouldContinue(boolean shouldContinue) {
        ApiService.shouldContinue.set(shouldContinue);
        UserXLog.logInfoTagged("ApiService", "setShouldContinue: " + shouldContinue);
    }

    public static AtomicBoolean getShouldContinue(){
        return ApiService.shouldContinue;
    }

    /**
     * Values are strings because scheduleJob copies them into a PersistableBundle with putString.
     * ApiTasksExecutor reads the same keys back and parses ONLY_VIDEO with Boolean.parseBoolean. A
     * null folder name is stored as is.
     */
    public final Map buildSessionParams(String initiatedFolder, boolean onlyVideo) {
        Map<String, String> params = new HashMap<>();
        params.put("ACTION", TaskType.UPLOAD_SESSION.name());
        params.put("INITIATED_FOLDER_NAME", initiatedFolder);
        params.put("ONLY_VIDEO", String.valueOf(onlyVideo));

        return params;
    }

    public final Map buildIconParams() {
        Map<String, String> params = new HashMap<>();
        params.put("ACTION", TaskType.UPLOAD_ICON.name());

        return params;
    }

    /**
     * Schedules the upload of the given session folder.
     */
    public void uploadSession(String folderName) {
        startSessionUpload(folderName, false);
    }

    /**
     * Upload all pending sessions
     */
    public void uploadAllSessions(boolean onlyVideo){
        // Passes a null folder name to the session task, with the caller's onlyVideo flag.
        startSessionUpload(null, onlyVideo);
    }

    /**
     * Schedules the session upload when the sending method allows it and uploads should continue.
     */
    public final void startSessionUpload(String initiatedSessionFolderName, boolean onlyUploadVideo) {
        UserXLog.logInfoTagged("ApiService", "Initiated session upload");
        // Scheduling needs the flag set and either the ANY sending method or a current connection.
        // Otherwise the request is dropped here, not deferred.
        if ((PrefsStore.getSendingMethod() == SendingMethod.ANY || DataUtils.isConnected(context)) && shouldContinue.get()) {
            try {
                Map data = buildSessionParams(initiatedSessionFolderName, onlyUploadVideo);
                // The true flag makes scheduleJob set a 5-second minimum latency on the job.
                this.callApi(data, true, 2147483145);
            } catch (Exception e) {
                UserXLog.logException("ApiService", e);
        }
        }
    }

    /**
     * Schedules the app icon upload
     */
    public void uploadIcon() {
        Map data = buildIconParams();
        this.callApi(data, false, 2147483146);
    }

    /**
     * Cancel all scheduled API jobs
     */
    public void cancelJobs() {
        JobScheduler jobScheduler = (JobScheduler) this.context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Cancels the config, icon and session job ids used by the methods above.
        jobScheduler.cancel(2147483147);
        jobScheduler.cancel(2147483146);
        jobScheduler.cancel(2147483145);
    }

    /**
     * Schedules the configs download
     */
    public void downloadConfigs() {
        if (context == null) {
            EventLogger.addEvent("DownloadConfigs: empty context");
            UserXLog.logInfoTagged("ApiService", "requested DownloadConfigs with empty context! Exit.");
            return;
        }
        EventLogger.addEvent("DownloadConfigs: start");
        UserXLog.logInfoTagged("ApiService", "Initiated configs download");

        try {
            Map data = buildConfigsParams();
            this.callApi(data, false, 2147483147);
        } catch (Exception e) {
            UserXLog.logException("ApiService", e);
        }
    }

    public final Map buildConfigsParams() {
        final ClientConfigsRequest clientRequest = new ClientConfigsRequest(context);
        String jsonRequest = ApiJson.clientConfigsToJson(clientRequest);

        Map<String, String> params = new HashMap<>();
        params.put("ACTION", TaskType.REQUEST_CONFIGS.name());
        params.put("REQUEST", jsonRequest);

        return params;
    }

    /**
     * Any exception from scheduling, including a ClassCastException for a non-String map key or
     * value, is logged and not rethrown.
     */
    public final void callApi(Map data, boolean immediately, int jobId) {
        try {
            scheduleJob(data, immediately, jobId);
            UserXLog.logInfo("callApiJob success");
        } catch (Exception e) {
            UserXLog.logErrorAlways("Unable to call api!", e.getMessage(), e);
        }
    }

    public final void scheduleJob(Map data, boolean immediately, int jobId) {
        JobScheduler jobScheduler = (JobScheduler) this.context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        PersistableBundle persistableBundle = new PersistableBundle();

        if (data != null) {
            for (Object key : data.keySet()) {
                persistableBundle.putString((String) key, (String) data.get(key));
            }
        }

        // Job ids are fixed per task kind, so scheduling again with the same id replaces the
        // pending job instead of adding a second. The job runs only once some network is
        // available.
        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(this.context, ApiJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setExtras(persistableBundle);

        if (immediately) {
            builder.setMinimumLatency(5 * 1000);
        }

        JobInfo jobInfo = builder.build();
        jobScheduler.schedule(jobInfo);
    }
}
