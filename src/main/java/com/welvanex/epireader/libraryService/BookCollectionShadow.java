/*
 * Keeps all collection state in static fields that every instance shares: the open database, the
 * bound shadows, the build status and a cached Dropbox datastore. bindToService must run before
 * any query, because db() is null until then and again after the last unbind. Reads go through two
 * column-ordered SELECT strings, which queryBooks and queryBookmarks turn into Book and Bookmark
 * objects. Writes change the rows and then fire a BookEvent. While an account is linked they are
 * also mirrored into its datastore, except while cloud data is being copied in.
 */
package com.welvanex.epireader.libraryService;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import com.lanvotor.android.util.LogUtil;
import com.lanvotor.epilibrary.core.filesystem.ZLFile;
import com.lanvotor.epilibrary.text.view.ZLTextFixedPosition;
import com.lanvotor.epilibrary.text.view.ZLTextPosition;
import com.lanvotor.epireader.Paths;
import com.lanvotor.epireader.book.Author;
import com.lanvotor.epireader.book.Book;
import com.lanvotor.epireader.book.BookEvent;
import com.lanvotor.epireader.book.BookQuery;
import com.lanvotor.epireader.book.Bookmark;
import com.lanvotor.epireader.book.BookmarkQuery;
import com.lanvotor.epireader.book.Filter;
import com.lanvotor.epireader.book.IBookCollection;
import com.lanvotor.epireader.formats.FormatPlugin;
import com.lanvotor.epireader.formats.PluginCollection;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import android.os.Environment;

import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxDatastore;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.dropbox.sync.android.DbxRecord;
import com.lanvotor.epireader.book.SerializerUtil;
import com.lanvotor.epireader.book.UID;
import com.welvanex.epireader.Util.EpiUtil;
import com.welvanex.epireader.dropbox.DbxBookStateTable;
import com.welvanex.epireader.dropbox.DbxBookTable;
import com.welvanex.epireader.dropbox.DbxBookmarkTable;
import com.welvanex.epireader.dropbox.DbxSerializableBook;

import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;

/**
 * The book collection of this process: the books, their reading positions and bookmarks in
 * SQLite (books.db; the shelves themselves are in epiReader.db, see EpiShelveDatabase). Every
 * bound shadow works on the same database, which is open while any shadow is bound. The
 * collection is built in the background, and the listeners of every bound shadow hear its
 * events on the main thread. The library's books are the files of the books folder that the
 * native reader draws, and the ones opened from elsewhere.
 */
public class BookCollectionShadow implements IBookCollection {
	/**
	 * Every bound instance; listeners() gathers listeners from all of them, and the database is
	 * closed once this list empties through unbind.
	 */
	private static final List<BookCollectionShadow> ourShadows = new ArrayList<BookCollectionShadow>();
	private static Context ourContext;
	private static SQLiteDatabase ourDatabase;
	/**
	 * Volatile because the build thread writes it while status() reads it from any thread.
	 */
	private static volatile Status ourStatus = Status.NotStarted;
	/**
	 * A single thread, so builds queued by reset run one after another and never overlap; as a
	 * daemon thread it does not keep the JVM from exiting.
	 */
	private static final ExecutorService ourBuilder = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			final Thread thread = new Thread(r, "BookCollection.build");
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * The column order is the contract with queryBooks, which reads columns by index 0 to 9; a
	 * condition string is appended straight after "Books".
	 */
	private static final String BOOK_COLUMNS = "SELECT book_id,file_path,title,encoding,language,sha256_uid,shelve_id,reflow,authors,tags FROM Books";
	/**
	 * queryBookmarks reads these columns by index 0 to 20, in exactly this order.
	 */
	private static final String BOOKMARK_COLUMNS = "SELECT bookmark_id,book_id,book_title,text,created,modified,accessed,access_count,model_id,start_paragraph,start_element,start_char,start_rmsdk,end_paragraph,end_element,end_char,end_rmsdk,visible,type,page,book_uid FROM Bookmarks";

	/**
	 * Copy-on-write, so the build thread can iterate a snapshot while the main thread adds or
	 * removes listeners.
	 */
	private final List<Listener> myListeners = new CopyOnWriteArrayList<Listener>();

	/**
	 * Opens the collection for this shadow and runs onBindAction on the main thread once it is
	 * ready; a shadow already bound runs it again.
	 */
	public void bindToService(Context context, Runnable onBindAction) {
		// This is the same monitor that the static synchronized db(), listeners() and datastore()
		// hold, so none of them sees the database or the shadow list halfway through a change.
		synchronized (BookCollectionShadow.class) {
			final Context application = context.getApplicationContext();
			// A new application context drops every shadow bound to the old one and opens a fresh
			// database with status NotStarted; a rebind from the same context keeps both.
			if (ourContext != application) {
				if (ourDatabase != null) {
					ourDatabase.close();
				}
				ourShadows.clear();
				ourContext = application;
				ourDatabase = new DatabaseHelper(application).getWritableDatabase();
				ourStatus = Status.NotStarted;
			}
			// Binding twice adds no second entry, so a single unbind releases this shadow.
			if (!ourShadows.contains(this)) {
				ourShadows.add(this);
			}
		}
		if (onBindAction != null) {
			// Posted rather than run directly, so the action always runs on the main thread; when
			// binding on the main thread, it runs only after this call returns.
			new Handler(Looper.getMainLooper()).post(onBindAction);
		}
	}

