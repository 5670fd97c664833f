/*
 * Fetches client configuration by POSTing a JSON request to the console's getConfigs endpoint,
 * stores the returned settings in PrefsStore, and then starts or stops recording to match them.
 * processConfigs is the entry point: it stamps the request time and calls downloadConfigs. It acts
 * on the stored permissions only when that call returns true and the Recorder is initialized.
 * downloadConfigs catches Exceptions and OutOfMemoryError and reports them through logs and
 * EventLogger instead of throwing.
 */
package app.recording;

import android.content.Context;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

import pro.userx.server.model.request.BaseApiRequest;
import pro.userx.server.model.response.ClientConfigApiResponse;
import pro.userx.server.model.response.ErrorCode;
import pro.userx.server.model.response.Status;

public class ConfigRequestTask extends ApiTransport {
    public ConfigRequestTask(Context context) {
        super(context);
    }

    public void processConfigs(String requestJson) {
        // The stamp is written before the request, so it advances even when the download fails.
        PrefsStore.setLastConfigsRequestStamp(TimeUtils.localTimeMillis());
        if (downloadConfigs(requestJson) && Recorder.isInitialized()) {
            Recorder recorder = Recorder.getInstance();
            // When session recording is not allowed, recording stops and the upload cache is
            // cleared. Otherwise tracking starts unless it already runs.
            if (!Recorder.isSessionRecordingAllowed()) {
                Recorder.stopRecording(true);
                Recorder.clearUploadCache();
            } else if (!recorder.getSessionState().isTracking()) {
                UserXLog.logInfoTagged("RequestConfigsTask", "initialized session tracking from GetConfigs response");
                recorder.startTrackingSession();
                recorder.startVideoRecording();
            }
            // Checked after the branch above, so a session just started here is finished at once
            // if the session state says not to record.
            if (!recorder.getSessionState().shouldRecord()) {
                recorder.getVideoRecorder().finishRecording();
            }
        }
    }

