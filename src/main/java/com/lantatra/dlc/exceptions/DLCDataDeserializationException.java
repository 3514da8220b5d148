/*
 * A checked exception that carries only a message, with no cause attached.
 */
package com.lantatra.dlc.exceptions;

public class DLCDataDeserializationException extends Exception {
    public DLCDataDeserializationException(String message) {
        super(message);
    }
}
