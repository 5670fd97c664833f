package pro.userx.server.model.response;

/**
 * Data of the answer to a session's meta upload.
 */
public class UploadMetaApiResponse {
    public final boolean canUploadVideo;

    public UploadMetaApiResponse(boolean canUploadVideo) {
        this.canUploadVideo = canUploadVideo;
    }
}
