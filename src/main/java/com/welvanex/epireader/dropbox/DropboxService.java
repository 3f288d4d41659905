/*
 * Holds one process-wide static flag, isRunning, initially false.
 */
package com.welvanex.epireader.dropbox;

public class DropboxService {

	
	 public static boolean isRunning = false;

}
