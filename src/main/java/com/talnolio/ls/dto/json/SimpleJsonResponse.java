/*
 * Builds the JSON bodies the license server sends back: a status code, an optional value in msg
 * and optional readable text in statusMessage. Every instance is stamped with the server and
 * protocol versions when it is constructed. Each static factory picks one code from JSONStatuses.
 * A few factories also put an email in msg or set fixed statusMessage text. toJson serialises the
 * object through Play's Json helper. toString builds a short text form from the same fields.
 */
package com.talnolio.ls.dto.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.talnolio.ls.commons.Version;

import play.core.enhancers.PropertiesEnhancer;
import play.libs.Json;

@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class SimpleJsonResponse implements JSONStatuses {

    /**
     * Holds one of the STATUS_CODE constants inherited from JSONStatuses.
     */
    @PropertiesEnhancer.GeneratedGetAccessor
    @PropertiesEnhancer.GeneratedSetAccessor
    public String statusCode;
    /**
     * Carries an extra value, an email in the factories that pass one. It is null for the rest.
     */
    @PropertiesEnhancer.GeneratedGetAccessor
    @PropertiesEnhancer.GeneratedSetAccessor
    public String msg;
    /**
     * Readable explanation for the client. It is set only by the group-changed and renamed
     * factories.
     */
    @PropertiesEnhancer.GeneratedGetAccessor
    @PropertiesEnhancer.GeneratedSetAccessor
    public String statusMessage;
    /**
     * Filled from Version.getVersion() during construction.
     */
    @PropertiesEnhancer.GeneratedGetAccessor
    @PropertiesEnhancer.GeneratedSetAccessor
    public String serverVersion;
    /**
     * Filled from Version.getProtocolVersion() during construction.
     */
    @PropertiesEnhancer.GeneratedGetAccessor
    @PropertiesEnhancer.GeneratedSetAccessor
    public String serverProtocolVersion;

    /**
     * The only public constructor, so callers outside this class create responses with a code
     * alone.
     */
    public SimpleJsonResponse(String _statusCode){
        this(_statusCode, null, null);
    }

    /**
     * Used by the factories that attach an email to msg.
     */
    private SimpleJsonResponse(String _statusCode, String msg){
        this(_statusCode, msg, null);
    }

    /**
     * Every constructor delegates here, so every response carries both version values, whichever
     * factory created it.
     */
    private SimpleJsonResponse(String _statusCode, String msg, String statusMessage){
        setServerVersion(Version.getVersion());
        setServerProtocolVersion(Version.getProtocolVersion());
        setStatusCode(_statusCode);
        setMsg(msg);
        setStatusMessage(statusMessage);
    }

    /**
     * Play's Json helper serialises the object through Jackson, so the public fields and getters
     * become the JSON properties.
     */
    public JsonNode toJson(){
        return Json.toJson(this);
    }

    public static SimpleJsonResponse getSuccessResponse(){
        return new SimpleJsonResponse(STATUS_CODE_SUCCESS);
    }

    public static SimpleJsonResponse getSeatsExhaustedResponse(){
        return new SimpleJsonResponse(STATUS_CODE_SEATS_EXHAUSTED);
    }

    public static SimpleJsonResponse getOfflineLeaseForbiddenResponse(){
        return new SimpleJsonResponse(STATUS_CODE_OFFLINE_LEASE_FORBIDDEN);
    }

    public static SimpleJsonResponse getSignatureErrorResponse(){
        return new SimpleJsonResponse(STATUS_CODE_SIGNATURE_ERROR);
    }

    public static SimpleJsonResponse getInvalidCredentialsResponse(){
        return new SimpleJsonResponse(STATUS_CODE_INVALID_CREDENTIALS);
    }

    public static SimpleJsonResponse getMissingCredentialsResponse(){
        return new SimpleJsonResponse(STATUS_CODE_MISSING_CREDENTIALS);
    }

    public static SimpleJsonResponse getEmailRequiredResponse(){
        return new SimpleJsonResponse(STATUS_CODE_EMAIL_REQUIRED);
    }

    public static SimpleJsonResponse getInvalidSubnetResponse(){
        return new SimpleJsonResponse(STATUS_CODE_INVALID_SUBNET);
    }

    public static SimpleJsonResponse getOptimisticLockingExceptionResponse(){
        return new SimpleJsonResponse(STATUS_CODE_OPTIMISTIC_LOCKING_EXCEPTION);
    }

    public static SimpleJsonResponse getLeaseExpiredResponse(){
        return new SimpleJsonResponse(STATUS_CODE_LEASE_EXPIRED);
    }

    public static SimpleJsonResponse getFailoverNotConfiguredResponse(){
        return new SimpleJsonResponse(STATUS_CODE_FAILOVER_NOT_CONFIGURED);
    }

    public static SimpleJsonResponse getFailoverNotAllowedResponse(){
        return new SimpleJsonResponse(STATUS_CODE_FAILOVER_UNALLOWED);
    }

    public static SimpleJsonResponse getInvalidEmailResponse(){
        return new SimpleJsonResponse(STATUS_CODE_INVALID_EMAIL);
    }

    public static SimpleJsonResponse getSeatReservedResponse(){
        return new SimpleJsonResponse(STATUS_CODE_SEAT_RESERVED);
    }

    public static SimpleJsonResponse getSeatReservedLessThanHourAgoResponse(){
        return new SimpleJsonResponse(STATUS_CODE_SEAT_RESERVED_LESS_THAN_HOUR_AGO);
    }

    public static SimpleJsonResponse getSeatReservedOfflineLeaseExistsResponse(){
        return new SimpleJsonResponse(STATUS_CODE_SEAT_RESERVED_OFFLINE_LEASE_EXISTS);
    }

    /**
     * The email passed in goes into msg, and statusMessage stays null.
     */
    public static SimpleJsonResponse getRebelUserEmailsDontMatchResponse(String emailValue) {
        return new SimpleJsonResponse(STATUS_CODE_REBEL_USER_EMAILS_DONT_MACH, emailValue);
    }

    public static SimpleJsonResponse getRebelUserBlockedResponse(String emailValue) {
        return new SimpleJsonResponse(STATUS_CODE_REBEL_USER_BLOCKED, emailValue);
    }

    public static SimpleJsonResponse getRebelClientPendingResponse() {
        return new SimpleJsonResponse(STATUS_CODE_REBEL_CLIENT_PENDING);
    }

    public static SimpleJsonResponse getRebelClientConfirmedResponse() {
        return new SimpleJsonResponse(STATUS_CODE_REBEL_CLIENT_CONFIRMED);
    }

    public static SimpleJsonResponse getRebelClientActivatedResponse() {
        return new SimpleJsonResponse(STATUS_CODE_REBEL_CLIENT_ACTIVATED);
    }

    public static SimpleJsonResponse getRebelClientNewResponse() {
        return new SimpleJsonResponse(STATUS_CODE_REBEL_CLIENT_NEW);
    }

    public static SimpleJsonResponse getRebelClientTimedout() {
        return new SimpleJsonResponse(STATUS_CODE_REBEL_CLIENT_TIMED_OUT);
    }
    
    /**
     * The admin email is returned in msg.
     */
    public static SimpleJsonResponse getConfirmationMailFailed(String adminEmail){
        return new SimpleJsonResponse(STATUS_CODE_CONFIRMATION_EMAIL_FAILED, adminEmail);
    }
    
    public static SimpleJsonResponse getRebelClientsLimitExceeded() {
        return new SimpleJsonResponse(STATUS_CODE_REBEL_CLIENTS_LIMIT_EXCEEDED);
    }
    
    public static SimpleJsonResponse getRebelUserGroupChangedResponse() {
        SimpleJsonResponse response = new SimpleJsonResponse(STATUS_CODE_REBEL_USER_GROUP_CHANGED);
        // The fixed text tells the client to re-activate with the new Group URL.
        response.setStatusMessage("Your seat has been moved into another group. Please re-activate this JRebel client with the new Group URL.");
        return response;
    }
    
    public static SimpleJsonResponse getRebelUserRenamedResponse(String newEmail) {
        SimpleJsonResponse response = new SimpleJsonResponse(STATUS_CODE_REBEL_USER_RENAMED, newEmail);
        response.setStatusMessage("User renamed to " + newEmail + ".");
        return response;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(getStatusCode());
        if (getMsg() != null) {
            text.append(" - " + getMsg());
        }
        if (getStatusMessage() != null) {
            text.append(" - " + getStatusMessage());
        }
        return text.toString();
    }

    /**
     * Read by toString, and the getters are also exposed to JSON serialisation.
     */
    @PropertiesEnhancer.GeneratedAccessor
    public String getStatusCode() {
        return statusCode;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public String getMsg() {
        return msg;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public void setMsg(String msg) {
        this.msg = msg;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public String getStatusMessage() {
        return statusMessage;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public String getServerVersion() {
        return serverVersion;
    }

    /**
     * Within this class, called only from the constructor.
     */
    @PropertiesEnhancer.GeneratedAccessor
    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public String getServerProtocolVersion() {
        return serverProtocolVersion;
    }

    /**
     * Within this class, called only from the constructor, with the value from
     * Version.getProtocolVersion().
     */
    @PropertiesEnhancer.GeneratedAccessor
    public void setServerProtocolVersion(String serverProtocolVersion) {
        this.serverProtocolVersion = serverProtocolVersion;
    }

}
