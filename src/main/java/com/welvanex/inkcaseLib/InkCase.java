/*
 * String and integer constants for an intent-based exchange with an InkCase companion. They cover
 * actions, extra keys, grouped values for alignment, app names, key codes, function codes,
 * template extras, reader commands and send results. The class holds no state or behaviour; every
 * member is a static final primitive or string, so the values are compile-time constants copied
 * into the code that uses them. Deprecated entries stay in place next to the current ones.
 */
package com.welvanex.inkcaseLib;

public class InkCase {

	/**
	 * Intent actions; a receiver matches these strings exactly, including letter case.
	 */
	public final static String ACTION_REGISTER_INKCASE_APP = "com.InkCase.ACTION_REGISTER_INKCASE_APP";
	public final static String ACTION_QUERY_INKCASE_CONFIG = "com.InkCase.ACTION_QUERY_INKCASE_CONFIG";
	public final static String ACTION_SEND_TO_INKCASE = "com.InkCase.ACTION_SEND_TO_INKCASE";
	public final static String KEY_EVENTS = "com.InkCase.keyevents";

	/**
	 * Its prefix is cased differently from the other actions, so it must be matched through this
	 * constant rather than retyped.
	 */
	public final static String ACTION_SEND_RESULT = "com.Inkcase.SEND_RESULT";

	/**
	 * Extra keys are plain short strings with no package prefix, so they are unique only within
	 * one intent.
	 */
	public final static String EXTRA_APP_PACKAGE = "APP_PACKAGE";
	public final static String EXTRA_DEV_KEY = "DEV_KEYS";
	public final static String EXTRA_FUNCTION_CODE = "FUNCTION_CODE";
	public final static String EXTRA_FUNCTION_CODES = "FUNCTION_CODES";
	public final static String EXTRA_REQUEST_INDEX = "request_index";
	public final static String EXTRA_SEND_RESULT = "send_result";
	public final static String EXTRA_METHOD = "method";
	public final static String EXTRA_SCREEN = "screen";

	public final static String EXTRA_FILENAME = "filename";
	public final static String EXTRA_BOOK_TITLE = "book_title";
	public final static String EXTRA_CURRENT_PAGE_POS = "current_page_pos";

	public final static String EXTRA_INKCASE_NAME = "name";
	public final static String EXTRA_INKCASE_VERSION = "version";
	public final static String EXTRA_INKCASE_WIDTH = "width";
	public final static String EXTRA_INKCASE_HEIGHT = "height";

	public final static String EXTRA_APP_NAME = "app";
	public final static String EXTRA_COMMAND = "command";
	/**
	 * Unlike the other extra keys, this one carries a dotted prefix.
	 */
	public static final String EXTRA_KEYCODE = "inkcase.keycode";
	public static final String EXTRA_KEY_PRESS = "press_key";

	@Deprecated
	public final static String ACTION_RECEIVE_FROM_INKCASE = "com.InkCase.ACTION_RECEIVE_FROM_INKCASE";

	@Deprecated
	public final static String ACTION_SEND_DIRECT_TO_COMPANION = "com.InkCase.ACTION_SEND_DIRECT_TO_COMPANION";
	@Deprecated
	public final static String ACTION_SEND_MULTIPLE_TO_INKCASE = "android.inkcase.intent.action.SEND_MULTIPLE";
	@Deprecated
	public final static String ACTION_OPP_CONNECT_ERROR = "com.InkCase.ACTION_OPP_CONNECT_ERROR";

	/**
	 * Same value as EXTRA_BOOK_TITLE, so both names read and write the same extra.
	 */
	@Deprecated
	public final static String EXTRA_TITLE = "book_title";
	@Deprecated
	public final static String EXTRA_PAGE_NUMBER = "page_num";
	@Deprecated
	public final static String EXTRA_CURRENT_PAGE = "current_page";
	@Deprecated
	public final static String EXTRA_TOTAL_PAGE = "page_total";

