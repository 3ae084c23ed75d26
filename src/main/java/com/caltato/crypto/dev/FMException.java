package com.caltato.crypto.dev;

/**
 * Unchecked error raised when a card call throws or answers a nonzero code.
 */
public class FMException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * It is unchecked, so card errors pass through JCA methods whose signatures declare no such
	 * exception.
	 */
	public FMException(String message)
	{
		super(message);
	}
}
