package com.pridaza.remote_nat.remote;

/**
 * Marker for classes that deal in IR formats; no constant is used by the code.
 */
public interface IFormatConstants {
}
