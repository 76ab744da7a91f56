package com.syvonix.lib.applet.rest.model;

/**
 * The envelope of every store server reply: the payload in {@code data}, an {@code errcode} /
 * {@code error} pair, and the {@code hashcode} the gray-release endpoints use to answer "not
 * modified" with no data.
 */
public class ApiResponse<T> {

    private T data;

    private String errcode;

    private String error;

    private String hashcode;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getErrcode() {
        return errcode;
    }

    public String getError() {
        return error;
    }

    public String getHashcode() {
        return hashcode;
    }

    public void setHashcode(String hashcode) {
        this.hashcode = hashcode;
    }

    /** The server's error text, empty when it sent none. */
    public String getErrMsg() {
        return error == null ? "" : error;
    }

    /** True when the server reported no error code, or the code "OK". */
    public boolean isOk() {
        return errcode == null || errcode.isEmpty() || "OK".equalsIgnoreCase(errcode);
    }

    @Override
    public String toString() {
        return "ApiResponse{data=" + data + ", errcode='" + errcode + "', error='" + error
                + "', hashcode='" + hashcode + "'}";
    }
}
