package com.pridaza.remote_nat.ac.api;

/**
 * Thrown by the AC engine when an operation fails. Unchecked, because callers catch it around
 * calls that declare no throws.
 */
public class ACFunError extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public enum Error
	{
		KeyHitFail
	}

	public ACFunError(Error code, String msg)
	{
		super(code + ": " + msg);
	}
}
