/*
 * Defines a closed set of error codes, each a single ErrorCode object wrapping one int, together
 * with the int constants those objects are built from. The int fields are compile-time constants,
 * which lets them serve as case labels. The public ErrorCode fields are created once at class
 * initialization through the private constructor, so no other instances exist. Callers compare
 * codes by identity or through getCode(), and toString() maps the stored int back to the field's
 * name with a single switch, throwing when an int has no case.
 */
package com.telnonex.common;

//  This class can be used to-- 
//		(1) Access the common static ErrorCode constants, and
//		(2) Get the "int" equivalent of a particular ErrorCode object.
// 
//	Values for the ErrorCodes are assigned in the constructor and set as the private data member ERROR_CODE.

public class ErrorCode 
{
	//Values for Errors.
	private static final int OK_INT=0;
	/**
	 * OK_INT and SUCCESS_INT equal NOERR_INT, all 0; the OK and SUCCESS objects below are aliases
	 * of NOERR rather than being built from these values.
	 */
	private static final int SUCCESS_INT=0;
	/**
	 * NOERR_INT is public, unlike most int values here, so other code can test a raw int result
	 * against the success value 0 without holding an ErrorCode.
	 */
	public static final int NOERR_INT=0;

	/**
	 * General failures count down one at a time from -1 to -34; every value has a matching
	 * ErrorCode object and a toString() case.
	 */
	private static final int GENERAL_ERR_INT=-1;
	private static final int CANCEL_INT=-2;
	private static final int TIMEOUT_INT=-3;
	private static final int IOERR_INT=-4;
	private static final int INTERRUPT_INT=-5;
	private static final int PARAM_ERR_INT=-6;

	/**
	 * The run stays unbroken through this group and the next ones, so no value between -1 and -34
	 * is skipped.
	 */
	private static final int UN_INIT_ERR_INT=-7;
	private static final int NOMEM_INT=-8;
	private static final int CHAN_OPEN_FAIL_INT=-9;
	private static final int FILE_NOT_FOUND_INT=-10;
	private static final int SYNTAX_ERR_INT=-11;

	private static final int NOT_FOUND_INT=-12;

	private static final int USAGE_ERROR_INT=-13;

	private static final int BUSY_ERROR_INT=-14;
	private static final int INTERNAL_ERROR_INT=-15;
	private static final int NO_BANDS_FOUND_INT=-16;
	private static final int MON_CONNECT_FAIL_INT=-17;
	private static final int MON_XFER_FAIL_INT=-18;
	private static final int LOST_ON_REBOOT_INT=-19;

	private static final int FP_BOOT_TIMEOUT_INT=-20;
	private static final int NOMON_NOTPROG_INT=-21;
	private static final int OLD_FIRMWARE_INT=-22;
	private static final int COMM_FAILED_INT=-23;
	private static final int CMD_ERROR_INT=-24;
	private static final int HW_VER_DIFFER_INT=-25;
	private static final int EXCEPTION_INT=-26;	
	private static final int PERMISSION_ERR_INT=-27;
	private static final int OVERLAPPING_INT=-28;
	private static final int NO_DATA_INT=-29;
	private static final int UNSUPPORTED_DEVICE_INT=-30;
	private static final int UNSUPPORTED_OPERATION_INT=-31;
	private static final int PARSE_ERROR_INT=-32;
	private static final int SYSTEM_SERVICE_ERROR_INT=-33;
	/**
	 * SERVICE_UNAVAILABLE_INT, -34, ends the general block; the next negative block starts at
	 * -100, and no constant here uses -35 to -99.
	 */
	private static final int SERVICE_UNAVAILABLE_INT=-34;

	
	
	
	/* Audio errors */
	private static final int NOAUDIO_INT=100;
	/**
	 * Audio errors are positive, 100 to 108, so a code's sign does not separate success from
	 * failure; 0 is the only success value.
	 */
	private static final int LOW_AUDIO_INT=101;
	private static final int BAD_CHANPROT_INT=102;
	private static final int BAD_CHAN_ID_INT=103;
	private static final int REPLUG_DEVICE_INT=104;
	private static final int NOT_CONFIGURED_INT=105;
	private static final int AUDIO_CONFIG_FAIL_INT=106;
	private static final int NO_AUDIO_DEVICE_INT=107;
	private static final int NO_AUDIO_TONE_INT=108;
	
