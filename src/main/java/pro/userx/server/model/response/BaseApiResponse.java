package pro.userx.server.model.response;

/**
 * A console answer: its status, the error code of a failure, and the data of a success.
 */
public class BaseApiResponse<T> {
    public final T data;
    public final ErrorCode errorCode;
    public final Status status;

    public BaseApiResponse(T data, ErrorCode errorCode, Status status) {
        this.data = data;
        this.errorCode = errorCode;
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
