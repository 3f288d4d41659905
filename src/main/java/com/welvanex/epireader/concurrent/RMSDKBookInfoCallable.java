/*
 * Renders a book's cover and reads its metadata through the app's Adobe book-info call, but only
 * when the cover thumbnail is missing. The returned metadata is merged into the Book. call returns
 * the serialized Book when the title changed, and null in every other case, including when the
 * cover already existed.
 */
package com.welvanex.epireader.concurrent;

import com.lanvotor.android.util.LogUtil;
import com.lanvotor.epireader.Paths;
import com.lanvotor.epireader.book.Book;
import com.lanvotor.epireader.book.SerializerUtil;
import com.lanvotor.epireader.fbreader.EpiReaderApp;
import com.lanvotor.epireader.formats.util.MiscUtil;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.Callable;

public class RMSDKBookInfoCallable implements Callable<String>{

	Book myBook;
	public RMSDKBookInfoCallable(Book book){
		myBook = book;
	}
	
	/**
	 * Uses index 0 as title, 1 as author and 4 as language, so the array needs at least five
	 * entries. Nothing is updated unless the title differs ignoring case, and empty fields leave
	 * the old values.
	 */
	private boolean saveBookInfoToDb(String[] bookMetaData) {

		boolean bookInfoChanged = false;

		String title = bookMetaData[0];
		String author = bookMetaData[1];
		String language = bookMetaData[4];

		for(String data: bookMetaData){
			LogUtil.e(myBook.getTitle(), data);
		}

		if(!myBook.getTitle().equalsIgnoreCase(title)){
			bookInfoChanged = true;
			if(title.length() > 0)
				myBook.setTitle(title);
			if(author.length() > 0){
				myBook.removeAllAuthors();
				// The split does not trim, so "A, B" adds "A" and " B".
				String[] authors = author.split(",");
				for(String j: authors){
					myBook.addAuthor(j);
				}
			}

			if(language.length() > 0)
				myBook.setLanguage(language);
		}

		return bookInfoChanged;
	}
	
	@Override
	public String call() throws Exception {
		long renderCoverTimeStart = Calendar.getInstance().getTimeInMillis();
		String bookInfo[]  = null;

		EpiReaderApp epiReader = (EpiReaderApp) EpiReaderApp.Instance();
		
		String potentialRMSDKCoverFile = Paths.rmsdkThumbsDirectory(myBook.File.getParent().getPath()) + "/" + MiscUtil.getRMSDKCoverFileName(myBook.File);
		File f = new File(potentialRMSDKCoverFile);
		if(!f.exists()){

			// bookInfo stays null when the cover file exists, so call then returns null.
			bookInfo = epiReader.getAdobeBookInfoCover(myBook.File.getPath(), potentialRMSDKCoverFile);	

		}
		long renderCoverTimeEnd = Calendar.getInstance().getTimeInMillis();
		LogUtil.d("cover operation takes", (renderCoverTimeEnd - renderCoverTimeStart) + "ms");
		
		// The && stops saveBookInfoToDb from running on null info.
		return (bookInfo != null && saveBookInfoToDb(bookInfo)) ? SerializerUtil.serialize(myBook): null;
		
	}
	
	/**
	 * Builds the same cover path as call, so a caller can skip work that would return null.
	 */
	public boolean hasBookCoverFile(){
		String potentialRMSDKCoverFile = Paths.rmsdkThumbsDirectory(myBook.File.getParent().getPath()) + "/" + MiscUtil.getRMSDKCoverFileName(myBook.File);
		File f = new File(potentialRMSDKCoverFile);
		return f.exists();
	}
	
}