	/* SyncThread errors */
	private static final int SYNC_THREAD_EXCEPTION_INT=200;
	
	/* CX errors */
	private static final int CX_WX_ERROR_INT=300;
	/**
	 * CX errors take 300 to 312 consecutively, above the single SyncThread value of 200.
	 */
	private static final int CX_WORKER_KILLED_INT=301;
	private static final int CX_WORKER_EXCEPTION_INT=302;
	private static final int CX_DEVICE_REMOVED_INT=303;
	private static final int CX_CONNECTOR_EXCEPTION_INT=304;
	private static final int CX_CURL_INIT_INT=305;
	private static final int CX_CURL_SETOPT_INT=306;
	private static final int CX_NO_POST_BODY_INT=307;
	private static final int CX_PARSE_ERROR_INT=308;
	private static final int CX_CURL_PERFORM_INT=309;
	private static final int CX_SERIAL_MISMATCH_INT=310;
	private static final int CX_RESET_FAIL_INT=311;
	private static final int CX_CURL_FORM_INT=312;
	
	
	/* Protocol errors */
	private static final int NAK_INT=-100;
	/**
	 * Protocol errors take -100 to -105, below the general block, so the two ranges cannot
	 * collide.
	 */
	private static final int BAD_CONTENT_INT=-101;
	private static final int AB_SVC_ERROR_INT=-102;
	private static final int BAD_RSP_INT=-103;
	private static final int CHECKSUM_INT=-104;
	private static final int BAD_HOST_TIME_INT=-105;
	
	/* Service errors */
	private static final int BAD_PROTOCOL_INT=-200;
	/**
	 * Service errors take -200 to -204.
	 */
	private static final int LOST_COMM_INT=-201;
	private static final int NOCOMM_INT=-202;
	private static final int DB_ERROR_INT=-203;
	private static final int DB_ACCESS_INT=-204;
	
	/* Register errors */
	public static final int REGISTER_INVALID_INT=-1000;
	/**
	 * The register values, -1000 to -1004, are public like NOERR_INT, so callers can match a raw
	 * int against them directly; they are the lowest codes here.
	 */
	public static final int REGISTER_WRITE_ONLY_INT=-1001;
	public static final int REGISTER_READ_ONLY_INT=-1002;
	public static final int REGISTER_BAD_KEY_INT=-1003;
	public static final int REGISTER_COMMAND_FAILED_INT = -1004;

	/**
	 * BAD_USER_CAL_STATE_INT, -300, stands alone between the service block and the file/DB block
	 * starting at -400.
	 */
	private static final int  BAD_USER_CAL_STATE_INT=-300;

	
	/**
	 * MACOSX_USB_WRITE_HANG_INT is 225, positive and between the SyncThread value 200 and the CX
	 * block at 300, belonging to neither.
	 */
	private static final int MACOSX_USB_WRITE_HANG_INT=225;
	
	//-----------------------------------------------------------------------
	//					FILE/DB OPERATION ERROR CODES
	//			NOTE: All values are less than or EQUAL to -400
	//-----------------------------------------------------------------------
	
	private static final int OPEN_FAIL_INT=-400;
	/**
	 * The block runs from -400 down to -409 with no gaps.
	 */
	private static final int CLOSE_FAIL_INT=-401;
	private static final int DELETE_FAIL_INT=-402;
	private static final int WRITE_FAIL_INT=-403;
	private static final int READ_FAIL_INT=-404;
	private static final int CURSOR_FAIL_INT=-405;
	private static final int QUERY_FAIL_INT=-406;
	private static final int UPDATE_FAIL_INT=-407;
	private static final int FILE_CORRUPT_INT=-408;
	private static final int DATABASE_FULL_INT=-409;
    
	
	// Public references to error codes (such as -1, -2, 0, etc.)
	/* Audio errors */
	public static final ErrorCode NOAUDIO = new ErrorCode(NOAUDIO_INT);
	/**
	 * Each public object is built once, during class initialization, from its private int; since
	 * the ints are compile-time constants, their place in the file relative to these objects does
	 * not matter.
	 */
	public static final ErrorCode LOW_AUDIO = new ErrorCode(LOW_AUDIO_INT);
	public static final ErrorCode BAD_CHANPROT = new ErrorCode(BAD_CHANPROT_INT);
	public static final ErrorCode BAD_CHAN_ID = new ErrorCode(BAD_CHAN_ID_INT);
	public static final ErrorCode REPLUG_DEVICE = new ErrorCode(REPLUG_DEVICE_INT);
	public static final ErrorCode NOT_CONFIGURED = new ErrorCode(NOT_CONFIGURED_INT);
	public static final ErrorCode AUDIO_CONFIG_FAIL = new ErrorCode(
			AUDIO_CONFIG_FAIL_INT);
	public static final ErrorCode NO_AUDIO_DEVICE = new ErrorCode(NO_AUDIO_DEVICE_INT);
	public static final ErrorCode NO_AUDIO_TONE = new ErrorCode(NO_AUDIO_TONE_INT);
	