    /**
     * Returns true for any 200 response that parses, whichever status branch runs, including
     * blocked accounts and error responses. Returns false for a non-200 code or any caught
     * failure.
     */
    public final boolean downloadConfigs(String requestJson) {
        UserXLog.logInfo("Download configs");
        String resultMessage = "DownloadConfigs: err, OutOfMemoryError!";
        try {
            URL url = new URL(AppConfig.getC3ConsoleUrl() + "api/getConfigs");

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            applySsl(connection, cloudSslContext);

            // Prepare the request
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Api-Key", PrefsStore.getApiKey());
            connection.setRequestProperty("Sdk-Version", String.valueOf(BaseApiRequest.SDK_VERSION_CODE));
            connection.setDoOutput(true);
            connection.setRequestProperty("Connection", "Close");
            connection.setDoInput(true);
            connection.connect();

            DataOutputStream os = new DataOutputStream(connection.getOutputStream());
            // The JSON is sent as UTF-8 bytes, and the stream is closed before the response code
            // is read.
            os.write(requestJson.getBytes("UTF-8"));
            os.flush();
            os.close();

            // Read the response
            int responseCode = connection.getResponseCode();
            // Any code other than 200 ends the call here with false, before the body is read.
            if (responseCode != 200) {
                resultMessage = "Download configs err, code: " + responseCode;
                UserXLog.logInfoTagged("RequestConfigsTask", resultMessage);
                EventLogger.addEvent("DownloadConfigs: err, code: " + responseCode);
                return false;
            }
            JSONObject serverResponse = ApiJson.readJson(connection.getInputStream());
            ClientConfigApiResponse clientConfigApiResponse = ApiJson.parseClientConfigResponse(serverResponse);

            // An OK response that marks the account blocked is treated like an explicit
            // ACCOUNT_INACTIVE error. It stores the blocking duration, its start time and the app
            // version code, and leaves every other setting unchanged.
            if (clientConfigApiResponse.getStatus() == Status.OK && clientConfigApiResponse.data.isBlocked()) {
                UserXLog.logErrorRelease("UserX", serverResponse.toString());
                resultMessage = "Download configs err, code: ACCOUNT_INACTIVE";
                PrefsStore.setAccountInactiveTime(clientConfigApiResponse.data.getBlockingDuration());
                PrefsStore.setAccountInactiveStartTime(TimeUtils.localTimeMillis());
                PrefsStore.setVersionCode(DataUtils.getAppVersionCode(context));
                UserXLog.logInfoTagged("RequestConfigsTask", resultMessage);
            } else if (clientConfigApiResponse.getStatus() == Status.OK) {
                PrefsStore.setAllowSaveVideo(clientConfigApiResponse.data.allowSaveVideo);
                PrefsStore.setFps(clientConfigApiResponse.data.fps);
                PrefsStore.setSendingMethod(clientConfigApiResponse.data.sendingMethod);
                PrefsStore.setCrashlyticsEnabled(clientConfigApiResponse.data.crashlyticsEnabled);
                PrefsStore.setGaEnabled(clientConfigApiResponse.data.googleAnalyticsEnabled);
                PrefsStore.setNeedToUploadAppIcon(clientConfigApiResponse.data.needToUploadAppIcon);
                PrefsStore.setAllowRecordSession(clientConfigApiResponse.data.allowRecordSession);
                PrefsStore.setManualVideoRecordEnabled(clientConfigApiResponse.data.manualVideoRecordEnabled);
                PrefsStore.setDebug(clientConfigApiResponse.data.debug);
                PrefsStore.setScreensCompareDisabled(clientConfigApiResponse.data.screensCompareDisabled);
                // An OK, unblocked response resets the inactive time to 0, which clears any
                // earlier block.
                PrefsStore.setAccountInactiveTime(0);
                PrefsStore.setTriggerModeAllowed(clientConfigApiResponse.data.isAllowTriggerMode());
                resultMessage = "Download configs success, status: OK";
                UserXLog.logInfoTagged("RequestConfigsTask", resultMessage);
            } else if (clientConfigApiResponse.errorCode == ErrorCode.ACCOUNT_INACTIVE) {
                UserXLog.logErrorRelease("UserX", serverResponse.toString());
                resultMessage = "Download configs err, code: ACCOUNT_INACTIVE";
                PrefsStore.setAccountInactiveTime(clientConfigApiResponse.data.getBlockingDuration());
                PrefsStore.setAccountInactiveStartTime(TimeUtils.localTimeMillis());
                PrefsStore.setVersionCode(DataUtils.getAppVersionCode(context));
                UserXLog.logInfoTagged("RequestConfigsTask", resultMessage);
            } else if (clientConfigApiResponse.errorCode != ErrorCode.OTHER_ERROR) {
                // An explicit OTHER_ERROR code is not logged
                UserXLog.logErrorRelease("UserX", serverResponse.toString());
                resultMessage = "Download configs err, code: OTHER_ERROR";
                UserXLog.logInfoTagged("RequestConfigsTask", resultMessage);
            }

            // These success lines run after every status branch, including the error branches.
            UserXLog.logInfo("Download configs success");
            EventLogger.addEvent("DownloadConfigs: success");
            return true;

        } catch (SSLException e) {
            UserXLog.logErrorWithThrowable("RequestConfigsTask", "SSLException!", e);
            return false;
        } catch (Exception e) {
            UserXLog.logErrorWithThrowable("RequestConfigsTask", "Failed to parse response!", e);
            resultMessage = "DownloadConfigs: err, Failed to parse response! Msg:" + e.getMessage();
        } catch (OutOfMemoryError e) {
            UserXLog.logErrorWithThrowable("RequestConfigsTask", "OutOfMemoryError!", e);
            resultMessage = "DownloadConfigs: err, OutOfMemoryError!";
        }

        // Reached only from the two catches above, and each of them sets the message recorded
        // here.
        EventLogger.addEvent(resultMessage);
        return false;
    }
}
