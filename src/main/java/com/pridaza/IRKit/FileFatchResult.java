package com.pridaza.IRKit;

/**
 * Result of one file fetch. path is set only when error is 0; the no-argument form starts at 1000.
 */
class FileFatchResult {
	int error;
	String path;

	FileFatchResult() {
		this.error = 1000;
	}

	FileFatchResult(int error) {
		this.error = error;
	}
}
