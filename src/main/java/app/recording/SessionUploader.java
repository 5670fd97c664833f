package app.recording;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import pro.userx.server.model.request.BaseApiRequest;
import pro.userx.server.model.response.BaseApiResponse;
import pro.userx.server.model.response.Status;
import pro.userx.server.model.response.UploadMetaApiResponse;

/**
 * Sends the finished sessions to the console: for each one its meta and its event stream, then the
 * frames in groups of about 3 MB where the console takes video. What was sent is deleted; a failed
 * request stops the upload and leaves the rest for the next try.
 */
public class SessionUploader extends ApiTransport {

    public SessionUploader(Context context) {
        super(context);
    }

    public void uploadPending(String initiatedFolder, boolean onlyVideo) {
        UserXLog.logInfoTagged("SessionUploader", "upload initiated by " + initiatedFolder + (onlyVideo ? ", video only" : ""));
        List<StreamFolder> folders = new ArrayList<>();
        for (StreamFolder folder : FileUtils.listStreamFolders()) {
            if (folder.getName().equals(EventLogger.getCurrentFolder())) {
                continue;
            }
            if (FileUtils.isOldStreamFolder(folder.getName())) {
                FileUtils.deleteRecursive(EventLogger.getFolderPath(folder.getName()));
            } else {
                folders.add(folder);
            }
        }
        try {
            List<StreamFolder> withVideo = new ArrayList<>();
            for (StreamFolder folder : folders) {
                if (!ApiService.getShouldContinue().get()) {
                    return;
                }
                if (uploadStream(folder.getName(), onlyVideo)) {
                    withVideo.add(folder);
                }
            }
            ScreenSnapshot streamGroups = FileUtils.buildStreamGroups(withVideo);
            if (streamGroups == null) {
                return;
            }
            for (Object group : streamGroups.getGroups()) {
                if (!ApiService.getShouldContinue().get()) {
                    return;
                }
                uploadFrames((ActionLog) group);
            }
        } catch (Exception e) {
            UserXLog.logErrorWithThrowable("SessionUploader", "Upload failed, kept for the next try", e);
            ApiService.setShouldContinue(false);
        }
        for (StreamFolder folder : folders) {
            File[] files = new File(EventLogger.getFolderPath(folder.getName())).listFiles();
            if (files == null || files.length == 0) {
                FileUtils.deleteRecursive(EventLogger.getFolderPath(folder.getName()));
            }
        }
    }

    /**
     * Sends a session's meta, then its event stream, and deletes both; returns whether its frames
     * may go, as its own meta answer says. The frames of a session refused video are deleted with
     * its sent stream, so a session whose stream was sent before has only frames the console takes.
     * The video-only upload sends no stream and leaves the frames of a session whose stream waits.
     */
    public boolean uploadStream(String folder, boolean onlyVideo) throws Exception {
        File metaFile = new File(EventLogger.getFolderPath(folder), "meta.stream");
        File rawFile = new File(EventLogger.getRawStreamPath(folder));
        if (!metaFile.exists() && !rawFile.exists()) {
            return true;
        }
        if (onlyVideo) {
            return false;
        }
        JSONObject meta = new JSONObject(ApiJson.requestToJson(new BaseApiRequest(context)));
        meta.put("sessionId", folder);
        JSONArray lines = new JSONArray();
        if (metaFile.exists()) {
            for (String line : readFile(metaFile.getPath()).split("\n")) {
                if (!TextUtils.isEmpty(line)) {
                    lines.put(new JSONObject(line));
                }
            }
        }
        meta.put("meta", lines);
        BaseApiResponse response = ApiJson.parseUploadMetaResponse(post("api/uploadMeta", "application/json",
                sessionHeader(folder), meta.toString().getBytes("UTF-8")));
        if (response.getStatus() != Status.OK) {
            throw new ApiException("Meta of " + folder + " refused: " + response.errorCode);
        }
        if (rawFile.exists()) {
            post("api/uploadStream", "application/x-ndjson", sessionHeader(folder), readFile(rawFile.getPath()).getBytes("UTF-8"));
            rawFile.delete();
        }
        metaFile.delete();
        boolean canUploadVideo = response.data != null && ((UploadMetaApiResponse) response.data).canUploadVideo;
        if (!canUploadVideo) {
            new File(EventLogger.getChunkPath(folder)).delete();
        }
        return canUploadVideo;
    }

    /**
     * Sends one group of frame files in one request, their sessions and sizes in the headers.
     */
    public void uploadFrames(ActionLog group) throws Exception {
        List<String> sessions = new ArrayList<>();
        List<String> sizes = new ArrayList<>();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String chunkPath : group.getItems()) {
            sessions.add(new File(chunkPath).getParentFile().getName());
            int before = body.size();
            FileUtils.copyFileTo(chunkPath, body);
            sizes.add(String.valueOf(body.size() - before));
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Session-Id", TextUtils.join(",", sessions));
        headers.put("Chunk-Sizes", TextUtils.join(",", sizes));
        post("api/uploadScreens", "application/octet-stream", headers, body.toByteArray());
        for (String chunkPath : group.getItems()) {
            new File(chunkPath).delete();
        }
    }

    public Map<String, String> sessionHeader(String folder) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Session-Id", folder);
        return headers;
    }

    public String readFile(String path) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileUtils.copyFileTo(path, bytes);
        return bytes.toString("UTF-8");
    }
}
