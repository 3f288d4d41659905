/*
 * Packs a book page image and its reading position into a broadcast intent for the InkCase
 * companion app, and sends it with InkCaseUtils.sendInkCaseBroadcast. The method returns true
 * unless building or sending the intent throws. In that case the user sees a message and false is
 * returned.
 */
package com.welvanex.epireader.Util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.welvanex.inkcaseLib.InkCase;
import com.welvanex.inkcaseLib.InkCaseUtils;
import com.lanvotor.android.util.LogUtil;
import com.lanvotor.android.util.UIUtil;

import java.io.File;

public class BluetoothUtils {

	public static boolean shareFileToBluetooth(Context activityContext,String bookTitle, String filename, String current_page_pos, String requestIndex) {
		LogUtil.i("BluetoothUtils", "sending file" + filename);
		LogUtil.e("EXTRA_REQUEST_INDEX", requestIndex);
		
		boolean sentToBluetooth = true;
		try {

			Intent i = new Intent(InkCase.ACTION_SEND_TO_INKCASE);
			i.setType("image/jpeg"); //file type
			i.putExtra(InkCase.EXTRA_FUNCTION_CODE, 1);	
			i.putExtra(InkCase.EXTRA_APP_NAME, InkCase.App.EPIREADER);
			i.putExtra(InkCase.EXTRA_BOOK_TITLE, bookTitle);
			i.putExtra(InkCase.EXTRA_CURRENT_PAGE_POS, current_page_pos);
			
			i.putExtra(InkCase.EXTRA_REQUEST_INDEX, requestIndex);
		
			
			// The stream URI and the bare file name are added only when filename is non-null, so a
			// null filename still sends every other extra.
			if(filename!=null)
				i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filename)));	
			if(filename!=null)
				i.putExtra(InkCase.EXTRA_FILENAME, (new File(filename)).getName());
			InkCaseUtils.sendInkCaseBroadcast(activityContext, i);
		} catch (Exception ex) {
			sentToBluetooth = false;
			UIUtil.showMessageText(activityContext, "InkCase Companion App not found.");
		}
		
		return sentToBluetooth;
	}

}
