// Stand-in for the Dropbox Sync/Datastore SDK: its checked exception and the two kinds the callers catch.
package com.dropbox.sync.android;

public class DbxException extends Exception {
	private static final long serialVersionUID = 1L;

	DbxException(String message) {
		super(message);
	}

	DbxException(String message, Throwable cause) {
		super(message, cause);
	}

	public static class NotFound extends DbxException {
		private static final long serialVersionUID = 1L;

		NotFound(String message) {
			super(message);
		}
	}

	public static class Unauthorized extends DbxException {
		private static final long serialVersionUID = 1L;

		Unauthorized(String message) {
			super(message);
		}
	}
}
