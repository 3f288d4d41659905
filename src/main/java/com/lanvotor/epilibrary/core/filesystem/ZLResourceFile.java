/*
 * Reads an asset through the AssetManager of the ZLibrary context, which must exist before any
 * method runs. It has no physical file, and its parent is the path up to the last '/'.
 */
package com.lanvotor.epilibrary.core.filesystem;

import java.io.IOException;
import java.io.InputStream;

import android.content.res.AssetManager;

import com.lanvotor.epilibrary.core.library.ZLibrary;

/**
 * A file of the application's assets, named by its path inside the assets.
 */
public final class ZLResourceFile extends ZLFile {
	private final String myPath;

	ZLResourceFile(String path) {
		myPath = path;
	}

	private static AssetManager assets() {
		return ZLibrary.Instance().getContext().getAssets();
	}

	@Override
	public String getPath() {
		return myPath;
	}

	@Override
	public boolean exists() {
		try {
			getInputStream().close();
			return true;
		} catch (IOException e) {
			// A path that cannot be opened still exists if it is a directory with entries; an
			// empty asset directory counts as missing.
			return isDirectory();
		}
	}

	@Override
	public boolean isDirectory() {
		try {
			final String[] names = assets().list(myPath);
			return names != null && names.length > 0;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public long size() {
		// The size is found by reading the whole asset; an asset that cannot be opened gives 0.
		long size = 0;
		try {
			final InputStream stream = getInputStream();
			try {
				final byte[] buffer = new byte[8192];
				for (int n; (n = stream.read(buffer)) > 0; ) {
					size += n;
				}
			} finally {
				stream.close();
			}
		} catch (IOException e) {
		}
		return size;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return assets().open(myPath);
	}

	@Override
	public ZLFile getParent() {
		final int index = myPath.lastIndexOf('/');
		return index > 0 ? new ZLResourceFile(myPath.substring(0, index)) : null;
	}

	@Override
	public ZLPhysicalFile getPhysicalFile() {
		return null;
	}
}