	@Deprecated
	public final static String RESULT_SUCCESS = "successed";
	@Deprecated
	public final static String RESULT_FAILED = "failed";

	/**
	 * Alignment values are passed as lowercase strings rather than numbers.
	 */
	public static class Align {
		public final static String LEFT = "left";
		public final static String RIGHT = "right";
		public final static String CENTER = "center";
		public final static String JUSTIFY = "justify";
	}

	public static class App {

		public static final String WALLPAPER = "wallpaper";
		public final static String COUPON = "coupon";
		public static final String SMS = "inkcase_sms";
		public static final String PHOTO = "photo";
		public static final String INKCASE_NOW = "inkcase_now";
		public static final String EPIREADER = "epireader";

	}

	/**
	 * Key codes are the consecutive integers 769 through 776, so a single range check can tell
	 * them apart from other codes.
	 */
	public static class KeyCode {
		public static final int LEFT = 769;
		public static final int RIGHT = 770;

		public static final int POWER = 771;
		public static final int POWER_LONG = 772;
		public static final int POWER_DOUBLE = 773;
		public static final int LEFT_DOUBLE = 774;
		public static final int RIGHT_DOUBLE = 775;
		public static final int HOME = 776;

	}

	/**
	 * All values are distinct, so a switch over them compiles. In hex several share a high byte,
	 * e.g. 0x0501 to 0x0504 and 0x0601 to 0x0603, while EXIT and CLEAR are 0x0401 and 0x0402.
	 */
	public static class Function {
		public final static int CLEAR = 1026;
		public static final int SEND_WALLPAPER = 1;
		public static final int EDIT_WALLPAPER = 2;
		public static final int REMOVE_WALLPAPER = 3;
		public final static int PLACES_UPDATE = 4;
		public final static int SPORT_UPDATE = 5;
		public final static int COUPON = 6;
		public final static int CODE_WEATHER = 0x0201;

		public final static int SEND_SMS_ALERT = 0x0101;
		public final static int MISS_CALL_ALERT = 0x0103;
		public final static int TO_DO_LIST = 0x0104;

		public final static int SOCIAL_UPDATE = 0x0102;
		public final static int REQUEST_DATA = 0x0503;
		public static final int POWER_INFO = 0x0504;

		public static final int UPDATE_FIRMWARE = 0x0501;

		public static final int INFORMATION = 0x0502;
		public static final int UPDATE_TEMPLATE = 0x0602;
		public static final int SEND_TEMPLATE = 0x0601;
		public static final int DELETE_TEMPLATE = 0x0603;

		public final static int EXIT = 1025;

	}

	public static class Template {

		/**
		 * Extra keys for template content; the alignment entries take values from Align.
		 */
		public static final String EXTRA_TEXTS = "template_texts";

		public static final String EXTRA_TEXT_ALIGNS = "template_text_aligns";

		public static final String EXTRA_IMAGES = "template_images";

		public static final String EXTRA_IMAGE_ALIGNS = "template_image_aligns";

	}

	/**
	 * Reader command strings carried as extra values.
	 */
	public final static String READER_SHOW = "show";

	public final static String READER_CURRENT = "current";
	public final static String READER_NEXT = "next";
	public final static String READER_PREVIOUS = "previous";

	public final static String READER_NEXT_FINISH = "next_finish";
	public final static String READER_PREVIOUS_FINISH = "previous_finish";

	public final static String READER_CACHE = "cache";
	public final static String READER_NO = "no";

	/**
	 * Success is -1 and every failure is a positive number from 1 to 4, so a success check must
	 * compare against -1 rather than 0.
	 */
	public final static int RESULT_SEND_SUCCESS = -1;
	public final static int RESULT_SEND_FAIL = 1;
	public final static int RESULT_OPP_ERROR = 2;
	public final static int RESULT_LIMIT_SEND = 3;
	public static final int RESULT_VERIFY_FAILED = 4;

}
