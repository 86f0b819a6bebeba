package com.quarebex.stacker.imaging;

/**
 * Runtime exception for failures in image processing.
 */
@SuppressWarnings("serial")
public class StackerException extends RuntimeException {
	/**
	 * Unchecked, so callers need not declare it.
	 */
	public StackerException(String s) {
		super(s);
	}
}
