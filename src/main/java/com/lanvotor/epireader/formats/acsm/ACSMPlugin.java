/*
 * Reads the metadata of an ACSM file, which is XML, for the reader's book library.
 * parseACSMAndSetFieldsFromFile pulls Dublin Core fields, a thumbnail URL and a fulfillment flag
 * into a ContentValues keyed by the ACSMDataFields.Books column names. readMetaInfo then copies
 * only the language, creator and title from that map into the Book. No text model, cover image or
 * annotation is produced: readModel is empty and the cover and annotation paths yield null.
 * detectLanguageAndEncoding just reruns readMetaInfo.
 */
package com.lanvotor.epireader.formats.acsm;

import android.content.ContentValues;

import com.lanvotor.android.util.LogUtil;
import com.lanvotor.epilibrary.core.encodings.JavaEncodingCollection;
import com.lanvotor.epilibrary.core.filesystem.ZLFile;
import com.lanvotor.epilibrary.core.image.ZLImage;
import com.lanvotor.epilibrary.core.image.ZLImageProxy;
import com.lanvotor.epilibrary.core.image.ZLSingleImage;
import com.lanvotor.epireader.book.Book;
import com.lanvotor.epireader.bookmodel.BookModel;
import com.lanvotor.epireader.bookmodel.BookReadingException;
import com.lanvotor.epireader.formats.JavaFormatPlugin;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ACSMPlugin extends JavaFormatPlugin {

    public ACSMPlugin() {
        super("acsm");
    }

    @Override
    public void readMetaInfo(Book book) throws BookReadingException {
        InputStream stream = null;
        try {
            // Parsing runs first and never throws, because its errors are logged inside it, so a
            // missing or malformed file still reaches the setters below with an empty or partly
            // filled map.
            ContentValues acsmFields = parseACSMAndSetFieldsFromFile(book.File.getPath());

            // Of the steps in this try block, only opening the book's stream can throw
            // IOException. That exception is rethrown as a BookReadingException.
            stream = book.File.getInputStream();
            book.setEncoding("auto");
            // ContentValues.get returns null for an absent key, so calling toString throws a
            // NullPointerException. The catch swallows it and leaves that Book field unchanged.
            // For example, an ACSM without dc:language leaves the language as it was, while "EN"
            // is stored as "en".
            try { book.setLanguage(acsmFields.get(ACSMDataFields.Books.DC_LANGUAGE).toString().toLowerCase()); } catch (NullPointerException e) {}
            try { book.addAuthor(acsmFields.get(ACSMDataFields.Books.DC_CREATOR).toString()); } catch (NullPointerException e) {}
            // Every book read this way gets the tag "Unknown", whatever the file contains.
            book.addTag("Unknown");
            try { book.setTitle(acsmFields.get(ACSMDataFields.Books.DC_TITLE).toString()); } catch (NullPointerException e) {}
        } catch (IOException e) {
            throw new BookReadingException(e, book.File);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public void readModel(BookModel model) throws BookReadingException {
    }

    @Override
    public ZLImage readCover(final ZLFile file) {
        // The proxy defers loading, using the file path as its id. Its real image comes from
        // readCoverInternal, which returns null.
        return new ZLImageProxy() {
            @Override
            public String getId() {
                return file.getPath();
            }

            @Override
            public int sourceType() {
                return 1;
            }

            @Override
            public ZLSingleImage getRealImage() {
                return readCoverInternal(file);
            }
        };
    }

    private ZLSingleImage readCoverInternal(ZLFile file) {
        return null;
    }

    @Override
    public String readAnnotation(ZLFile file) {
        return null;
    }

    @Override
    public JavaEncodingCollection supportedEncodings() {
        return JavaEncodingCollection.Instance();
    }

    @Override
    public void detectLanguageAndEncoding(Book book) throws BookReadingException {
        readMetaInfo(book);
    }

    /**
     * Returns an empty map when the file cannot be opened or the XML is malformed. When an error
     * happens partway through, it returns the fields collected before the error.
     */
    private ContentValues parseACSMAndSetFieldsFromFile(String acsmFilePath) {
        ContentValues fields = new ContentValues();
        FileInputStream acsmInputStream = null;
        InputStreamReader acsmReader = null;
        try {
            acsmInputStream = new FileInputStream(acsmFilePath);
            acsmReader = new InputStreamReader(acsmInputStream);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Namespace awareness is what makes getPrefix return the element's prefix, which the
            // dc test below relies on.
            factory.setNamespaceAware(true);

            //parse the acsm
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(acsmReader);
            String tagName = null;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tagName = parser.getName();
                        String prefix = parser.getPrefix();

                        // A fulfillmentToken element at any depth, with any prefix or letter case,
                        // sets NEEDS_FULFILLMENT to 1.
                        if (tagName.equalsIgnoreCase("fulfillmentToken")) {
                            //this tag is present so the book has to be fulfilled;
                            fields.put(ACSMDataFields.Books.NEEDS_FULFILLMENT, 1);
                        } else if (prefix != null && prefix.equalsIgnoreCase("dc")) { //FIXME: Find out if there is a better way to check the namespace
                            // nextText consumes the element's text and leaves the parser on its
                            // end tag, so the next call to next moves past it. nextText throws if
                            // the element has child elements, which ends parsing. Empty text is
                            // skipped, and every value except description is trimmed. A repeated
                            // element overwrites the earlier one, so with two dc:creator tags the
                            // last one wins. Other dc elements, such as dc:subject, are read and
                            // then dropped.
                            String value = parser.nextText();
                            if (value.length() > 0) {
                                if (tagName.equalsIgnoreCase("title")) {
                                    fields.put(ACSMDataFields.Books.DC_TITLE, value.trim());
                                }
                                else if (tagName.equalsIgnoreCase("creator")) {
                                    fields.put(ACSMDataFields.Books.DC_CREATOR, value.trim());
                                }
                                else if (tagName.equalsIgnoreCase("publisher")) {
                                    fields.put(ACSMDataFields.Books.DC_PUBLISHER, value.trim());
                                }
                                else if (tagName.equalsIgnoreCase("format")) {
                                    fields.put(ACSMDataFields.Books.DC_FORMAT, value.trim());
                                }
                                else if (tagName.equalsIgnoreCase("language")) {
                                    fields.put(ACSMDataFields.Books.DC_LANGUAGE, value.trim());
                                }
                                else if (tagName.equalsIgnoreCase("description")) {
                                    fields.put(ACSMDataFields.Books.DC_DESCRIPTION, value);
                                }
                                else if (tagName.equalsIgnoreCase("identifier")) {
                                    fields.put(ACSMDataFields.Books.DC_IDENTIFIER, value.trim());
                                }
                            }
                        }
                        else if (tagName.equalsIgnoreCase("thumbnailURL")) {
                            // Trimming comes before the length test, so a whitespace-only URL is
                            // not stored.
                            String value = parser.nextText().trim();
                            if (value.length() > 0) {
                                fields.put(ACSMDataFields.Books.THUMBNAIL_URL, value);
                            }
                        }
                        break;
                }
                eventType = parser.next();
            }
        }
        catch (FileNotFoundException e) {
            LogUtil.printStackTrace(e);
        } catch (XmlPullParserException e) {
            LogUtil.printStackTrace(e);
        } catch (IOException e) {
            LogUtil.printStackTrace(e);
        } finally {
            // Both the reader and its underlying stream are closed. A failure while closing is
            // only printed and does not stop the map being returned.
            if (acsmInputStream != null) {
                try {
                    acsmInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (acsmReader != null) {
                try {
                    acsmReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return fields;
    }
}