	/**
	 * The database closes when the last shadow is unbound.
	 */
	public void unbind(Context context) {
		synchronized (BookCollectionShadow.class) {
			// remove returns true only when this shadow was bound, so an extra unbind never closes
			// a database that others still use.
			if (ourShadows.remove(this) && ourShadows.isEmpty()) {
				ourDatabase.close();
				ourDatabase = null;
				ourContext = null;
			}
		}
	}

	public void addListener(Listener listener) {
		// A listener added twice still hears each event only once.
		if (!myListeners.contains(listener)) {
			myListeners.add(listener);
		}
	}

	public void removeListener(Listener listener) {
		myListeners.remove(listener);
	}

	public Status status() {
		return ourStatus;
	}

	/**
	 * Brings the collection up to date with the books folder in the background: new book files
	 * are added, changed ones updated (every one when force is set), books whose file is gone
	 * are removed.
	 */
	public void reset(final boolean force) {
		// Only queues the work; status() reports Started once the build thread picks it up.
		ourBuilder.execute(new Runnable() {
			public void run() {
				build(force);
			}
		});
	}

	private static void build(boolean force) {
		// Listeners hear Started, then each book event, then Succeeded or Failed, all posted to
		// the main looper in that order.
		setStatus(Status.Started);
		try {
			// First pass: each row whose file has vanished is deleted, together with its state and
			// bookmarks.
			for (Book book : queryBooks("")) {
				if (!new File(book.File.getPath()).exists()) {
					deleteBookRows(book.getId());
					fire(BookEvent.Removed, book);
				}
			}
			final List<File> files = new ArrayList<File>();
			collectBookFiles(new File(Paths.mainBookDirectory()), files);
			for (File file : files) {
				// Paths are canonical here and in every stored row, so the lookup is an exact
				// string match.
				final Cursor cursor = db().rawQuery("SELECT book_id,file_size,file_time FROM Books WHERE file_path = ?", new String[] { file.getPath() });
				final long id = cursor.moveToFirst() ? cursor.getLong(0) : -1;
				// A row counts as changed when its size or modification time differs, or on every
				// row when force is set. For example, a stored size of 1000 against 1200 on disk
				// rewrites the row with the new uid, size and time. changed is always false for a
				// file with no row.
				final boolean changed = id != -1 && (force || cursor.getLong(1) != file.length() || cursor.getLong(2) != file.lastModified());
				// Closed before addBook or the update touches the same table.
				cursor.close();
				if (id == -1) {
					fire(BookEvent.Added, addBook(file));
				} else if (changed) {
					final ContentValues values = fileValues(file);
					db().update("Books", values, "book_id = ?", new String[] { String.valueOf(id) });
					fire(BookEvent.Updated, bookById(id));
				}
			}
			setStatus(Status.Succeeded);
		} catch (RuntimeException e) {
			LogUtil.printStackTrace(e);
			setStatus(Status.Failed);
		}
	}

