package com.af.v4.expression.exception;

/**
 * Stand-in for the maker's business exception: an unchecked exception whose message and detail
 * message can be set after it is made.
 */
public class ServiceException extends RuntimeException {
    private String message;
    private String detailMessage;

    public ServiceException() {
    }

    public ServiceException(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDetailMessage(String detailMessage) {
        this.detailMessage = detailMessage;
    }
}
