// Stand-in for xUtils' HttpException (com.lidroid.xutils.exception.HttpException): a failed request, with its HTTP status when there was one.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

    private int exceptionCode;

    public HttpException(int exceptionCode, String detailMessage) {
        super(detailMessage);
        this.exceptionCode = exceptionCode;
    }

    public HttpException(Throwable throwable) {
        super(throwable);
    }

    /** The HTTP status code, or 0 when the request failed before a response came. */
    public int getExceptionCode() {
        return exceptionCode;
    }
}
