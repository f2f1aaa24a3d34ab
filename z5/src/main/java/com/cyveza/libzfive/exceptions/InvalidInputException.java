package com.cyveza.libzfive.exceptions;

/**
 * Thrown when server data can't be read into an object.
 */
public class InvalidInputException extends RuntimeException {
	public InvalidInputException() {
		super();
	}
}
