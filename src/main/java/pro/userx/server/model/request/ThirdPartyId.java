package pro.userx.server.model.request;

/**
 * Analytics services whose id for this device or user can be linked to the sessions.
 */
public enum ThirdPartyId {
    FIREBASE, APPSFLYER, AMPLITUDE, ADJUST
}
