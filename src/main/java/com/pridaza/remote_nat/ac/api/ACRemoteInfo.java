package com.pridaza.remote_nat.ac.api;

/**
 * Names of an AC remote, filled by the native engine: its module id, maker (brand) and the
 * machine models, comma separated.
 */
public class ACRemoteInfo
{
	public String id;
	public String maker;
	public String model;
}
