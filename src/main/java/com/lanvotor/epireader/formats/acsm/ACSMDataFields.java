package com.lanvotor.epireader.formats.acsm;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Convenience definitions for DLReaderDataProvider
 */
public final class ACSMDataFields {
    /**
     * Holder of constants for the books and bookmarks tables, so it is never instantiated.
     */
    private ACSMDataFields() {}

    /**
     * Book table fields.
     */
    public static final class Books implements BaseColumns {
        // This class cannot be instantiated
        private Books() {}

        /**
         * The CONTENT_URI is the root URI for all books.
         */
		public static final Uri CONTENT_URI = Uri.parse("content://"+ AUTHORITY +"/books");
        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of books.
         */
        public static final String CONTENT_TYPE = android.content.ContentResolver.CURSOR_DIR_BASE_TYPE+"/vnd.datalogics.book";
		/**
		 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single book.
		 */
		public static final String CONTENT_ITEM_TYPE = android.content.ContentResolver.CURSOR_ITEM_BASE_TYPE+"/vnd.datalogics.book";

		/**
		 * The column name is written out here, so it must match DATE_LAST_READ. The most recently
		 * read book comes first.
		 */
		public static final String DEFAULT_SORT_ORDER = "date_last_read DESC";

		/**
		 * The filename of the book's file
		 */
		public static final String FILE_URL = "file_url";

		/**
		 * The url of the thumbnail image for the book
		 */
		public static final String THUMBNAIL_URL = "thumbnail_url";

		/**
		 * The date and time the book was last read
		 */
		public static final String DATE_LAST_READ = "date_last_read";

		/**
		 * The location of the last page you where on in the epub in an internal format
		 */
		public static final String LOCATION_LAST_READ = "location_last_read";

		/**
		 * An int value that holds a boolean to indicate whether the fulfillment need to be done for this file.
		 * (i.e. if the book starts out as a .acsm and not an .epub file).
		 */
		public static final String NEEDS_FULFILLMENT = "needs_fulfillment";

		/**
		 * If the fulfillment fails, the error for this book
		 */
		public static final String FULFILLMENT_ERROR = "fulfillment_error";

		/**
		 * An int value that holds a boolean to indicate whether the book has errors.
		 */
		public static final String HAS_ERRORS = "has_errors";

		/**
		 * An int value that holds a boolean to indicate whether the book has DRM.
		 */
		public static final String HAS_DRM = "has_drm";

		/**
		 * An int value that holds a boolean to indicate whether the book is password protected.
		 */
		public static final String PASSWORD_REQUIRED = "password_required";

		
		/**
         * The dc:identifier
         * <P>String</P>
         */
        public static final String DC_IDENTIFIER = "dc_identifier";

		/**
		 * The dc:title
		 * <P>String</P>
		 */
		public static final String DC_TITLE = "dc_title";

		/**
		 * The dc:creator
		 * <P>String</P>
		 */
		public static final String DC_CREATOR = "dc_creator";
		
		/**
		 * The dc:publisher
		 * <P>String</P>
		 */
		public static final String DC_PUBLISHER = "dc_publisher";
		
		/**
		 * The dc:format
		 * <P>String</P>
		 */
		public static final String DC_FORMAT = "dc_format";
		
		/**
		 * The dc:language
		 * <P>String</P>
		 */
		public static final String DC_LANGUAGE = "dc_language";

		/**
		 * The dc:description
		 * <P>String</P>
		 */
		public static final String DC_DESCRIPTION = "dc_description";

		/**
		 * The zoom level of the last page you where on in the epub.
		 */
		public static final String ZOOM_LEVEL = "zoom_level";
		
		/**
		 * The horizontal pan setting of the last page you where on in the epub.
		 */
		public static final String PAN_X = "pan_x";
		
		/**
		 * The vertical pan setting of the last page you where on in the epub.
		 */
		public static final String PAN_Y = "pan_y";
		
		/**
		 * Whether reflow is enabled for the book (see {@link REFLOW_DB_VALUE}).
		 */
		public static final String REFLOW_ENABLED = "reflow_enabled";
    }
	
	/**
	 * Integer values stored in the REFLOW_ENABLED column. Rows already saved keep these numbers,
	 * so changing them changes how those rows are read.
	 */
	public static final class REFLOW_DB_VALUE {
		public static final int DISABLED = 0;
		public static final int ENABLED = 1;
	}


    /**
     * Bookmark types
     */
    public static final class BookmarkType
    {
        /**
         * Strings stored in the BOOKMARK_TYPE column. Rows already saved keep the old text, so
         * renaming a value leaves them unmatched.
         */
        public static final String HIGHLIGHT = "highlight";
        public static final String BOOKMARK = "bookmark";
    }

    /**
     * Bookmarks table
     */
    public static final class Bookmarks implements BaseColumns
    {
        // This class cannot be instantiated
        private Bookmarks() {}

        /**
         * The CONTENT_URI is the root URI for all bookmarks.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"+ AUTHORITY +"/bookmarks");
        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of bookmarks.
         */
        public static final String CONTENT_TYPE = android.content.ContentResolver.CURSOR_DIR_BASE_TYPE+"/vnd.datalogics.bookmark";
        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single bookmark.
         */
        public static final String CONTENT_ITEM_TYPE = android.content.ContentResolver.CURSOR_ITEM_BASE_TYPE+"/vnd.datalogics.bookmark";

        /**
         * The column names are written out here and must match BOOK_ID and PAGE_NUMBER. Bookmarks
         * are grouped by book, then ordered by page within each book.
         */
        public static final String DEFAULT_SORT_ORDER = "book_id ASC, page_number ASC";

        /**
         * The book id
         */
        public static final String BOOK_ID = "book_id";

        /**
         * The bookmark type
         */
        public static final String BOOKMARK_TYPE = "bookmark_type";

        /**
         * The bookmark text
         */
        public static final String CONTENT = "content";

        /**
         * The bookmark note
         */
        public static final String NOTE = "note";

        /**
         * The bookmark page number.
         */
        public static final String PAGE_NUMBER = "page_number";

        /**
         * The bookmark start location in an internal format
         */
        public static final String START_LOCATION = "start_location";

        /**
         * The bookmark end location in an internal format
         */
        public static final String END_LOCATION = "end_location";

        /**
		 * The bookmark color
		 */
        public static final String COLOR = "color";

        /**
         * The date and time the bookmark was created or last modified
         */
        public static final String DATE_LAST_MODIFIED = "date_last_modified";
    }

	/**
	 * Both CONTENT_URI values are built from this authority. It has to match the authority the
	 * provider is registered under, or content URIs built from it will not resolve to it.
	 */
	public static final String AUTHORITY = "gajah.oaxis.reader.DLReaderDataProvider";

}
