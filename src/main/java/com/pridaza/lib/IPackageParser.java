package com.pridaza.lib;

import java.io.InputStream;

/**
 * Frames outgoing data into packages and checks incoming ones.
 */
public interface IPackageParser
{
	byte[] getFormatedPackage(Object data);

	byte[] getResponsePackage(Object data);

	boolean parse(InputStream is);

	boolean parse(byte[] buf, int size);
}
