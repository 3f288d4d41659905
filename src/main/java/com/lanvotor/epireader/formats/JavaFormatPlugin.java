/*
 * Base for formats parsed in Java. It answers false to isAdobePlugin and declares the reading
 * steps a subclass must supply: metadata, the full model, cover, annotation, supported encodings,
 * and language and encoding detection.
 */
package com.lanvotor.epireader.formats;

import com.lanvotor.epilibrary.core.encodings.JavaEncodingCollection;
import com.lanvotor.epilibrary.core.filesystem.ZLFile;
import com.lanvotor.epilibrary.core.image.ZLImage;
import com.lanvotor.epireader.book.Book;
import com.lanvotor.epireader.bookmodel.BookModel;
import com.lanvotor.epireader.bookmodel.BookReadingException;

/**
 * A format read in Java.
 */
public abstract class JavaFormatPlugin extends FormatPlugin {
	protected JavaFormatPlugin(String fileType) {
		super(fileType);
	}

	@Override
	public boolean isAdobePlugin() {
		return false;
	}

	/**
	 * The steps that read book contents may throw BookReadingException. Cover and annotation reads
	 * take only the file and declare no checked exception.
	 */
	public abstract void readMetaInfo(Book book) throws BookReadingException;
	public abstract void readModel(BookModel model) throws BookReadingException;
	public abstract ZLImage readCover(ZLFile file);
	public abstract String readAnnotation(ZLFile file);
	public abstract JavaEncodingCollection supportedEncodings();
	public abstract void detectLanguageAndEncoding(Book book) throws BookReadingException;
}
