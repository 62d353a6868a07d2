package com.prisalor.api.error;

/**
 * What went wrong with a request: its HTTP status or the error's message.
 */
public class ErrorEntity {

    private final String mMessage;

    public ErrorEntity(final String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