	/* SyncThread errors */
	public static final ErrorCode SYNC_THREAD_EXCEPTION = new ErrorCode(SYNC_THREAD_EXCEPTION_INT);
	

	/* CX errors */
	public static final ErrorCode CX_WX_ERROR = new ErrorCode(CX_WX_ERROR_INT);
	/**
	 * CX objects follow their int values one to one, 300 to 312, in the same order.
	 */
	public static final ErrorCode CX_WORKER_KILLED = new ErrorCode(CX_WORKER_KILLED_INT);
	public static final ErrorCode CX_WORKER_EXCEPTION = new ErrorCode(CX_WORKER_EXCEPTION_INT);
	public static final ErrorCode CX_DEVICE_REMOVED = new ErrorCode(CX_DEVICE_REMOVED_INT);
	public static final ErrorCode CX_CONNECTOR_EXCEPTION = new ErrorCode(CX_CONNECTOR_EXCEPTION_INT);
	public static final ErrorCode CX_CURL_INIT = new ErrorCode(CX_CURL_INIT_INT);
	public static final ErrorCode CX_CURL_SETOPT = new ErrorCode(CX_CURL_SETOPT_INT);
	public static final ErrorCode CX_NO_POST_BODY = new ErrorCode(CX_NO_POST_BODY_INT);
	public static final ErrorCode CX_PARSE_ERROR = new ErrorCode(CX_PARSE_ERROR_INT);
	public static final ErrorCode CX_CURL_PERFORM = new ErrorCode(CX_CURL_PERFORM_INT);
	public static final ErrorCode CX_SERIAL_MISMATCH = new ErrorCode(CX_SERIAL_MISMATCH_INT);
	public static final ErrorCode CX_RESET_FAIL = new ErrorCode(CX_RESET_FAIL_INT);
	public static final ErrorCode CX_CURL_FORM = new ErrorCode(CX_CURL_FORM_INT);
	
	/**
	 * MACOSX_USB_WRITE_HANG has its own object and its own toString() case, outside every grouped
	 * block.
	 */
	public static final ErrorCode MACOSX_USB_WRITE_HANG = new ErrorCode(MACOSX_USB_WRITE_HANG_INT);

    /* Success codes */
	public static final ErrorCode NOERR = new ErrorCode(NOERR_INT);
	/**
	 * OK and SUCCESS are the same object as NOERR, so OK == NOERR holds and toString() on either
	 * returns NOERR; they must stay below NOERR, because a static initializer cannot name a field
	 * declared further down.
	 */
	public static final ErrorCode OK = NOERR;
	public static final ErrorCode SUCCESS = OK;

	/* General Errors */
	public static final ErrorCode GENERAL_ERR = new ErrorCode(GENERAL_ERR_INT);
	public static final ErrorCode CANCEL = new ErrorCode(CANCEL_INT);
	public static final ErrorCode TIMEOUT = new ErrorCode(TIMEOUT_INT);
	public static final ErrorCode IOERR = new ErrorCode(IOERR_INT);
	public static final ErrorCode INTERRUPT = new ErrorCode(INTERRUPT_INT);
	public static final ErrorCode PARAM_ERR = new ErrorCode(PARAM_ERR_INT);
	public static final ErrorCode UN_INIT_ERR = new ErrorCode(UN_INIT_ERR_INT);
	public static final ErrorCode NOMEM = new ErrorCode(NOMEM_INT);
	public static final ErrorCode CHAN_OPEN_FAIL = new ErrorCode(CHAN_OPEN_FAIL_INT);

