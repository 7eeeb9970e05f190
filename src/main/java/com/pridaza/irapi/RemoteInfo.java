package com.pridaza.irapi;

/**
 * Remote information, as listed by {@link IGetRemoteListCallback}.
 */
public class RemoteInfo {
}
