/*
 * Receives an asynchronous request's outcome: either the result, or an error with its cause.
 */
package com.prisalor.app;

import com.prisalor.api.error.ErrorEntity;

public interface AsyncCallback<T> {

    void onResult(T result);

    void onError(ErrorEntity errorEntity, Throwable exception);
}
