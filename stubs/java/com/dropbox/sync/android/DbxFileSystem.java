// Stand-in for the Dropbox Sync/Datastore SDK: the account's files, kept in a local folder under the
// app's files dir; nothing is sent anywhere, so a sync is over as soon as each call returns.
package com.dropbox.sync.android;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DbxFileSystem {
	public interface PathListener {
		enum Mode { PATH_OR_CHILD }

		void onPathChange(DbxFileSystem fs, DbxPath registeredPath, PathListener.Mode registeredMode);
	}

	public interface SyncStatusListener {
		void onSyncStatusChange(DbxFileSystem fs);
	}

	public static class SyncStatus {
		private final boolean mInProgress;

		SyncStatus(boolean inProgress) {
			mInProgress = inProgress;
		}

		public boolean anyInProgress() {
			return mInProgress;
		}
	}

	private final DbxAccount mAccount;
	private final File mRoot;
	private int mOpenFiles;
	private final Map<PathListener, Set<DbxPath>> mPathListeners = new HashMap<PathListener, Set<DbxPath>>();
	private final Set<SyncStatusListener> mSyncListeners = new LinkedHashSet<SyncStatusListener>();

	private DbxFileSystem(DbxAccount account) {
		mAccount = account;
		mRoot = new File(account.getDir(), "files");
		mRoot.mkdirs();
	}

	public static DbxFileSystem forAccount(DbxAccount account) throws DbxException.Unauthorized {
		synchronized (account) {
			if (!account.isLinked()) {
				throw new DbxException.Unauthorized("account not linked");
			}
			if (account.mFileSystem == null) {
				account.mFileSystem = new DbxFileSystem(account);
			}
			return account.mFileSystem;
		}
	}

	public void shutDown() {
		synchronized (mAccount) {
			if (mAccount.mFileSystem == this) {
				mAccount.mFileSystem = null;
			}
		}
	}

	private File local(DbxPath path) {
		return new File(mRoot, path.toString());
	}

	private File existing(DbxPath path) throws DbxException.NotFound {
		File file = local(path);
		if (!file.exists()) {
			throw new DbxException.NotFound(path.toString());
		}
		return file;
	}

	public synchronized DbxFileInfo getFileInfo(DbxPath path) throws DbxException {
		File file = existing(path);
		return new DbxFileInfo(path, file.isDirectory(), file.isDirectory() ? 0 : file.length());
	}

	public DbxFile open(DbxPath path) throws DbxException {
		File file;
		synchronized (this) {
			file = existing(path);
			mOpenFiles++;
		}
		syncStatusChanged();
		return new DbxFile(this, path, file);
	}

	public DbxFile create(DbxPath path) throws DbxException {
		File file = local(path);
		synchronized (this) {
			file.getParentFile().mkdirs();
			try {
				if (!file.createNewFile()) {
					throw new DbxException("already exists: " + path);
				}
			} catch (java.io.IOException e) {
				throw new DbxException(path.toString(), e);
			}
			mOpenFiles++;
		}
		syncStatusChanged();
		return new DbxFile(this, path, file);
	}

	public void delete(DbxPath path) throws DbxException {
		synchronized (this) {
			deleteAll(existing(path));
		}
		pathChanged(path);
	}

	private static void deleteAll(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAll(child);
			}
		}
		file.delete();
	}

	/** The direct children of a folder, in a new list the caller may change. */
	public synchronized List<DbxFileInfo> listFolder(DbxPath path) throws DbxException {
		File[] children = existing(path).listFiles();
		if (children == null) {
			throw new DbxException("not a folder: " + path);
		}
		List<DbxFileInfo> result = new ArrayList<DbxFileInfo>();
		String parent = path.toString().equals("/") ? "" : path.toString();
		for (File child : children) {
			result.add(new DbxFileInfo(new DbxPath(parent + "/" + child.getName()), child.isDirectory(),
					child.isDirectory() ? 0 : child.length()));
		}
		return result;
	}

	/**
	 * Returns at once, unlike the SDK, which waits here for a sync with the Dropbox server.
	 */
	public void syncNowAndWait() throws DbxException {
	}

	/**
	 * Counts open files as work in progress, whereas the SDK's status reflects transfers with the
	 * server.
	 */
	public synchronized SyncStatus getSyncStatus() throws DbxException {
		return new SyncStatus(mOpenFiles > 0);
	}

	public synchronized void addPathListener(PathListener l, DbxPath path, PathListener.Mode mode) {
		Set<DbxPath> paths = mPathListeners.get(l);
		if (paths == null) {
			paths = new LinkedHashSet<DbxPath>();
			mPathListeners.put(l, paths);
		}
		paths.add(path);
	}

	public synchronized void removePathListenerForAll(PathListener l) {
		mPathListeners.remove(l);
	}

	public synchronized void addSyncStatusListener(SyncStatusListener l) {
		mSyncListeners.add(l);
	}

	public synchronized void removeSyncStatusListener(SyncStatusListener l) {
		mSyncListeners.remove(l);
	}

	void closed(DbxPath path) {
		synchronized (this) {
			mOpenFiles--;
		}
		pathChanged(path);
		syncStatusChanged();
	}

	private void pathChanged(DbxPath path) {
		Map<PathListener, DbxPath> hits = new HashMap<PathListener, DbxPath>();
		synchronized (this) {
			for (Map.Entry<PathListener, Set<DbxPath>> e : mPathListeners.entrySet()) {
				for (DbxPath registered : e.getValue()) {
					if (registered.equals(path) || registered.equals(path.getParent())) {
						hits.put(e.getKey(), registered);
					}
				}
			}
		}
		for (Map.Entry<PathListener, DbxPath> e : hits.entrySet()) {
			e.getKey().onPathChange(this, e.getValue(), PathListener.Mode.PATH_OR_CHILD);
		}
	}

	private void syncStatusChanged() {
		SyncStatusListener[] listeners;
		synchronized (this) {
			listeners = mSyncListeners.toArray(new SyncStatusListener[mSyncListeners.size()]);
		}
		for (SyncStatusListener l : listeners) {
			l.onSyncStatusChange(this);
		}
	}
}
