/*
 * A checked exception that carries an ArchiveError. Each constructor builds that error from a
 * code, plus an optional reason and clip, and getMessage hands off to the error's message with
 * context.
 */
package telvabex.plugins.archive;

import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceMediaFile;

public class ArchiveException extends Exception {
	ArchiveError error;

	public ArchiveException(int errorCode) {
		error = new ArchiveError(errorCode);
	}

	public ArchiveException(int errorCode, String reason) {
		error = new ArchiveError(errorCode, reason);
	}


	public ArchiveException(int errorCode, ServiceClip archivableItem) {
		error = new ArchiveError(errorCode, archivableItem);
	}

	public ArchiveException(int errorCode, String reason, ServiceClip archivableItem) {
		error = new ArchiveError(errorCode, reason, archivableItem);
	}

	public ArchiveException(int errorCode, String reason, ServiceMediaFile mediaFile) {
		// The media file is cast to ServiceClip, so it must be a ServiceClip at runtime or a
		// ClassCastException is thrown.
		error = new ArchiveError(errorCode, reason, (ServiceClip) mediaFile);
	}

	public ArchiveException(ArchiveError error) {
		this.error = error;
	}

	@Override
	public String getMessage() {
		return error.getMessage();
	}

	public ArchiveError getError() {
		return error;
	}
}
