package com.pridaza.irapi;

/**
 * IR receiver instance handed to {@link IIRReaderCallback}.
 */
public interface IIRReader {
}
