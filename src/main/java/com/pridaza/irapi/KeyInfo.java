package com.pridaza.irapi;

/**
 * Key information of a {@link SearchResult}.
 */
public class KeyInfo {
}
