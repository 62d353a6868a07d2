/*
 * Checked exception carrying only a message, for storage failures.
 */
package com.prisalor.storage;

public class StorageException extends Exception {

    public StorageException(final String message) {
        super(message);
    }
}
