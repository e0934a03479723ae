/*
 * Unchecked exception that carries only a message, no cause.
 */
package com.zenraren.ml.core.model.exception;

public class ModelException extends RuntimeException {

	public ModelException(String message) {
		super(message);
	}
}
