/*
 * Base class for the handlers passed to the partial-decode calls, holding an AbstractData content
 * type and four Response settings, one each for the begin and end of info and of data. Every
 * Response starts as CONTINUE and can be changed through its setter to CONTINUE, SKIP or ABORT.
 */
package com.obvivia.asn1;

public abstract class ContentHandler
{
    /**
     * Given by the subclass constructor and replaceable later through setContentType; nothing here
     * checks it for null.
     */
    protected AbstractData mContentType;
    protected Response beginInfoResponse = Response.CONTINUE;
    protected Response endInfoResponse = Response.CONTINUE;
    protected Response beginDataResponse = Response.CONTINUE;
    protected Response endDataResponse = Response.CONTINUE;
    protected ContentHandler(AbstractData contentType) {
        mContentType = contentType;
    }
    public AbstractData getContentType() {
        return mContentType;
    }
    public void setContentType(AbstractData contentType) {
        mContentType = contentType;
    }
    public Response getBeginInfoResponse() {
        return beginInfoResponse;
    }
    public void setBeginInfoResponse(Response beginInfoResponse) {
        this.beginInfoResponse = beginInfoResponse;
    }
    public Response getEndInfoResponse() {
        return endInfoResponse;
    }
    public void setEndInfoResponse(Response endInfoResponse) {
        this.endInfoResponse = endInfoResponse;
    }
    public Response getBeginDataResponse() {
        return beginDataResponse;
    }
    public void setBeginDataResponse(Response beginDataResponse) {
        this.beginDataResponse = beginDataResponse;
    }
    public Response getEndDataResponse() {
        return endDataResponse;
    }
    public void setEndDataResponse(Response endDataResponse) {
        this.endDataResponse = endDataResponse;
    }
    public enum Response {
        CONTINUE, SKIP, ABORT
    }
}