	public static final ErrorCode FILE_NOT_FOUND = new ErrorCode(FILE_NOT_FOUND_INT);
	public static final ErrorCode SYNTAX_ERR = new ErrorCode(SYNTAX_ERR_INT);
	public static final ErrorCode NOT_FOUND = new ErrorCode(NOT_FOUND_INT);
	public static final ErrorCode USAGE_ERROR = new ErrorCode(USAGE_ERROR_INT);
	public static final ErrorCode BUSY_ERROR = new ErrorCode(BUSY_ERROR_INT);
	public static final ErrorCode INTERNAL_ERROR = new ErrorCode(INTERNAL_ERROR_INT);
	public static final ErrorCode NO_BANDS_FOUND = new ErrorCode(NO_BANDS_FOUND_INT);
	public static final ErrorCode MON_CONNECT_FAIL = new ErrorCode(MON_CONNECT_FAIL_INT);
	public static final ErrorCode MON_XFER_FAIL = new ErrorCode(MON_XFER_FAIL_INT);
	public static final ErrorCode LOST_ON_REBOOT = new ErrorCode(LOST_ON_REBOOT_INT);
	public static final ErrorCode FP_BOOT_TIMEOUT = new ErrorCode(FP_BOOT_TIMEOUT_INT);
	public static final ErrorCode NOMON_NOTPROG = new ErrorCode(NOMON_NOTPROG_INT);
	public static final ErrorCode OLD_FIRMWARE = new ErrorCode(OLD_FIRMWARE_INT);
	public static final ErrorCode COMM_FAILED = new ErrorCode(COMM_FAILED_INT);
	public static final ErrorCode CMD_ERROR = new ErrorCode(CMD_ERROR_INT);
	public static final ErrorCode HW_VER_DIFFER = new ErrorCode(HW_VER_DIFFER_INT);
	/**
	 * Code holding only a raw int can compare it with getCode() on these objects;
	 * EXCEPTION.getCode(), for example, returns -26.
	 */
	public static final ErrorCode EXCEPTION = new ErrorCode(EXCEPTION_INT);
	public static final ErrorCode PERMISSION_ERR = new ErrorCode(PERMISSION_ERR_INT);
	public static final ErrorCode OVERLAPPING = new ErrorCode(OVERLAPPING_INT);
	public static final ErrorCode NO_DATA = new ErrorCode(NO_DATA_INT);
	public static final ErrorCode UNSUPPORTED_DEVICE = new ErrorCode(UNSUPPORTED_DEVICE_INT);
	public static final ErrorCode UNSUPPORTED_OPERATION = new ErrorCode(UNSUPPORTED_OPERATION_INT);
	public static final ErrorCode PARSE_ERROR = new ErrorCode(PARSE_ERROR_INT);
	public static final ErrorCode SYSTEM_SERVICE_ERROR = new ErrorCode(SYSTEM_SERVICE_ERROR_INT);
	public static final ErrorCode SERVICE_UNAVAILABLE = new ErrorCode(SERVICE_UNAVAILABLE_INT);


	/* Protocol Errors */
	public static final ErrorCode NAK = new ErrorCode(NAK_INT);
	/**
	 * Like every ErrorCode field here, each protocol object is final, so the shared instances
	 * cannot be swapped out after class initialization.
	 */
	public static final ErrorCode BAD_CONTENT = new ErrorCode(BAD_CONTENT_INT);
	public static final ErrorCode AB_SVC_ERROR = new ErrorCode(AB_SVC_ERROR_INT);
	public static final ErrorCode BAD_RSP = new ErrorCode(BAD_RSP_INT);
	public static final ErrorCode CHECKSUM = new ErrorCode(CHECKSUM_INT);
	public static final ErrorCode BAD_HOST_TIME = new ErrorCode(BAD_HOST_TIME_INT);

	
	/* Service errors */
	public static final ErrorCode BAD_PROTOCOL = new ErrorCode(BAD_PROTOCOL_INT);
	public static final ErrorCode LOST_COMM = new ErrorCode(LOST_COMM_INT);
	public static final ErrorCode NOCOMM = new ErrorCode(NOCOMM_INT);
	public static final ErrorCode DB_ERROR = new ErrorCode(DB_ERROR_INT);
	public static final ErrorCode DB_ACCESS = new ErrorCode(DB_ACCESS_INT);
	

