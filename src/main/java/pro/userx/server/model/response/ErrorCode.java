/*
 * Three error kinds: an inactive account, an invalid API key, or another error.
 */
package pro.userx.server.model.response;

public enum ErrorCode {
    ACCOUNT_INACTIVE, INVALID_API_KEY, OTHER_ERROR
}
