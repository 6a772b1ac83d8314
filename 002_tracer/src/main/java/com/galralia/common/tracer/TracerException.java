/*
 * Checked exception for tracer errors that carry only a message.
 */
package com.galralia.common.tracer;

public class TracerException extends Exception {

    public TracerException(String message) {
        super(message);
    }

}
