package com.pridaza.remote_nat.ac.api;

/**
 * The options of one AC key and which of them is current. The field name currentOtpion is the
 * one every caller uses.
 */
public class KeyOption
{
	public String keyId;
	public int currentOtpion;
	public String[] options;
}
