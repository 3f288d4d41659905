/*
 * Checks, under Robolectric, that BookCollectionShadow finds books written into the main book
 * folder, drops them again, moves them between shelves and keeps bookmarks and positions across a
 * fresh binding. Each test starts from bind(), which builds a ZLibrary, binds the collection and
 * registers a listener that turns every book and build event into text in heard; unbind() releases
 * the binding after the test. build() runs a full rescan and waits until heard shows how it ended.
 * onlyBook() then reads the single expected book back through a query.
 */
package com.welvanex.epireader.libraryService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lanvotor.epilibrary.core.library.ZLibrary;
import com.lanvotor.epilibrary.text.view.ZLTextFixedPosition;
import com.lanvotor.epireader.Paths;
import com.lanvotor.epireader.book.Book;
import com.lanvotor.epireader.book.BookEvent;
import com.lanvotor.epireader.book.BookQuery;
import com.lanvotor.epireader.book.Bookmark;
import com.lanvotor.epireader.book.BookmarkQuery;
import com.lanvotor.epireader.book.IBookCollection;
import com.lanvotor.epireader.bookmodel.BookModel;
import com.lanvotor.epireader.library.LibraryTree;
import com.lanvotor.epireader.library.RootTree;
import com.welvanex.epireader.EpiShelve;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookCollectionShadowTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> heard = new ArrayList<String>();
	private BookCollectionShadow collection;

	private final IBookCollection.Listener listener = new IBookCollection.Listener() {
		public void onBookEvent(BookEvent event, Book book) {
			// Each event becomes text such as "Added Alice.epub", made from the event's string
			// form and the file's short name, which is the form the tests search heard for.
			heard.add(event + " " + book.File.getShortName());
		}

		public void onBuildEvent(IBookCollection.Status status) {
			// A finished build appears as its status text, "Succeeded" or "Failed", the two
			// entries build() waits for.
			heard.add(status.toString());
		}
	};

	@Before
	public void bind() {
		// The instance is never kept; it is made only for what its construction does, with fixed
		// answers for orientation and brightness.
		new ZLibrary(context) {
			public boolean supportsAllOrientations() { return true; }
			public int getScreenBrightness() { return 0; }
			public void setScreenBrightness(int percent) {}
		};
		collection = new BookCollectionShadow();
		collection.addListener(listener);
		collection.bindToService(context, null);
	}

	@After
	public void unbind() {
		collection.unbind(context);
	}

	private File bookFile(String name) throws IOException {
		final File file = new File(Paths.mainBookDirectory(), name);
		final FileOutputStream out = new FileOutputStream(file);
		// The content is just the name's bytes, not a real book, so what the tests expect of its
		// title and type rests on the file name.
		out.write(name.getBytes());
		out.close();
		return file;
	}

	private void build() throws InterruptedException {
		// Clearing first means only events from this rebuild count, so a "Succeeded" left over
		// from an earlier build cannot end the wait at once.
		heard.clear();
		collection.reset(false);
		while (!heard.contains("Succeeded") && !heard.contains("Failed")) {
			Thread.sleep(5);
			// Under Robolectric, work posted to the main looper runs only when the looper is
			// idled, so each pass lets any such queued work, the listener calls included, run
			// before heard is checked again.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Book onlyBook() {
		final List<Book> books = collection.books(new BookQuery(null, 20));
		// Fails the test unless the query returns exactly one book.
		assertEquals(1, books.size());
		return books.get(0);
	}

	@Test
	public void resetFindsABookPutInTheBooksFolder() throws Exception {
		bookFile("Alice.epub");
		build();
		assertTrue(heard.contains("Added Alice.epub") && heard.contains("Succeeded"));
		assertEquals("Alice", onlyBook().getTitle());
		assertEquals("ePub", onlyBook().getPlugin().supportedFileType());
	}

	@Test
	public void aRemovedBookIsGoneWithItsFile() throws Exception {
		final File file = bookFile("Comic.cbz");
		build();
		// The true argument makes the collection delete the file as well, which the next assertion
		// checks.
		collection.removeBook(onlyBook(), true);
		assertFalse(file.exists());
		assertTrue(collection.books(new BookQuery(null, 20)).isEmpty());

		bookFile("Other.pdf");
		build();
		// The file is deleted without telling the collection, so only the next rebuild can notice
		// it is gone and report "Removed Other.pdf".
		assertTrue(new File(onlyBook().File.getPath()).delete());
		build();
		assertTrue(heard.contains("Removed Other.pdf"));
		assertTrue(collection.books(new BookQuery(null, 20)).isEmpty());
	}

	@Test
	public void bookmarkAndPositionSurviveANewCollection() throws Exception {
		bookFile("Book.epub");
		build();
		final Book book = onlyBook();
		// A position that holds only the location "loc#7", with -1 in each of the three numeric
		// parts.
		final ZLTextFixedPosition page = new ZLTextFixedPosition(-1, -1, -1, "loc#7");
		collection.saveBookmark(new Bookmark(book, "rmsdkbook", page, page, "Page 7", true, "bookmark", 7, book.getSHA256UID()));
		collection.storePosition(book.getId(), page, book.getSHA256UID());
		// Ending this binding means the position and bookmark read below must come from storage,
		// not from this collection object.
		collection.unbind(context);

		collection = new BookCollectionShadow();
		collection.bindToService(context, null);
		assertEquals("loc#7", collection.getStoredPosition(book.getId(), book.getSHA256UID()).getRMSDKPosition());
		// A separately built bookmark with the same values, so hasBookmark is checked against what
		// was stored rather than against the saved object.
		final Bookmark again = new Bookmark(book, "rmsdkbook", page, page, "Page 7", true, "bookmark", 7, book.getSHA256UID());
		assertTrue(BookModel.createModel(book, collection).hasBookmark(again));
		collection.deleteBookmark(again);
		assertTrue(collection.bookmarks(new BookmarkQuery(null, 20, null)).isEmpty());
	}

	@Test
	public void booksMoveBetweenShelves() throws Exception {
		bookFile("Moving.epub");
		build();
		// Shelf 3 is named "Fiction", and its subtree is reached by the key "3@shelve".
		final RootTree root = new RootTree(collection, Collections.singletonList(new EpiShelve(3, "Fiction")));
		final LibraryTree shelve = (LibraryTree)root.getSubTree("3@shelve");
		final List<String> ids = Collections.singletonList(String.valueOf(onlyBook().getId()));

		collection.addBooksToShelve(ids, 3);
		// Waiting for the shelf to open lets its subtrees reflect the change before they are read;
		// the same wait follows the reset below.
		shelve.waitForOpening();
		assertEquals(onlyBook(), ((LibraryTree)shelve.subTrees().get(0)).getBook());

		// Resetting shelf 3 puts the book's shelf id back to 0 and leaves the shelf with no
		// subtrees, as the assertions below check.
		collection.resetShelveId(3);
		assertEquals(0, onlyBook().getShelveId());
		shelve.waitForOpening();
		assertTrue(shelve.subTrees().isEmpty());
	}
}
