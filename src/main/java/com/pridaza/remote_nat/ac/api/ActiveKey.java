package com.pridaza.remote_nat.ac.api;

/**
 * A key of the AC remote that is active in its current state.
 */
public class ActiveKey
{
	public String keyId;
	public boolean enable;
}
