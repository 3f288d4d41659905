package com.adobe.readerinterface;

import android.content.Context;
import android.text.TextUtils;

import com.welvanex.epireader.R;
import com.lanvotor.android.util.LogUtil;

import java.lang.reflect.Field;
import java.util.Collection;

/**
 * Turns native error strings of the form "CODE arg1 arg2 ..." into display text and ranks them by
 * severity.
 */
public class AdobeJniUtil {

private static final String TAG = "DL Reader";	
	
	/**
	 * Formats a Digital Editions error message specified by errorMessage, and returns a String containing the
	 * user-presentable result. This may be a localized form of the error message, if one is available, or a more
	 * generic message (such as "General error") it none is available. The error may also be a "CGP" error, in which case
	 * any placeholders in the error message will be processed and replaced with the contents of any substitutions that
	 * were also returned in the error.
	 * 
	 * @param errorMessage The error message to format
	 * @param c A Context object that can be used to fetch resources
	 * @return The user-presentable message, or null for a null or empty error or an 'M' error
	 */
	
	
	public static String formatErrorMessage(String errorMessage, Context c)
	{
		// Any message containing STREAM_ERROR is replaced whole, so its substitutions are dropped.
		if(errorMessage!=null)
		{
			// treat the STREAM_ERROR as a CGP error, so replace the STREAM_ERROR with E_STREAM_ERROR
			if (errorMessage.contains("STREAM_ERROR"))
					errorMessage = "E_STREAM_ERROR";
		}
		
		String errorToDisplay = null;
		
		// If the error is null or empty, null is returned
		if (!TextUtils.isEmpty(errorMessage))
		{
			// Seperate out the the error code (first word in the errorMessage String)
			// and the substitutions (all words after the first one, if any); a run of spaces
			// parts two words
			String words[] = errorMessage.split(" +");
			
			// If the error cannot be parsed, use the "DL_UNPARSEABLE_ERROR" message
			if (words != null && words.length != 0)
			{
				String firstErrorMessage = words[0]; 
				
				char severity = '\0';
				if (!TextUtils.isEmpty(firstErrorMessage))
				{
					severity = firstErrorMessage.charAt(0);
				}
				// messages starting with 'M' denote an error that is attached to a message, so we can ignore that and only return
				// (non-null) error messages for anything else
				if (severity != 'M')
				{
					// Words 1~n may contain CGP error codes, which are replaced by their
					// localized messages, or plain substitutions, which are kept as they are.
					
					for(int i=1; i<words.length; i++){ 
						String portion = words[i];
						if(portion != null)
						{
							
							char prefixChar = portion.charAt(0);
							// A word is treated as a code only when it has an underscore at index
							// 1, starts with M, W, E or F, and has more than three characters.
							// "E_IO" qualifies; "E_X" stays literal.
							if((portion.indexOf("_") == 1) &&
							    (prefixChar == 'M' || prefixChar == 'W' || prefixChar == 'E' || prefixChar == 'F') && 
							    portion.length() > 3) {		
								// take out the actual message code by removing the M_, W_, E_, F_ prefix.
								portion = portion.substring(2);
								
								// should be a CGP error message code, replace with localized CGP error message String
								words[i] = findLocalizedErrorMessage(portion, c);
								
							}
						}
					}
										
					String message = firstErrorMessage;
					// The first two characters are stripped whatever they are, so "W_ABC" becomes
					// "ABC". A first word of three characters or fewer is used as the format
					// string unchanged.
					if(firstErrorMessage.length() > 3)
					{
						// take out the actual message code by removing the two-character prefix.
						firstErrorMessage = firstErrorMessage.substring(2);
						
						// should be a CGP error message code, replace with localized CGP error message String
						message = findLocalizedErrorMessage(firstErrorMessage, c);				
					}
					
					// missing substitutions are passed as null
					errorToDisplay = String.format(message,
							words.length>1 ? words[1] : null,
							words.length>2 ? words[2] : null,
							words.length>3 ? words[3] : null,
							words.length>4 ? words[4] : null,
							words.length>5 ? words[5] : null,
							words.length>6 ? words[6] : null,
							words.length>7 ? words[7] : null,
							words.length>8 ? words[8] : null);
				}
			
			} else {
			
				// the basic part of the error cannot be parsed
				errorToDisplay = findLocalizedErrorMessage("DL_UNPARSEABLE_ERROR", c);
				
			}
		}
		return errorToDisplay;
	}
	
	private static String findLocalizedErrorMessage(String errorMessageCode, Context c)
	{
		// The code must match a field name in R.string exactly. An unknown code is logged and
		// yields general_error.
		Class<R.string> resClass = R.string.class;
		Field resField = null;
		try 
		{ 
			// look up the string resource named after the error code
			resField = resClass.getField(errorMessageCode);
		}
		catch (SecurityException e) 
		{
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		
		String localizedMsg = "";
		if (resField != null)
		{
			int fieldID = 0;
			try 
			{
				fieldID = resField.getInt(null);
			} catch (IllegalArgumentException e) 
			{
				e.printStackTrace();
			} 
			catch (IllegalAccessException e) 
			{
				e.printStackTrace();
			}
			
			// this method use fieldID return a String from string.xml
			localizedMsg = c.getString(fieldID);
		}
		else
		{	
			LogUtil.d(TAG, "Error code needs a localized message: " + errorMessageCode);
			localizedMsg = c.getString(R.string.general_error);
		}
		
		return localizedMsg;
    }
	
	/**
	 * Examines a collection of errors, and determines which is most severe according to the following priority:
	 * 
	 * M (least severe), W, E, F (most severe)
	 * 
	 * @param errors The collection of error messages
	 * @return The most severe error message in the collection, or null if the collection contained no valid error messages
	 */
	public static String getMostSevereError(Collection<String> errors)
	{
		int maxSeverity = 0;
		String result = null;

		for( String error : errors )
		{
			if( error.length() >= 3 )
			{
				// Index in "MWEF" gives severity 0 (M) to 3 (F). Strings shorter than three
				// characters and unknown leading letters are skipped.
				int errorType = "MWEF".indexOf(error.charAt(0));
				
				// Only consider valid error types
				if( errorType >= 0 && (result == null || errorType >= maxSeverity) )
				{
					maxSeverity = errorType;
					result = error;
				}
			}
		}

		return result;
	}

	
}