	private static void collectBookFiles(File directory, List<File> files) {
		final File[] children = directory.listFiles();
		// listFiles gives null for a path that is not a readable directory, such as a missing
		// books folder, which then yields no files.
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				collectBookFiles(child, files);
			} else if (isBookFile(child.getPath())) {
				files.add(canonical(child));
			}
		}
	}

	private static boolean isBookFile(String path) {
		final FormatPlugin plugin = PluginCollection.Instance().getPlugin(ZLFile.createFileByPath(path));
		// Only files handled by the Adobe plugin count as books; any other format, or a file with
		// no plugin, is skipped.
		return plugin != null && plugin.isAdobePlugin();
	}

	private static File canonical(File file) {
		try {
			return file.getCanonicalFile();
		} catch (IOException e) {
			return file.getAbsoluteFile();
		}
	}

	/**
	 * A new book is named after its file; the thumbnail pass fills in its title, authors and
	 * language from the native reader.
	 */
	private static Book addBook(File file) {
		final String name = file.getName();
		final int dot = name.lastIndexOf('.');
		final ContentValues values = fileValues(file);
		values.put("file_path", file.getPath());
		// The title is the name before its last dot: "Saga.epub" becomes "Saga", while ".hidden"
		// (dot at index 0) keeps its whole name.
		values.put("title", dot > 0 ? name.substring(0, dot) : name);
		values.put("authors", "");
		values.put("tags", "");
		values.put("shelve_id", 0);
		values.put("reflow", 0);
		values.put("last_read", 0);
		// insert returns -1 when the row cannot be stored, for instance when file_path already
		// exists, and bookById then gives null.
		return bookById(db().insert("Books", null, values));
	}

	private static ContentValues fileValues(File file) {
		final ContentValues values = new ContentValues();
		// A throwaway Book with id -1, used only to get the file's SHA-256 uid.
		final Book book = new Book(-1, ZLFile.createFileByPath(file.getPath()), null, null, null, null, 0, false);
		values.put("sha256_uid", book.getSHA256UID());
		// build compares the size and time on its next run to spot a changed file.
		values.put("file_size", file.length());
		values.put("file_time", file.lastModified());
		return values;
	}

	private static void deleteBookRows(long bookId) {
		// book_id keys all three tables, so these deletes leave no state or bookmark of the book
		// behind.
		final String[] args = { String.valueOf(bookId) };
		db().delete("Books", "book_id = ?", args);
		db().delete("BookState", "book_id = ?", args);
		db().delete("Bookmarks", "book_id = ?", args);
	}

	private static void setStatus(final Status status) {
		// Set before posting, so a listener that reads status() sees this status or a later one.
		ourStatus = status;
		for (final Listener listener : listeners()) {
			// One post for each listener in a snapshot taken now; a listener added afterwards
			// misses this event.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.onBuildEvent(status);
				}
			});
		}
	}

	private static void fire(final BookEvent event, final Book book) {
		// An added book is backed up on the calling thread before any listener is told of it.
		if (event == BookEvent.Added) {
			cloudBackupBook(book);
		}
		for (final Listener listener : listeners()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.onBookEvent(event, book);
				}
			});
		}
	}

	/**
	 * Static synchronized, so it holds the class lock and cannot run while bindToService or unbind
	 * is changing the shadow list.
	 */
	private static synchronized List<Listener> listeners() {
		final List<Listener> listeners = new ArrayList<Listener>();
		for (BookCollectionShadow shadow : ourShadows) {
			listeners.addAll(shadow.myListeners);
		}
		return listeners;
	}

	private static synchronized SQLiteDatabase db() {
		// Null before the first bind and after the last unbind.
		return ourDatabase;
	}

	private static List<Book> queryBooks(String condition, String ... args) {
		final List<Book> books = new ArrayList<Book>();
		// condition must be empty or start with a space, since it is joined straight onto the
		// SELECT.
		final Cursor cursor = db().rawQuery(BOOK_COLUMNS + condition, args);
		while (cursor.moveToNext()) {
			final Book book = new Book(
				cursor.getLong(0),
				ZLFile.createFileByPath(cursor.getString(1)),
				cursor.getString(2),
				cursor.getString(3),
				cursor.getString(4),
				cursor.getString(5),
				cursor.getLong(6),
				cursor.getInt(7) != 0
			);
			// authors and tags are stored as newline-joined lists and split back into entries
			// here.
			for (String author : split(cursor.getString(8))) {
				book.addAuthor(author);
			}
			for (String tag : split(cursor.getString(9))) {
				book.addTag(tag);
			}
			books.add(book);
		}
		cursor.close();
		return books;
	}

	private static Book bookById(long id) {
		final List<Book> books = queryBooks(" WHERE book_id = ?", String.valueOf(id));
		return books.isEmpty() ? null : books.get(0);
	}

	private static List<String> split(String joined) {
		final List<String> list = new ArrayList<String>();
		// Empty pieces are dropped: join's "A\nB\n" gives A and B, and an empty column gives no
		// entries.
		for (String s : joined.split("\n")) {
			if (s.length() > 0) {
				list.add(s);
			}
		}
		return list;
	}

	private static String join(List<String> list) {
		final StringBuilder builder = new StringBuilder();
		for (String s : list) {
			// Every entry, including the last, ends with a newline; an empty list gives an empty
			// string.
			builder.append(s).append('\n');
		}
		return builder.toString();
	}

	/**
	 * The books that query's filter matches, by title, one page of them.
	 */
	public List<Book> books(BookQuery query) {
		final List<Book> matching = new ArrayList<Book>();
		// Filtering happens in Java over all rows, because Filter.matches works on Book objects.
		for (Book book : queryBooks(" ORDER BY title COLLATE NOCASE")) {
			if (query.Filter == null || query.Filter.matches(book)) {
				matching.add(book);
			}
		}
		// Page and Limit pick a slice that is clamped to the matches: with 25 matches and Limit
		// 10, page 2 gives entries 20 to 24 and page 3 gives none.
		final int from = Math.min(query.Page * query.Limit, matching.size());
		// Copied so the result does not share the sublist view of matching.
		return new ArrayList<Book>(matching.subList(from, Math.min(from + query.Limit, matching.size())));
	}

	public boolean hasBooks(Filter filter) {
		return !books(new BookQuery(filter, 1)).isEmpty();
	}

	/**
	 * The books read so far, the last read first.
	 */
	public List<Book> recentBooks() {
		// addBook stores last_read 0, so only books that setLastReadTime has given a time appear
		// here.
		return queryBooks(" WHERE last_read > 0 ORDER BY last_read DESC");
	}

	public List<String> paths() {
		final List<String> paths = new ArrayList<String>();
		for (Book book : queryBooks("")) {
			paths.add(book.File.getPath());
		}
		return paths;
	}

	public boolean isBookInLibrary(String path) {
		// Canonicalized like the stored paths, so a link or a relative path to the same file still
		// matches.
		return !queryBooks(" WHERE file_path = ?", canonical(new File(path)).getPath()).isEmpty();
	}

	public Book getBookById(long id) {
		return bookById(id);
	}

	/**
	 * The library's book of this file; a readable book file that is not in the library yet is
	 * added. Null for any other file.
	 */
	public Book getBookByFile(ZLFile file) {
		final File javaFile = canonical(new File(file.getPath()));
		final List<Book> books = queryBooks(" WHERE file_path = ?", javaFile.getPath());
		if (!books.isEmpty()) {
			return books.get(0);
		}
		// A directory, a missing file or a non-Adobe format gives null instead of a new row.
		if (!javaFile.isFile() || !isBookFile(javaFile.getPath())) {
			return null;
		}
		final Book book = addBook(javaFile);
		// Fired like an addition from build, so the book is backed up when an account is linked.
		fire(BookEvent.Added, book);
		return book;
	}

	/**
	 * Stores the book's description (its shelve and reading time are kept by their own calls).
	 */
	public boolean saveBook(Book book, boolean force) {
		final ContentValues values = new ContentValues();
		values.put("title", book.getTitle());
		values.put("encoding", book.getEncoding());
		values.put("language", book.getLanguage());
		final List<String> authors = new ArrayList<String>();
		for (Author a : book.authors()) {
			authors.add(a.DisplayName);
		}
		values.put("authors", join(authors));
		values.put("tags", join(book.tags()));
		values.put("reflow", book.isReflowed() ? 1 : 0);
		// update returns the number of rows changed, so saved is false when no row has this id,
		// and then nothing is fired.
		final boolean saved = db().update("Books", values, "book_id = ?", new String[] { String.valueOf(book.getId()) }) > 0;
		if (saved) {
			// Reread from the row, so listeners get the stored state, including the fields this
			// method does not write.
			fire(BookEvent.Updated, bookById(book.getId()));
		}
		return saved;
	}

	public void removeBook(Book book, boolean removeFromDisk) {
		if (removeFromDisk) {
			// The file is deleted first; its rows and a Removed event follow either way.
			new File(book.File.getPath()).delete();
		}
		deleteBookRows(book.getId());
		fire(BookEvent.Removed, book);
	}

	/**
	 * Puts the books onto a shelve; shelve 0 takes them off every shelve.
	 */
	public void addBooksToShelve(List<String> bookIds, long shelveId) {
		// Each id must be a decimal book id; each book gets its own Updated event.
		for (String id : bookIds) {
			final ContentValues values = new ContentValues();
			values.put("shelve_id", shelveId);
			db().update("Books", values, "book_id = ?", new String[] { id });
			fire(BookEvent.Updated, bookById(Long.parseLong(id)));
		}
	}

	/**
	 * Takes every book off a deleted shelve.
	 */
	public void resetShelveId(long shelveId) {
		final List<String> ids = new ArrayList<String>();
		// The ids are gathered first and then moved to shelve 0 through addBooksToShelve, which
		// fires Updated for each book.
		for (Book book : queryBooks(" WHERE shelve_id = ?", String.valueOf(shelveId))) {
			ids.add(String.valueOf(book.getId()));
		}
		addBooksToShelve(ids, 0);
	}

	public void setLastReadTime(long bookId, long time) {
		final ContentValues values = new ContentValues();
		values.put("last_read", time);
		// No event is fired; recentBooks picks up the new time on its next query.
		db().update("Books", values, "book_id = ?", new String[] { String.valueOf(bookId) });
	}

	public void storePosition(long bookId, ZLTextPosition position, String sha256UID) {
		final ContentValues values = new ContentValues();
		values.put("book_id", bookId);
		values.put("sha256_uid", sha256UID);
		values.put("paragraph", position.getParagraphIndex());
		values.put("element", position.getElementIndex());
		values.put("char", position.getCharIndex());
		values.put("rmsdk_pos", position.getRMSDKPosition());
		// book_id is the primary key of BookState, so replace keeps one position per book and
		// overwrites the previous one.
		db().replace("BookState", null, values);
		cloudStorePosition(bookId, position, sha256UID);
	}

	/**
	 * The position stored for the book, null when none is.
	 */
	public ZLTextPosition getStoredPosition(long bookId, String sha256UID) {
		// The row is found by book_id alone.
		final Cursor cursor = db().rawQuery("SELECT paragraph,element,char,rmsdk_pos FROM BookState WHERE book_id = ?", new String[] { String.valueOf(bookId) });
		final ZLTextPosition position = cursor.moveToFirst()
			? new ZLTextFixedPosition(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(3))
			: null;
		cursor.close();
		return position;
	}

	public List<Bookmark> bookmarks(BookmarkQuery query) {
		final List<String> args = new ArrayList<String>();
		// "WHERE 1" is always true, so each filter can be added with AND: with both Book and Type
		// set, the condition becomes " WHERE 1 AND book_id = ? AND type = ?" with the book id and
		// type as arguments.
		String condition = " WHERE 1";
		if (query.Book != null) {
			condition += " AND book_id = ?";
			args.add(String.valueOf(query.Book.getId()));
		}
		if (query.Type != null) {
			condition += " AND type = ?";
			args.add(query.Type);
		}
		// Ordered by id so that pages stay stable between calls, then sliced the same way as in
		// books().
		final List<Bookmark> all = queryBookmarks(condition + " ORDER BY bookmark_id", args.toArray(new String[args.size()]));
		final int from = Math.min(query.Page * query.Limit, all.size());
		return new ArrayList<Bookmark>(all.subList(from, Math.min(from + query.Limit, all.size())));
	}

	private static List<Bookmark> queryBookmarks(String condition, String ... args) {
		final List<Bookmark> bookmarks = new ArrayList<Bookmark>();
		final Cursor cursor = db().rawQuery(BOOKMARK_COLUMNS + condition, args);
		while (cursor.moveToNext()) {
			bookmarks.add(new Bookmark(
				cursor.getLong(0),
				cursor.getLong(1),
				cursor.getString(2),
				cursor.getString(3),
				date(cursor, 4),
				date(cursor, 5),
				date(cursor, 6),
				cursor.getInt(7),
				cursor.getString(8),
				cursor.getInt(9),
				cursor.getInt(10),
				cursor.getInt(11),
				cursor.getString(12),
				cursor.getInt(13),
				cursor.getInt(14),
				cursor.getInt(15),
				cursor.getString(16),
				cursor.getInt(17) != 0,
				cursor.getString(18),
				cursor.getInt(19),
				cursor.getString(20)
			));
		}
		cursor.close();
		return bookmarks;
	}

	private static Date date(Cursor cursor, int column) {
		// A NULL column stays null; stored values are milliseconds since the epoch.
		return cursor.isNull(column) ? null : new Date(cursor.getLong(column));
	}

	/**
	 * The stored bookmarks of bookmark's book that are bookmark: the same row or the same place.
	 */
	private static List<Bookmark> storedCopies(Bookmark bookmark) {
		final List<Bookmark> copies = new ArrayList<Bookmark>();
		for (Bookmark b : queryBookmarks(" WHERE book_id = ?", String.valueOf(bookmark.getBookId()))) {
			// A bookmark built with id -1, as backupDropboxDb builds them, matches no row by id,
			// so only equals can find its copies.
			if (b.getId() == bookmark.getId() || b.equals(bookmark)) {
				copies.add(b);
			}
		}
		return copies;
	}

	/**
	 * Stores a new bookmark, or the changes of a stored one.
	 */
	public void saveBookmark(Bookmark bookmark) {
		final ContentValues values = new ContentValues();
		values.put("book_id", bookmark.getBookId());
		values.put("book_title", bookmark.getBookTitle());
		values.put("text", bookmark.getText());
		// Indices 0, 1 and 2 of getTime map to created, modified and accessed; a missing time is
		// stored as NULL.
		for (int i = 0; i < 3; ++i) {
			final Date time = bookmark.getTime(i);
			values.put(new String[] { "created", "modified", "accessed" }[i], time != null ? time.getTime() : null);
		}
		values.put("access_count", bookmark.getAccessCount());
		values.put("model_id", bookmark.ModelId);
		final ZLTextPosition start = bookmark.getStartPosition();
		values.put("start_paragraph", start.getParagraphIndex());
		values.put("start_element", start.getElementIndex());
		values.put("start_char", start.getCharIndex());
		values.put("start_rmsdk", start.getRMSDKPosition());
		final ZLTextPosition end = bookmark.getEndPosition();
		values.put("end_paragraph", end.getParagraphIndex());
		values.put("end_element", end.getElementIndex());
		values.put("end_char", end.getCharIndex());
		values.put("end_rmsdk", end.getRMSDKPosition());
		values.put("visible", bookmark.IsVisible ? 1 : 0);
		values.put("type", bookmark.getType());
		values.put("page", bookmark.getPageNum());
		values.put("book_uid", bookmark.bookUid);
		final List<Bookmark> stored = storedCopies(bookmark);
		// With no stored copy a new row is inserted; otherwise the first copy is updated and its
		// modified time is set to now, overriding the bookmark's own time.
		if (stored.isEmpty()) {
			db().insert("Bookmarks", null, values);
		} else {
			values.put("modified", System.currentTimeMillis());
			db().update("Bookmarks", values, "bookmark_id = ?", new String[] { String.valueOf(stored.get(0).getId()) });
		}
		// Mirrored to the cloud after the local write, unless cloud data is being copied in.
		cloudSaveBookmark(bookmark);
	}

	public void deleteBookmark(Bookmark bookmark) {
		// Every stored copy is removed, not only the row with this id.
		for (Bookmark b : storedCopies(bookmark)) {
			db().delete("Bookmarks", "bookmark_id = ?", new String[] { String.valueOf(b.getId()) });
		}
		cloudDeleteBookmark(bookmark);
	}

	private static final class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// Version 1; onCreate builds the schema the first time the database is opened.
			super(context, "books.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// file_path is UNIQUE, so each book file has at most one row.
			db.execSQL("CREATE TABLE Books(book_id INTEGER PRIMARY KEY AUTOINCREMENT, file_path TEXT UNIQUE NOT NULL, title TEXT NOT NULL, encoding TEXT, language TEXT, authors TEXT NOT NULL, tags TEXT NOT NULL, sha256_uid TEXT, shelve_id INTEGER NOT NULL, reflow INTEGER NOT NULL, last_read INTEGER NOT NULL, file_size INTEGER NOT NULL, file_time INTEGER NOT NULL)");
			// book_id as the primary key lets storePosition replace the single row for each book.
			db.execSQL("CREATE TABLE BookState(book_id INTEGER PRIMARY KEY, sha256_uid TEXT, paragraph INTEGER, element INTEGER, char INTEGER, rmsdk_pos TEXT)");
			db.execSQL("CREATE TABLE Bookmarks(bookmark_id INTEGER PRIMARY KEY AUTOINCREMENT, book_id INTEGER NOT NULL, book_title TEXT, text TEXT, created INTEGER, modified INTEGER, accessed INTEGER, access_count INTEGER NOT NULL, model_id TEXT, start_paragraph INTEGER, start_element INTEGER, start_char INTEGER, start_rmsdk TEXT, end_paragraph INTEGER, end_element INTEGER, end_char INTEGER, end_rmsdk TEXT, visible INTEGER NOT NULL, type TEXT, page INTEGER, book_uid TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	// ---------- the cloud back-up (Dropbox) ----------
	// The cloud copy is the linked account's datastore, with the tables "Books", "Bookmarks" and
	// "bookState", and the account's files: a book's file keeps its path in the books folder, with
	// its name URL-encoded, as the back-up service (DropboxServiceBackup) stores it. While an
	// account is linked, new books, bookmarks and reading positions are backed up as they come.

	private static DbxAccount ourDbxAccount;
	/**
	 * Cached for ourDbxAccount; datastore() reopens it when the linked account changes.
	 */
	private static DbxDatastore ourDatastore;
	/**
	 * Set while backupDropboxDb copies cloud data in, so the local writes it makes are not sent
	 * back to the cloud; being static and volatile, it applies to every thread.
	 */
	private static volatile boolean ourTakingCloudCopy;

	/**
	 * The datastore of the linked account, null while none is linked.
	 */
	private static synchronized DbxDatastore datastore() throws DbxException {
		final DbxAccount account = EpiUtil.getAccountManager(ourContext).getLinkedAccount();
		// A reference comparison: linking another account or unlinking opens the new account's
		// datastore or clears the cached one.
		if (account != ourDbxAccount) {
			ourDatastore = account != null ? DbxDatastore.openDefault(account) : null;
			ourDbxAccount = account;
		}
		return ourDatastore;
	}

	private static DbxFileSystem fileSystem() throws DbxException {
		return DbxFileSystem.forAccount(EpiUtil.getAccountManager(ourContext).getLinkedAccount());
	}

	public boolean isDropboxLinked() {
		return EpiUtil.getAccountManager(ourContext).hasLinkedAccount();
	}

	public Book getBookByUid(UID uid) {
		// uid.Id is matched against the stored sha256_uid column.
		final List<Book> books = queryBooks(" WHERE sha256_uid = ?", uid.Id);
		return books.isEmpty() ? null : books.get(0);
	}

	/**
	 * The books backed up in the cloud; null while no account is linked.
	 */
	public List<DbxSerializableBook> getDbxBooks() {
		try {
			final DbxDatastore datastore = datastore();
			if (datastore == null) {
				return null;
			}
			// Synced first so that remote changes are included in the list.
			datastore.sync();
			final List<DbxSerializableBook> books = new ArrayList<DbxSerializableBook>();
			for (DbxRecord r : new DbxBookTable(datastore).getBooks(null)) {
				books.add(new DbxSerializableBook(
					r.getString(DbxBookTable.COL_BOOK_TITLE),
					r.getString(DbxBookTable.COL_DBX_PATH),
					r.getString(DbxBookTable.COL_EXTENSION),
					r.getString(DbxBookTable.COL_AUTHOR),
					r.getString(DbxBookTable.COL_UID),
					r.getString(DbxBookTable.COL_LOCAL_PATH),
					r.getLong(DbxBookTable.COL_SIZE)
				));
			}
			return books;
		} catch (DbxException e) {
			LogUtil.printStackTrace(e);
			// A failed sync or read also gives null, the same as having no linked account.
			return null;
		}
	}

	/**
	 * Copies a cloud book to its place under external storage (localPath is relative to it) and
	 * adds it to the library; returns when done. A failed copy leaves no file.
	 */
	public void downloadDbxBook(String dbxPath, String localPath) {
		final File file = new File(Environment.getExternalStorageDirectory(), localPath);
		try {
			final DbxFile dbxFile = fileSystem().open(new DbxPath(dbxPath));
			try {
				// Creates any missing parent folders before the output stream opens.
				file.getParentFile().mkdirs();
				final FileChannel src = dbxFile.getReadStream().getChannel();
				final FileChannel dst = new FileOutputStream(file).getChannel();
				try {
					// Copies src.size() bytes into the output file, starting at position 0.
					dst.transferFrom(src, 0, src.size());
				} finally {
					src.close();
					dst.close();
				}
			} finally {
				dbxFile.close();
			}
			// Registers the copy in the library, adding it and firing Added when it is a readable
			// book.
			getBookByFile(ZLFile.createFileByPath(file.getPath()));
		} catch (DbxException e) {
			LogUtil.printStackTrace(e);
		} catch (IOException e) {
			LogUtil.printStackTrace(e);
			file.delete();
		}
	}

	/**
	 * Removes a book from the cloud: its record and its file.
	 */
	public void deleteDbxBook(String dbxPath) throws DbxException {
		final DbxBookTable table = new DbxBookTable(datastore());
		table.deleteFile(dbxPath);
		// The record change is committed before the file is deleted.
		table.commit();
		fileSystem().delete(new DbxPath(dbxPath));
	}

	/**
	 * Backs up the library's books that the cloud lacks, then takes in the cloud's bookmarks and
	 * reading positions (backupDropboxDb).
	 */
	public void syncDataStore() {
		// Each backup first checks the cloud for the book's uid, so books already there are
		// skipped.
		for (Book book : queryBooks("")) {
			cloudBackupBook(book);
		}
		backupDropboxDb();
	}

	/**
	 * Backs up the library's bookmarks and reading positions, then syncs (syncDataStore).
	 */
	public void backupLocalDb() {
		for (Bookmark bookmark : queryBookmarks("")) {
			cloudSaveBookmark(bookmark);
		}
		for (Book book : queryBooks("")) {
			final ZLTextPosition position = getStoredPosition(book.getId(), book.getSHA256UID());
			if (position != null) {
				cloudStorePosition(book.getId(), position, book.getSHA256UID());
			}
		}
		// Local data is pushed first, so the cloud data taken in afterwards already holds it.
		syncDataStore();
	}

	/**
	 * Takes the cloud's bookmarks and reading positions of the library's books into the library;
	 * a reading position from the cloud replaces the one here.
	 */
	public void backupDropboxDb() {
		// Cloud writes stay off while cloud data is copied in, and the finally turns them back on
		// even after a failure.
		ourTakingCloudCopy = true;
		try {
			final DbxDatastore datastore = datastore();
			datastore.sync();
			for (Bookmark b : new DbxBookmarkTable(datastore).query(new BookmarkQuery(null, 20, null))) {
				// Cloud bookmarks are matched to local books by SHA-256 uid; bookmarks of books
				// not in the library are skipped.
				final Book book = getBookByUid(new UID("SHA-256", b.bookUid));
				if (book != null) {
					final ZLTextPosition start = b.getStartPosition();
					final ZLTextPosition end = b.getEndPosition();
					// Rebuilt with id -1 and the local book id, so saveBookmark updates an equal
					// stored bookmark instead of adding a duplicate.
					saveBookmark(new Bookmark(-1, book.getId(), b.getBookTitle(), b.getText(),
						b.getTime(0), b.getTime(1), b.getTime(2), b.getAccessCount(), b.ModelId,
						start.getParagraphIndex(), start.getElementIndex(), start.getCharIndex(), start.getRMSDKPosition(),
						end.getParagraphIndex(), end.getElementIndex(), end.getCharIndex(), end.getRMSDKPosition(),
						b.IsVisible, b.getType(), b.getPageNum(), b.bookUid));
				}
			}
			final DbxBookStateTable states = new DbxBookStateTable(datastore);
			for (Book book : queryBooks("")) {
				// Each library book asks the cloud for its position by uid, and storePosition then
				// overwrites the local one.
				final ZLTextPosition position = states.getStoredPosition(book.getSHA256UID());
				if (position != null) {
					storePosition(book.getId(), position, book.getSHA256UID());
				}
			}
		} catch (DbxException e) {
			LogUtil.printStackTrace(e);
		} finally {
			ourTakingCloudCopy = false;
		}
	}

	/**
	 * Empties the cloud's tables of books, bookmarks and reading positions.
	 */
	public void clearCloudData() {
		try {
			final DbxDatastore datastore = datastore();
			new DbxBookTable(datastore).dropTable();
			new DbxBookmarkTable(datastore).dropTable();
			new DbxBookStateTable(datastore).dropTable();
			datastore.sync();
		} catch (DbxException e) {
			LogUtil.printStackTrace(e);
		}
	}

	/**
	 * Lets go of the datastore of the account that was unlinked.
	 */
	public void onUnlinkDbx() {
		synchronized (BookCollectionShadow.class) {
			// Cleared under the class lock that datastore() holds, so its next call opens the
			// datastore of whatever account is linked then, or returns null.
			ourDbxAccount = null;
			ourDatastore = null;
		}
	}

	/**
	 * A book not backed up yet gets its record and, when the cloud lacks it, its file.
	 */
	private static void cloudBackupBook(Book book) {
		try {
			final DbxDatastore datastore = datastore();
			// Nothing is backed up while no account is linked or while cloud data is being copied
			// in.
			if (datastore == null || ourTakingCloudCopy) {
				return;
			}
			// Synced before the lookup so that remote records are seen and the book is not
			// inserted twice.
			datastore.sync();
			final DbxBookTable table = new DbxBookTable(datastore);
			if (table.getBooks(book.getSHA256UID()).hasResults()) {
				return;
			}
			String dbxPath = table.insertBook(SerializerUtil.serialize(book));
			// When insertBook gives no path, one is built from the local file.
			if (dbxPath == null) {
				final File file = new File(book.File.getPath());
				// The books folder prefix is cut from the parent folder and the URL-encoded name
				// is appended: /sdcard/Books/sf/Dune Saga.epub under /sdcard/Books becomes
				// /sf/Dune+Saga.epub.
				dbxPath = file.getParent().replace(canonical(new File(Paths.mainBookDirectory())).getPath(), "")
					+ "/" + URLEncoder.encode(file.getName(), "UTF-8");
			}
			final DbxFileSystem fs = fileSystem();
			try {
				// getFileInfo throws NotFound when the cloud lacks the file, and only in that case
				// is the file uploaded.
				fs.getFileInfo(new DbxPath(dbxPath));
			} catch (DbxException.NotFound e) {
				final DbxFile dbxFile = fs.create(new DbxPath(dbxPath));
				try {
					dbxFile.writeFromExistingFile(new File(book.File.getPath()), false);
				} finally {
					dbxFile.close();
				}
			}
			// Updates the record with its cloud path and commits the table changes.
			table.updateStatus(book.getSHA256UID(), true, dbxPath);
			table.commit();
		} catch (DbxException e) {
			LogUtil.printStackTrace(e);
		} catch (IOException e) {
			LogUtil.printStackTrace(e);
		} catch (RuntimeException e) {
			// "Books" throws on a book it holds twice; the library goes on without its back-up
			LogUtil.printStackTrace(e);
		}
	}

	private static void cloudSaveBookmark(Bookmark bookmark) {
		try {
			final DbxDatastore datastore = datastore();
			if (datastore != null && !ourTakingCloudCopy) {
				final DbxBookmarkTable table = new DbxBookmarkTable(datastore);
				table.saveBookmark(bookmark);
				// Committed so the change is kept in the datastore.
				table.commit();
			}
		} catch (DbxException e) {
			LogUtil.printStackTrace(e);
		}
	}

	private static void cloudDeleteBookmark(Bookmark bookmark) {
		try {
			final DbxDatastore datastore = datastore();
			if (datastore != null && !ourTakingCloudCopy) {
				final DbxBookmarkTable table = new DbxBookmarkTable(datastore);
				table.deleteBookmark(bookmark);
				table.commit();
			}
		} catch (DbxException e) {
			LogUtil.printStackTrace(e);
		}
	}

	private static void cloudStorePosition(long bookId, ZLTextPosition position, String sha256UID) {
		try {
			final DbxDatastore datastore = datastore();
			if (datastore != null && !ourTakingCloudCopy) {
				// Keyed by uid, which backupDropboxDb uses to find the position for a local book
				// whose id may differ.
				new DbxBookStateTable(datastore).updatePosition(sha256UID, bookId, position.getParagraphIndex(),
					position.getElementIndex(), position.getCharIndex(), position.getRMSDKPosition());
			}
		} catch (DbxException e) {
			LogUtil.printStackTrace(e);
		}
	}
}
