package com.zenraren.ml.client.exception;

/**
 * Thrown by the clients when a call cannot be carried out.
 */
public class ClientException extends RuntimeException {

    public ClientException(String message) {
        super(message);
    }

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }

}