	/* Register errors */
	public static final ErrorCode REGISTER_INVALID = new ErrorCode(REGISTER_INVALID_INT);
	public static final ErrorCode REGISTER_WRITE_ONLY = new ErrorCode(REGISTER_WRITE_ONLY_INT);
	public static final ErrorCode REGISTER_READ_ONLY = new ErrorCode(REGISTER_READ_ONLY_INT);
	public static final ErrorCode REGISTER_BAD_KEY = new ErrorCode(REGISTER_BAD_KEY_INT);
	public static final ErrorCode REGISTER_COMMAND_FAILED = new ErrorCode(REGISTER_COMMAND_FAILED_INT);

	/**
	 * BAD_USER_CAL_STATE sits next to the register group but is not part of its range; its value
	 * is -300.
	 */
	public static final ErrorCode BAD_USER_CAL_STATE = new ErrorCode(BAD_USER_CAL_STATE_INT);
	

	/**
	 * File/DB objects, -400 to -409, are declared in the same order as their int values.
	 */
	public static final ErrorCode OPEN_FAIL = new ErrorCode(OPEN_FAIL_INT);
	public static final ErrorCode CLOSE_FAIL = new ErrorCode(CLOSE_FAIL_INT);
	public static final ErrorCode DELETE_FAIL = new ErrorCode(DELETE_FAIL_INT);
	public static final ErrorCode WRITE_FAIL = new ErrorCode(WRITE_FAIL_INT);
	public static final ErrorCode READ_FAIL = new ErrorCode(READ_FAIL_INT);
	public static final ErrorCode CURSOR_FAIL = new ErrorCode(CURSOR_FAIL_INT);
	public static final ErrorCode QUERY_FAIL = new ErrorCode(QUERY_FAIL_INT);
	public static final ErrorCode UPDATE_FAIL = new ErrorCode(UPDATE_FAIL_INT);
	public static final ErrorCode FILE_CORRUPT = new ErrorCode(FILE_CORRUPT_INT);
	public static final ErrorCode DATABASE_FULL = new ErrorCode(DATABASE_FULL_INT);

	
	/**
	 * ERROR_CODE holds the int this object stands for; it is final and set only in the
	 * constructor, so an object's code never changes.
	 */
	private final int ERROR_CODE;
	
	
	/**
	 * Returns the int value of this ErrorCode.
	 */
	public int getCode()
	{
		// Returns the stored int as is; for NOERR, OK and SUCCESS, which are one object, that is
		// 0.
		return ERROR_CODE;
	}
	
	
	/**
	 * The constructor is private, so the static fields here are the only instances and no caller
	 * can wrap an arbitrary int; this keeps every instance's value among the cases in toString().
	 */
	private ErrorCode(int error)
	{
		ERROR_CODE = error;
	}
	
	
	/**
	 * Get a String representation of this ErrorCode.
	 */
	@Override
	public String toString()
	{
		String answer = "";
		
		// Switching on the int matches each object by its compile-time value; for example, OK
		// holds 0, lands on the NOERR_INT case and returns NOERR.
		switch(ERROR_CODE)
		{
			/* CX errors */
			case CX_WX_ERROR_INT:
				// Each case returns the field's name, written out by hand, so renaming a field
				// leaves its text here unchanged; CX_WX_ERROR, 300, gives CX_WX_ERROR.
				answer = "CX_WX_ERROR";
				break;
			case CX_WORKER_KILLED_INT:
				answer = "CX_WORKER_KILLED";
				break;
			case CX_WORKER_EXCEPTION_INT:
				answer = "CX_WORKER_EXCEPTION";
				break;
			case CX_DEVICE_REMOVED_INT:
				answer = "CX_DEVICE_REMOVED";
				break;
			case CX_CONNECTOR_EXCEPTION_INT:
				answer = "CX_CONNECTOR_EXCEPTION";
				break;
			case CX_CURL_INIT_INT:
				answer = "CX_CURL_INIT";
				break;
			case CX_CURL_SETOPT_INT:
				answer = "CX_CURL_SETOPT";
				break;
			case CX_NO_POST_BODY_INT:
				answer = "CX_NO_POST_BODY";
				break;
			case CX_PARSE_ERROR_INT:
				answer = "CX_PARSE_ERROR";
				break;
			case CX_CURL_PERFORM_INT:
				answer = "CX_CURL_PERFORM";
				break;
			case CX_SERIAL_MISMATCH_INT:
				answer = "CX_SERIAL_MISMATCH";
				break;
			case CX_RESET_FAIL_INT:
				answer = "CX_RESET_FAIL";
				break;
			case CX_CURL_FORM_INT:
				answer = "CX_CURL_FORM";
				break;
			
			/* Mac OS X errors */
			case MACOSX_USB_WRITE_HANG_INT:
				answer = "MACOSX_USB_WRITE_HANG";
				break;
			
			/* Sync Thread errors */	
			case SYNC_THREAD_EXCEPTION_INT:
				answer = "SYNC_THREAD_EXCEPTION";
				break;
			
			/* Audio errors */
			case NOAUDIO_INT:
				// The audio cases cover all nine values, 100 to 108, in declaration order.
				answer = "NOAUDIO";
				break;
			case LOW_AUDIO_INT:
				answer = "LOW_AUDIO";
				break;
			case BAD_CHANPROT_INT:
				answer = "BAD_CHANPROT";
				break;
			case BAD_CHAN_ID_INT:
				answer = "BAD_CHAN_ID";
				break;
			case REPLUG_DEVICE_INT:
				answer = "REPLUG_DEVICE";
				break;
			case NOT_CONFIGURED_INT:
				answer = "NOT_CONFIGURED";
				break;
			case AUDIO_CONFIG_FAIL_INT:
				answer = "AUDIO_CONFIG_FAIL";
				break;
			case NO_AUDIO_DEVICE_INT:
				answer = "NO_AUDIO_DEVICE";
				break;	
			case NO_AUDIO_TONE_INT:	
				answer = "NO_AUDIO_TONE";
				break;
				
			/* General Errors */
			case NOERR_INT:
				// 0 has only this case; OK_INT and SUCCESS_INT cannot also be labels, since
				// duplicate case values do not compile, so every success object prints NOERR.
				answer = "NOERR";
				break;
			case GENERAL_ERR_INT:
				answer = "GENERAL_ERR";
				break;
			case CANCEL_INT:
				answer = "CANCEL";
				break;
			case TIMEOUT_INT:
				answer = "TIMEOUT";
				break;
			case IOERR_INT:
				answer = "IOERR";
				break;
			case INTERRUPT_INT:
				answer = "INTERRUPT";
				break;
			case PARAM_ERR_INT:
				answer = "PARAM_ERR";
				break;
			case UN_INIT_ERR_INT:
				answer = "UN_INIT_ERR";
				break;
			case NOMEM_INT:
				answer = "NOMEM";
				break;
			case CHAN_OPEN_FAIL_INT:
				answer = "CHAN_OPEN_FAIL";
				break;
			case FILE_NOT_FOUND_INT:
				answer = "FILE_NOT_FOUND";
				break;
			case SYNTAX_ERR_INT:
				answer = "SYNTAX_ERR";
				break;
			case NOT_FOUND_INT:
				answer = "NOT_FOUND";
				break;
			case USAGE_ERROR_INT:
				answer = "USAGE_ERROR";
				break;
			case BUSY_ERROR_INT:
				answer = "BUSY_ERROR";
				break;
			case INTERNAL_ERROR_INT:
				answer = "INTERNAL_ERROR";
				break;
			case NO_BANDS_FOUND_INT:
				answer = "NO_BANDS_FOUND";
				break;
			case MON_CONNECT_FAIL_INT:
				answer = "MON_CONNECT_FAIL";
				break;
			case MON_XFER_FAIL_INT:
				answer = "MON_XFER_FAIL";
				break;
			case LOST_ON_REBOOT_INT:
				answer = "LOST_ON_REBOOT";
				break;
			case FP_BOOT_TIMEOUT_INT:
				answer = "FP_BOOT_TIMEOUT";
				break;
			case NOMON_NOTPROG_INT:
				answer = "NOMON_NOTPROG";
				break;
			case OLD_FIRMWARE_INT:
				answer = "OLD_FIRMWARE";
				break;
			case COMM_FAILED_INT:
				answer = "COMM_FAILED";
				break;
			case CMD_ERROR_INT:
				answer = "CMD_ERROR";
				break;
			case HW_VER_DIFFER_INT:
				answer = "HW_VER_DIFFER";
				break;
			case EXCEPTION_INT:
				answer = "EXCEPTION";
				break;
			case PERMISSION_ERR_INT:
				answer = "PERMISSION_ERR";
				break;
			case OVERLAPPING_INT:
				answer = "OVERLAPPING";
				break;
			case NO_DATA_INT:
				answer = "NO_DATA";
				break;
			case UNSUPPORTED_DEVICE_INT:
				answer = "UNSUPPORTED_DEVICE";
				break;
			case UNSUPPORTED_OPERATION_INT:
				answer = "UNSUPPORTED_OPERATION";
				break;
			case PARSE_ERROR_INT:
				answer = "PARSE_ERROR";
				break;
			case SYSTEM_SERVICE_ERROR_INT:
				answer = "SYSTEM_SERVICE_ERROR";
				break;
			case SERVICE_UNAVAILABLE_INT:
				answer = "SERVICE_UNAVAILABLE";
				break;
			
			/* Protocol Errors */
			case NAK_INT:
				// Protocol cases cover -100 to -105.
				answer = "NAK";
				break;
			case BAD_CONTENT_INT:
				answer = "BAD_CONTENT";
				break;
			case AB_SVC_ERROR_INT:
				answer = "AB_SVC_ERROR";
				break;
			case BAD_RSP_INT:
				answer = "BAD_RSP";
				break;
			case CHECKSUM_INT:
				answer = "CHECKSUM";
				break;
			case BAD_HOST_TIME_INT:
				answer = "BAD_HOST_TIME";
				break;
			
			// The file/DB cases are not in numeric order; order does not change which case
			// matches, because every label is a distinct value.
			case UPDATE_FAIL_INT:
				answer = "UPDATE_FAIL";
				break;
			case WRITE_FAIL_INT:
				answer = "WRITE_FAIL"; 
				break;
			case QUERY_FAIL_INT:
				answer = "QUERY_FAIL"; 
				break;
			case READ_FAIL_INT:
				answer = "READ_FAIL"; 
				break;
			case OPEN_FAIL_INT:
				answer = "OPEN_FAIL"; 
				break;
			case FILE_CORRUPT_INT:
				answer = "FILE_CORRUPT"; 
				break;
			case DELETE_FAIL_INT:
				answer = "DELETE_FAIL"; 
				break;
			case CLOSE_FAIL_INT:
				answer = "CLOSE_FAIL"; 
				break;
			case CURSOR_FAIL_INT:
				answer = "CURSOR_FAIL"; 
				break;

			/* Service errors */
			case BAD_PROTOCOL_INT:
				// Service cases, -200 to -204, come after the file/DB cases here even though their
				// values lie above them.
				answer = "BAD_PROTOCOL";
				break;
			case LOST_COMM_INT:
				answer = "LOST_COMM";
				break;
			case NOCOMM_INT:
				answer = "NOCOMM";
				break;
			case DB_ERROR_INT:
				answer = "DB_ERROR";
				break;
			case DB_ACCESS_INT:
				answer = "DB_ACCESS";
				break;
			
			/* Register errors */
			case REGISTER_INVALID_INT:
				// Register cases cover -1000 to -1004, the same values callers may also match
				// directly through the public ints.
				answer = "REGISTER_INVALID";
				break;
			case REGISTER_WRITE_ONLY_INT:
				answer = "REGISTER_WRITE_ONLY";
				break;
			case REGISTER_READ_ONLY_INT:
				answer = "REGISTER_READ_ONLY";
				break;
			case REGISTER_BAD_KEY_INT:
				answer = "REGISTER_BAD_KEY";
				break;
			case REGISTER_COMMAND_FAILED_INT:
				answer = "REGISTER_COMMAND_FAILED";
				break;
				
			// BAD_USER_CAL_STATE_INT and DATABASE_FULL_INT close the list; with them, each
			// ErrorCode declared above has a case.
			case BAD_USER_CAL_STATE_INT:
				answer = "BAD_USER_CAL_STATE";
				break;
			case DATABASE_FULL_INT:
				answer = "DATABASE_FULL";
				break;
			
			// An int with no case throws java.lang.Error instead of returning a fallback string,
			// so a new ErrorCode constant needs a case here or printing it fails at run time.
			default:
				throw new Error("Unknown error code!");
		}
		
		// At this point answer has always been set by a matched case, since the default throws.
		return answer;
	}
}
