/*
 * Base of the reader's actions: each action keeps the EpiReaderApp it was built with in Reader and
 * uses it when it runs.
 */
package com.lanvotor.epireader.fbreader;

import com.lanvotor.epilibrary.core.application.ZLApplication;

/**
 * An action of the reader application.
 */
public abstract class FBAction extends ZLApplication.ZLAction {
	protected final EpiReaderApp Reader;

	public FBAction(EpiReaderApp fbreader) {
		Reader = fbreader;
	}
}
