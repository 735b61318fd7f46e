/*
 * Defines a closed set of error-code objects in the typesafe-enum style: a final class with a
 * private constructor, each object wrapping one int. Every code exists twice, as a plain int
 * constant and as a public static final instance built from that int. The int constants serve as
 * case labels in two switches. One, in getErrorFromCode, turns an int back into its shared
 * instance; the other, in toString, turns an instance into its name plus number. Adding a code
 * means four edits: the int constant, the instance, and a case in each switch.
 */
package com.telnonex.synchromesh;

/**
 * Typesafe enum for error codes. Includes methods to get the error code int,
 * and also to get an ErrorCode from an int.
 */
public final class ErrorCode {

	// USB write hang on Mac OS X
	public static final int MACOSX_USB_WRITE_HANG_INT = 225;

	// Exception in the sync thread
	public static final int SYNC_THREAD_EXCEPTION_INT = 200;

	// Volume control override
	public static final int VOLUME_OVERRIDE_INT = 150;

	// Channel and audio error codes
	public static final int BAD_CHAN_ID_INT = 103;
	/**
	 * Each int constant is static final with a literal initializer, so it is a compile-time
	 * constant that the two switches can use as a case label. Values must stay unique across every
	 * group: two constants with the same value would give duplicate case labels, and the class
	 * would not compile.
	 */
	public static final int BAD_CHANPROT_INT = 102;
	public static final int LOW_AUDIO_INT = 101;
	/**
	 * These audio and channel codes, together with 150, 200 and 225 above, are the only values
	 * above zero. All others are negative, and zero alone is NOERR.
	 */
	public static final int NOAUDIO_INT = 100;

	// General errors
	public static final int NOERR_INT = 0;
	/**
	 * General errors count down one step at a time from -1 to -32, with no gaps. A new general
	 * error therefore takes -33, which is still clear of the band protocol block that starts at
	 * -100.
	 */
	public static final int GENERAL_ERR_INT = -1;
	public static final int CANCEL_INT = -2;
	public static final int TIMEOUT_INT = -3;
	public static final int IOERR_INT = -4;
	public static final int INTERRUPT_INT = -5;
	public static final int PARAM_ERR_INT = -6;
	public static final int UN_INIT_ERR_INT = -7;
	public static final int NOMEM_INT = -8;		// Signals out of memory
	public static final int CHAN_OPEN_FAIL_INT = -9;
	public static final int FILE_NOT_FOUND_INT = -10;
	public static final int SYNTAX_ERR_INT = -11;
	public static final int NOT_FOUND_INT = -12;
	public static final int USAGE_ERROR_INT = -13;
	public static final int BUSY_ERROR_INT = -14;
	public static final int INTERNAL_ERROR_INT = -15;
	public static final int NO_BANDS_FOUND_INT = -16;
	public static final int MON_CONNECT_FAIL_INT = -17;
	public static final int MON_XFER_FAIL_INT = -18;
	public static final int LOST_ON_REBOOT_INT = -19;
	public static final int FP_BOOT_TIMEOUT_INT = -20;
	public static final int NOMON_NOTPROG_INT = -21;
	public static final int OLD_FIRMWARE_INT = -22;
	public static final int COMM_FAILED_INT = -23;
	public static final int CMD_ERROR_INT = -24;
	public static final int HW_VER_DIFFER_INT = -25;
	public static final int EXCEPTION_INT = -26;
	public static final int TEST_FAILED_INT = -27;
	public static final int OVERLAPPING_INT = -28;
	public static final int NO_DATA_INT = -29;
	public static final int UNSUPPORTED_DEVICE_INT = -30;
	public static final int UNSUPPORTED_OPERATION_INT = -31;
	/**
	 * PARSE_ERROR_INT is the lowest value in the general group. Each later group starts on its own
	 * boundary, so the groups can grow without touching each other's numbers.
	 */
	public static final int PARSE_ERROR_INT = -32;

	// Band Protocol errors
	public static final int NAK_INT = -100;
	/**
	 * Band protocol errors fill -100 to -105. Their hundred block keeps them apart from the
	 * general group (ending at -32) and the synchromesh group (starting at -200).
	 */
	public static final int BAD_CONTENT_INT = -101;
	public static final int AB_SVC_ERROR_INT = -102;
	public static final int BAD_RSP_INT = -103;
	public static final int CHECKSUM_INT = -104;
	public static final int BAD_HOST_TIME_INT = -105;

	// Synchromesh protocol errors
	public static final int BAD_PROTOCOL_INT = -200;
	/**
	 * Synchromesh protocol errors run from -200 to -203. The user calibration group holds only
	 * -300, so neither group is near the next boundary.
	 */
	public static final int LOST_COMM_INT = -201;
	public static final int NOCOMM_INT = -202;
	public static final int DB_ERROR_INT = -203;

	// User calibration errors
	public static final int BAD_USER_CAL_STATE_INT = -300;

	// Database errors
	public static final int OPEN_FAIL_INT = -400;
	/**
	 * Database errors fill -400 to -407 in steps of one. They share no values with DB_ERROR_INT
	 * (-203), which belongs to the synchromesh group.
	 */
	public static final int CLOSE_FAIL_INT = -401;
	public static final int DELETE_FAIL_INT = -402;
	public static final int WRITE_FAIL_INT = -403;
	public static final int READ_FAIL_INT = -404;
	public static final int CURSOR_FAIL_INT = -405;
	public static final int QUERY_FAIL_INT = -406;
	public static final int UPDATE_FAIL_INT = -407;

	// FP DFU errors
	public static final int DFU_FP_PACKAGE_INCOMPLETE_INT = -500;
	/**
	 * FP DFU errors occupy -500 to -508. The TI block starts at -525, so this group can grow
	 * through -524 before it would clash with a TI value.
	 */
	public static final int DFU_FP_UNKOWN_COMMAND_INT = -501;
	public static final int DFU_FP_BAD_RESET_VECTOR_INT = -502;
	public static final int DFU_FP_CRC_FAIL_INT = -503;
	public static final int DFU_FP_MEMCMP_FAIL_INT = -504;
	public static final int DFU_FP_EXPECTED_SIGN_ON_INT = -505;
	public static final int DFU_FP_NO_BSL_SIGN_ON_INT = -506;
	public static final int DFU_FP_NO_APP_SIGN_ON_INT = -507;
	public static final int DFU_FP_UNEXPECTED_APP_SIGN_ON_INT = -508;
	
	// TI DFU errors
	public static final int DFU_TI_TOO_BIG_FOR_BUFF_INT = -525;
	/**
	 * TI DFU errors occupy -525 to -533. The FP boot block starts at -550, which leaves -534 to
	 * -549 unused between them.
	 */
	public static final int DFU_TI_UNKNOWN_COMMAND_INT = -526;
	public static final int DFU_TI_WRITE_FORBIDDEN_INT = -527;
	public static final int DFU_TI_PASSWORD_ERROR_INT = -528;
	public static final int DFU_TI_BSL_LOCKED_INT = -529;
	public static final int DFU_TI_VOLTAGE_CHANGE_DURING_PROGRAM_INT = -530;
	public static final int DFU_TI_FLASH_FAIL_BIT_SET_INT = -531;
	public static final int DFU_TI_FLASH_WRITE_CHECK_FAIL_INT = -532;
	public static final int DFU_TI_EXPECTED_SIGN_ON_INT = -533;
	
	// FP boot errors
	public static final int FPBOOT_WRITE_DATA_FAIL_INT = -550;
	/**
	 * FP boot errors occupy -550 to -559, the lowest values defined here.
	 */
	public static final int FPBOOT_READ_DATA_FAIL_INT = -551;
	public static final int FPBOOT_STORE_SET_FAIL_INT = -552;
	public static final int FPBOOT_STORE_OPEN_FAIL_INT = -553;
	public static final int FPBOOT_STORE_RESET_FAIL_INT = -554;
	public static final int FPBOOT_STORE_TELL_FAIL_INT = -555;
	public static final int FPBOOT_STORE_SEEK_FAIL_INT = -556;
	public static final int FPBOOT_STORE_CLOSE_FAIL_INT = -557;
	public static final int FPBOOT_VALIDATE_FAIL_INT = -558;
	public static final int FPBOOT_ACTIVATE_FAIL_INT = -559;
	
	/**
	 * Each instance is built once during class initialization from its int constant. The
	 * constructor is private and the class is final, so these fields are the only ErrorCode
	 * objects that exist. Callers can therefore compare them with ==, since the class does not
	 * override equals.
	 */
	public static final ErrorCode MACOSX_USB_WRITE_HANG = new ErrorCode( MACOSX_USB_WRITE_HANG_INT );

	public static final ErrorCode SYNC_THREAD_EXCEPTION = new ErrorCode( SYNC_THREAD_EXCEPTION_INT );

	/**
	 * The instances follow the same grouping as the int constants, so a missing instance for a new
	 * constant is easy to spot by comparing the two blocks.
	 */
	public static final ErrorCode VOLUME_OVERRIDE = new ErrorCode( VOLUME_OVERRIDE_INT );		// Volume Control

	public static final ErrorCode BAD_CHAN_ID = new ErrorCode( BAD_CHAN_ID_INT );
	public static final ErrorCode BAD_CHANPROT = new ErrorCode( BAD_CHANPROT_INT );
	public static final ErrorCode LOW_AUDIO = new ErrorCode( LOW_AUDIO_INT );
	public static final ErrorCode NOAUDIO = new ErrorCode(  NOAUDIO_INT );

	// General errors
	public static final ErrorCode NOERR = new ErrorCode( NOERR_INT );
	/**
	 * Each instance in this block mirrors one constant from the general group above, from NOERR
	 * (0) down to PARSE_ERROR (-32).
	 */
	public static final ErrorCode GENERAL_ERR = new ErrorCode( GENERAL_ERR_INT );
	public static final ErrorCode CANCEL = new ErrorCode( CANCEL_INT );
	public static final ErrorCode TIMEOUT = new ErrorCode( TIMEOUT_INT );
	public static final ErrorCode IOERR = new ErrorCode( IOERR_INT );
	public static final ErrorCode INTERRUPT = new ErrorCode( INTERRUPT_INT );
	public static final ErrorCode PARAM_ERR = new ErrorCode( PARAM_ERR_INT );
	public static final ErrorCode UN_INIT_ERR = new ErrorCode( UN_INIT_ERR_INT );
	public static final ErrorCode NOMEM = new ErrorCode( NOMEM_INT );
	public static final ErrorCode CHAN_OPEN_FAIL = new ErrorCode( CHAN_OPEN_FAIL_INT );
	public static final ErrorCode FILE_NOT_FOUND = new ErrorCode( FILE_NOT_FOUND_INT );
	public static final ErrorCode SYNTAX_ERR = new ErrorCode( SYNTAX_ERR_INT );
	public static final ErrorCode NOT_FOUND = new ErrorCode( NOT_FOUND_INT );
	public static final ErrorCode USAGE_ERROR = new ErrorCode( USAGE_ERROR_INT );
	public static final ErrorCode BUSY_ERROR = new ErrorCode( BUSY_ERROR_INT );
	public static final ErrorCode INTERNAL_ERROR = new ErrorCode( INTERNAL_ERROR_INT );
	public static final ErrorCode NO_BANDS_FOUND = new ErrorCode( NO_BANDS_FOUND_INT );
	public static final ErrorCode MON_CONNECT_FAIL = new ErrorCode( MON_CONNECT_FAIL_INT );
	public static final ErrorCode MON_XFER_FAIL = new ErrorCode( MON_XFER_FAIL_INT );
	public static final ErrorCode LOST_ON_REBOOT = new ErrorCode( LOST_ON_REBOOT_INT );
	public static final ErrorCode FP_BOOT_TIMEOUT = new ErrorCode( FP_BOOT_TIMEOUT_INT );
	public static final ErrorCode NOMON_NOTPROG = new ErrorCode( NOMON_NOTPROG_INT );
	public static final ErrorCode OLD_FIRMWARE = new ErrorCode( OLD_FIRMWARE_INT );
	public static final ErrorCode COMM_FAILED = new ErrorCode( COMM_FAILED_INT );
	public static final ErrorCode CMD_ERROR = new ErrorCode( CMD_ERROR_INT );
	public static final ErrorCode HW_VER_DIFFER = new ErrorCode( HW_VER_DIFFER_INT );
	public static final ErrorCode EXCEPTION = new ErrorCode( EXCEPTION_INT );
	public static final ErrorCode TEST_FAILED = new ErrorCode( TEST_FAILED_INT );
	public static final ErrorCode OVERLAPPING = new ErrorCode( OVERLAPPING_INT );
	public static final ErrorCode NO_DATA = new ErrorCode ( NO_DATA_INT );
	public static final ErrorCode UNSUPPORTED_DEVICE = new ErrorCode( UNSUPPORTED_DEVICE_INT );
	public static final ErrorCode UNSUPPORTED_OPERATION = new ErrorCode( UNSUPPORTED_OPERATION_INT );
	public static final ErrorCode PARSE_ERROR = new ErrorCode( PARSE_ERROR_INT );

	// Band Protocol errors
	public static final ErrorCode NAK = new ErrorCode( NAK_INT );
	/**
	 * The band protocol instances wrap -101 to -105 in declaration order. NAK, the first of the
	 * group, wraps -100.
	 */
	public static final ErrorCode BAD_CONTENT = new ErrorCode( BAD_CONTENT_INT );
	public static final ErrorCode AB_SVC_ERROR = new ErrorCode( AB_SVC_ERROR_INT );
	public static final ErrorCode BAD_RSP = new ErrorCode( BAD_RSP_INT );
	public static final ErrorCode CHECKSUM = new ErrorCode( CHECKSUM_INT );
	public static final ErrorCode BAD_HOST_TIME = new ErrorCode( BAD_HOST_TIME_INT );

	// Synchromesh protocol errors
	public static final ErrorCode BAD_PROTOCOL = new ErrorCode( BAD_PROTOCOL_INT );
	public static final ErrorCode LOST_COMM = new ErrorCode( LOST_COMM_INT );
	public static final ErrorCode NOCOMM = new ErrorCode( NOCOMM_INT );
	public static final ErrorCode DB_ERROR = new ErrorCode( DB_ERROR_INT );

	// User calibration errors
	public static final ErrorCode BAD_USER_CAL_STATE = new ErrorCode( BAD_USER_CAL_STATE_INT );

	// Database errors
	public static final ErrorCode OPEN_FAIL = new ErrorCode( OPEN_FAIL_INT );
	/**
	 * The database instances wrap -401 to -407. OPEN_FAIL, the first of the group, wraps -400.
	 */
	public static final ErrorCode CLOSE_FAIL = new ErrorCode( CLOSE_FAIL_INT );
	public static final ErrorCode DELETE_FAIL = new ErrorCode( DELETE_FAIL_INT );
	public static final ErrorCode WRITE_FAIL = new ErrorCode( WRITE_FAIL_INT );
	public static final ErrorCode READ_FAIL = new ErrorCode( READ_FAIL_INT );
	public static final ErrorCode CURSOR_FAIL = new ErrorCode( CURSOR_FAIL_INT );
	public static final ErrorCode QUERY_FAIL = new ErrorCode( QUERY_FAIL_INT );
	public static final ErrorCode UPDATE_FAIL = new ErrorCode( UPDATE_FAIL_INT );

	// FP DFU errors
	public static final ErrorCode DFU_FP_PACKAGE_INCOMPLETE = new ErrorCode( DFU_FP_PACKAGE_INCOMPLETE_INT );
	/**
	 * The FP DFU instances, -501 to -508, follow their constants one for one.
	 */
	public static final ErrorCode DFU_FP_UNKOWN_COMMAND = new ErrorCode( DFU_FP_UNKOWN_COMMAND_INT );
	public static final ErrorCode DFU_FP_BAD_RESET_VECTOR = new ErrorCode( DFU_FP_BAD_RESET_VECTOR_INT );
	public static final ErrorCode DFU_FP_CRC_FAIL = new ErrorCode( DFU_FP_CRC_FAIL_INT );
	public static final ErrorCode DFU_FP_MEMCMP_FAIL = new ErrorCode( DFU_FP_MEMCMP_FAIL_INT );
	public static final ErrorCode DFU_FP_EXPECTED_SIGN_ON = new ErrorCode( DFU_FP_EXPECTED_SIGN_ON_INT );
	public static final ErrorCode DFU_FP_NO_BSL_SIGN_ON = new ErrorCode( DFU_FP_NO_BSL_SIGN_ON_INT );
	public static final ErrorCode DFU_FP_NO_APP_SIGN_ON = new ErrorCode( DFU_FP_NO_APP_SIGN_ON_INT );
	public static final ErrorCode DFU_FP_UNEXPECTED_APP_SIGN_ON = new ErrorCode( DFU_FP_UNEXPECTED_APP_SIGN_ON_INT );
	
	// TI DFU errors
	public static final ErrorCode DFU_TI_TOO_BIG_FOR_BUFF = new ErrorCode( DFU_TI_TOO_BIG_FOR_BUFF_INT );
	/**
	 * The TI DFU instances, -526 to -533, follow their constants one for one.
	 */
	public static final ErrorCode DFU_TI_UNKNOWN_COMMAND = new ErrorCode( DFU_TI_UNKNOWN_COMMAND_INT );
	public static final ErrorCode DFU_TI_WRITE_FORBIDDEN = new ErrorCode( DFU_TI_WRITE_FORBIDDEN_INT );
	public static final ErrorCode DFU_TI_PASSWORD_ERROR = new ErrorCode( DFU_TI_PASSWORD_ERROR_INT );
	public static final ErrorCode DFU_TI_BSL_LOCKED = new ErrorCode( DFU_TI_BSL_LOCKED_INT );
	public static final ErrorCode DFU_TI_VOLTAGE_CHANGE_DURING_PROGRAM = new ErrorCode( DFU_TI_VOLTAGE_CHANGE_DURING_PROGRAM_INT );
	public static final ErrorCode DFU_TI_FLASH_FAIL_BIT_SET = new ErrorCode( DFU_TI_FLASH_FAIL_BIT_SET_INT );
	public static final ErrorCode DFU_TI_FLASH_WRITE_CHECK_FAIL = new ErrorCode( DFU_TI_FLASH_WRITE_CHECK_FAIL_INT );
	public static final ErrorCode DFU_TI_EXPECTED_SIGN_ON = new ErrorCode( DFU_TI_EXPECTED_SIGN_ON_INT );
	
	// FP boot errors
	public static final ErrorCode FPBOOT_WRITE_DATA_FAIL = new ErrorCode( FPBOOT_WRITE_DATA_FAIL_INT );
	/**
	 * The FP boot instances run down to -559. FPBOOT_ACTIVATE_FAIL is the last instance declared.
	 */
	public static final ErrorCode FPBOOT_READ_DATA_FAIL = new ErrorCode( FPBOOT_READ_DATA_FAIL_INT );
	public static final ErrorCode FPBOOT_STORE_SET_FAIL = new ErrorCode( FPBOOT_STORE_SET_FAIL_INT );
	public static final ErrorCode FPBOOT_STORE_OPEN_FAIL = new ErrorCode( FPBOOT_STORE_OPEN_FAIL_INT );
	public static final ErrorCode FPBOOT_STORE_RESET_FAIL = new ErrorCode( FPBOOT_STORE_RESET_FAIL_INT );
	public static final ErrorCode FPBOOT_STORE_TELL_FAIL = new ErrorCode( FPBOOT_STORE_TELL_FAIL_INT );
	public static final ErrorCode FPBOOT_STORE_SEEK_FAIL = new ErrorCode( FPBOOT_STORE_SEEK_FAIL_INT );
	public static final ErrorCode FPBOOT_STORE_CLOSE_FAIL = new ErrorCode( FPBOOT_STORE_CLOSE_FAIL_INT );
	public static final ErrorCode FPBOOT_VALIDATE_FAIL = new ErrorCode( FPBOOT_VALIDATE_FAIL_INT );
	public static final ErrorCode FPBOOT_ACTIVATE_FAIL = new ErrorCode( FPBOOT_ACTIVATE_FAIL_INT );

	// Return error code value
	public int getCode() {
		// getCode returns the int passed to the constructor. For example, CHECKSUM.getCode() gives
		// -104. toString calls it both to pick the name and to append the number.
		return ERROR_CODE;
	}

	/**
	 * The code is final and is set only in the constructor, so an instance never changes after
	 * creation. That is what lets one shared object stand for a code everywhere.
	 */
	private final int ERROR_CODE;

	/**
	 * The constructor is private, so new codes can only be added by declaring another static field
	 * in this class, never by callers.
	 */
	private ErrorCode( int errorCode ) {
		ERROR_CODE = errorCode;
	}

	// Return error code value
	public int value() {
		// value returns the same field as getCode, so the two methods are interchangeable.
		return ERROR_CODE;
	}

	// Unknown codes map to NOERR
	public static ErrorCode getErrorFromCode( int code ) {
		// The null starting value never reaches the caller: every case and the default branch
		// assign an instance, so the method always returns a non-null ErrorCode.
		ErrorCode errCode = null;
		
		// The lookup returns the shared static instance rather than building a new one. So
		// getErrorFromCode(-104) == CHECKSUM holds, and a code read as an int keeps working with
		// identity comparisons.
		switch( code ){
			case NOERR_INT:
				errCode = NOERR;
				break;
			case GENERAL_ERR_INT:
				errCode = GENERAL_ERR;
				break;
			case CANCEL_INT:
				errCode = CANCEL;
				break;
			case TIMEOUT_INT:
				errCode = TIMEOUT;
				break;
			case IOERR_INT:
				errCode = IOERR;
				break;
			case INTERRUPT_INT:
				errCode = INTERRUPT;
				break;
			case PARAM_ERR_INT:
				errCode = PARAM_ERR;
				break;
			case UN_INIT_ERR_INT:
				errCode = UN_INIT_ERR;
				break;
			case NOMEM_INT:
				errCode = NOMEM;
				break;
			case CHAN_OPEN_FAIL_INT:
				errCode = CHAN_OPEN_FAIL;
				break;
			case FILE_NOT_FOUND_INT:
				errCode = FILE_NOT_FOUND;
				break;
			case SYNTAX_ERR_INT:
				errCode = SYNTAX_ERR;
				break;
			case NOT_FOUND_INT:
				errCode = NOT_FOUND;
				break;
			case USAGE_ERROR_INT:
				errCode = USAGE_ERROR;
				break;
			case BUSY_ERROR_INT:
				errCode = BUSY_ERROR;
				break;
			case INTERNAL_ERROR_INT:
				errCode = INTERNAL_ERROR;
				break;
			case NO_BANDS_FOUND_INT:
				errCode = NO_BANDS_FOUND;
				break;
			case MON_CONNECT_FAIL_INT:
				errCode = MON_CONNECT_FAIL;
				break;
			case MON_XFER_FAIL_INT:
				errCode = MON_XFER_FAIL;
				break;
			case LOST_ON_REBOOT_INT:
				errCode = LOST_ON_REBOOT;
				break;
			case FP_BOOT_TIMEOUT_INT:
				errCode = FP_BOOT_TIMEOUT;
				break;
			case NOMON_NOTPROG_INT:
				errCode = NOMON_NOTPROG;
				break;
			case OLD_FIRMWARE_INT:
				errCode = OLD_FIRMWARE;
				break;
			case COMM_FAILED_INT:
				errCode = COMM_FAILED;
				break;
			case CMD_ERROR_INT:
				errCode = CMD_ERROR;
				break;
			case HW_VER_DIFFER_INT:
				errCode = HW_VER_DIFFER;
				break;
			case EXCEPTION_INT:
				errCode = EXCEPTION;
				break;
			case TEST_FAILED_INT:
				errCode = TEST_FAILED;
				break;
			case OVERLAPPING_INT:
				errCode = OVERLAPPING;
				break;
			case NO_DATA_INT:
				errCode = NO_DATA;
				break;
			case UNSUPPORTED_DEVICE_INT:
				errCode = UNSUPPORTED_DEVICE;
				break;
			case UNSUPPORTED_OPERATION_INT:
				errCode = UNSUPPORTED_OPERATION;
				break;
			case PARSE_ERROR_INT:
				errCode = PARSE_ERROR;
				break;
			case NAK_INT:
				errCode = NAK;
				break;
			case BAD_CONTENT_INT:
				errCode = BAD_CONTENT;
				break;
			case AB_SVC_ERROR_INT:
				errCode = AB_SVC_ERROR;
				break;
			case BAD_RSP_INT:
				errCode = BAD_RSP;
				break;
			case CHECKSUM_INT:
				errCode = CHECKSUM;
				break;
			case BAD_HOST_TIME_INT:
				errCode = BAD_HOST_TIME;
				break;
			case BAD_PROTOCOL_INT:
				errCode = BAD_PROTOCOL;
				break;
			case LOST_COMM_INT:
				errCode = LOST_COMM;
				break;
			case NOCOMM_INT:
				errCode = NOCOMM;
				break;
			case DB_ERROR_INT:
				errCode = DB_ERROR;
				break;
			case OPEN_FAIL_INT:
				errCode = OPEN_FAIL;
				break;
			case CLOSE_FAIL_INT:
				errCode = CLOSE_FAIL;
				break;
			case DELETE_FAIL_INT:
				errCode = DELETE_FAIL;
				break;
			case WRITE_FAIL_INT:
				errCode = WRITE_FAIL;
				break;
			case READ_FAIL_INT:
				errCode = READ_FAIL;
				break;
			case CURSOR_FAIL_INT:
				errCode = CURSOR_FAIL;
				break;
			case QUERY_FAIL_INT:
				errCode = QUERY_FAIL;
				break;
			case UPDATE_FAIL_INT:
				errCode = UPDATE_FAIL;
				break;
			case DFU_FP_PACKAGE_INCOMPLETE_INT:
				errCode = DFU_FP_PACKAGE_INCOMPLETE;
				break;
			case DFU_FP_UNKOWN_COMMAND_INT:
				errCode = DFU_FP_UNKOWN_COMMAND;
				break;
			case DFU_FP_BAD_RESET_VECTOR_INT:
				errCode = DFU_FP_BAD_RESET_VECTOR;
				break;
			case DFU_FP_CRC_FAIL_INT:
				errCode = DFU_FP_CRC_FAIL;
				break;
			case DFU_FP_MEMCMP_FAIL_INT:
				errCode = DFU_FP_MEMCMP_FAIL;
				break;
			case DFU_FP_EXPECTED_SIGN_ON_INT:
				errCode = DFU_FP_EXPECTED_SIGN_ON;
				break;
			case DFU_FP_NO_BSL_SIGN_ON_INT:
				errCode = DFU_FP_NO_BSL_SIGN_ON;
				break;
			case DFU_FP_NO_APP_SIGN_ON_INT:
				errCode = DFU_FP_NO_APP_SIGN_ON;
				break;
			case DFU_FP_UNEXPECTED_APP_SIGN_ON_INT:
				errCode = DFU_FP_UNEXPECTED_APP_SIGN_ON;
				break;
			case DFU_TI_TOO_BIG_FOR_BUFF_INT:
				errCode = DFU_TI_TOO_BIG_FOR_BUFF;
				break;
			case DFU_TI_UNKNOWN_COMMAND_INT:
				errCode = DFU_TI_UNKNOWN_COMMAND;
				break;
			case DFU_TI_WRITE_FORBIDDEN_INT:
				errCode = DFU_TI_WRITE_FORBIDDEN;
				break;
			case DFU_TI_PASSWORD_ERROR_INT:
				errCode = DFU_TI_PASSWORD_ERROR;
				break;
			case DFU_TI_BSL_LOCKED_INT:
				errCode = DFU_TI_BSL_LOCKED;
				break;
			case DFU_TI_VOLTAGE_CHANGE_DURING_PROGRAM_INT:
				errCode = DFU_TI_VOLTAGE_CHANGE_DURING_PROGRAM;
				break;
			case DFU_TI_FLASH_FAIL_BIT_SET_INT:
				errCode = DFU_TI_FLASH_FAIL_BIT_SET;
				break;
			case DFU_TI_FLASH_WRITE_CHECK_FAIL_INT:
				errCode = DFU_TI_FLASH_WRITE_CHECK_FAIL;
				break;
			case DFU_TI_EXPECTED_SIGN_ON_INT:
				errCode = DFU_TI_EXPECTED_SIGN_ON;
				break;
			case FPBOOT_WRITE_DATA_FAIL_INT:
				errCode = FPBOOT_WRITE_DATA_FAIL;
				break;
			case FPBOOT_READ_DATA_FAIL_INT:
				errCode = FPBOOT_READ_DATA_FAIL;
				break;
			case FPBOOT_STORE_SET_FAIL_INT:
				errCode = FPBOOT_STORE_SET_FAIL;
				break;
			case FPBOOT_STORE_OPEN_FAIL_INT:
				errCode = FPBOOT_STORE_OPEN_FAIL;
				break;
			case FPBOOT_STORE_RESET_FAIL_INT:
				errCode = FPBOOT_STORE_RESET_FAIL;
				break;
			case FPBOOT_STORE_TELL_FAIL_INT:
				errCode = FPBOOT_STORE_TELL_FAIL;
				break;
			case FPBOOT_STORE_SEEK_FAIL_INT:
				errCode = FPBOOT_STORE_SEEK_FAIL;
				break;
			case FPBOOT_STORE_CLOSE_FAIL_INT:
				errCode = FPBOOT_STORE_CLOSE_FAIL;
				break;
			case FPBOOT_VALIDATE_FAIL_INT:
				errCode = FPBOOT_VALIDATE_FAIL;
				break;
			case FPBOOT_ACTIVATE_FAIL_INT:
				errCode = FPBOOT_ACTIVATE_FAIL;
				break;
			// The calibration and positive codes are matched after the negative groups. Case order
			// in a switch does not change which branch is taken, so new cases may go anywhere.
			case BAD_USER_CAL_STATE_INT:
				errCode = BAD_USER_CAL_STATE;
				break;
			case VOLUME_OVERRIDE_INT:
				errCode = VOLUME_OVERRIDE;
				break;
			case SYNC_THREAD_EXCEPTION_INT:
				errCode = SYNC_THREAD_EXCEPTION;
				break;
			case MACOSX_USB_WRITE_HANG_INT:
				errCode = MACOSX_USB_WRITE_HANG;
				break;
			case BAD_CHAN_ID_INT:
				errCode = BAD_CHAN_ID;
				break;				
			case BAD_CHANPROT_INT:
				errCode = BAD_CHANPROT;
				break;
			case LOW_AUDIO_INT:
				errCode = LOW_AUDIO;
				break;
			case NOAUDIO_INT:
				errCode = NOAUDIO;
				break;
			// Any int without a case lands here. For example, getErrorFromCode(42) returns NOERR,
			// whose getCode is 0, so the original number is not kept. A code added without a case
			// here would read back as NOERR.
			default:
				errCode = NOERR;
				break;
		}
		
		return errCode;
	}

	/**
	 * toString builds a label in two steps. It first picks a name by switching on the code, then
	 * appends the number in parentheses, so the number appears even when no name matches.
	 */
	@Override
	public String toString() {
		// "???" is kept only when no case matches the code. Every instance declared above has a
		// matching case, so it appears only if a new constant is added without one.
		String errString = "???";
		// val is read once for the switch. getCode is called again below for the suffix, and both
		// calls return the same final field.
		int val = getCode();
		switch( val )
		{
		// The cases here parallel those in getErrorFromCode, but this switch has no default
		// branch, so an unmatched code falls through with the "???" name intact.
		case NOERR_INT:
			errString = "NOERR";
			break;
		case GENERAL_ERR_INT:
			errString = "GENERAL_ERR";
			break;
		case CANCEL_INT:
			errString = "CANCEL";
			break;
		case TIMEOUT_INT:
			errString = "TIMEOUT";
			break;
		case IOERR_INT:
			errString = "IOERR";
			break;
		case INTERRUPT_INT:
			errString = "INTERRUPT";
			break;
		case PARAM_ERR_INT:
			errString = "PARAM_ERR";
			break;
		case UN_INIT_ERR_INT:
			errString = "UN_INIT_ERR";
			break;
		case NOMEM_INT:
			errString = "NOMEM";
			break;
		case CHAN_OPEN_FAIL_INT:
			errString = "CHAN_OPEN_FAIL";
			break;
		case FILE_NOT_FOUND_INT:
			errString = "FILE_NOT_FOUND";
			break;
		case SYNTAX_ERR_INT:
			errString = "SYNTAX_ERR";
			break;
		case NOT_FOUND_INT:
			errString = "NOT_FOUND";
			break;
		case USAGE_ERROR_INT:
			errString = "USAGE_ERROR";
			break;
		case BUSY_ERROR_INT:
			errString = "BUSY_ERROR";
			break;
		case INTERNAL_ERROR_INT:
			errString = "INTERNAL_ERROR";
			break;
		case NO_BANDS_FOUND_INT:
			errString = "NO_BANDS_FOUND";
			break;
		case MON_CONNECT_FAIL_INT:
			errString = "MON_CONNECT_FAIL";
			break;
		case MON_XFER_FAIL_INT:
			errString = "MON_XFER_FAIL";
			break;
		case LOST_ON_REBOOT_INT:
			errString = "LOST_ON_REBOOT";
			break;
		case FP_BOOT_TIMEOUT_INT:
			errString = "FP_BOOT_TIMEOUT";
			break;
		case NOMON_NOTPROG_INT:
			errString = "NOMON_NOTPROG";
			break;
		case OLD_FIRMWARE_INT:
			errString = "OLD_FIRMWARE";
			break;
		case COMM_FAILED_INT:
			errString = "COMM_FAILED";
			break;
		case CMD_ERROR_INT:
			errString = "CMD_ERROR";
			break;
		case HW_VER_DIFFER_INT:
			errString = "HW_VER_DIFFER";
			break;
		case EXCEPTION_INT:
			errString = "EXCEPTION";
			break;
		case TEST_FAILED_INT:
			errString = "TEST_FAILED";
			break;
		case OVERLAPPING_INT:
			errString = "OVERLAPPING";
			break;
		case NO_DATA_INT:
			errString = "NO_DATA";
			break;
		case UNSUPPORTED_DEVICE_INT:
			errString = "UNSUPPORTED_DEVICE";
			break;
		case UNSUPPORTED_OPERATION_INT:
			errString = "UNSUPPORTED_OPERATION";
			break;
		case PARSE_ERROR_INT:
			errString = "PARSE_ERROR";
			break;
		case NAK_INT:
			errString = "NAK";
			break;
		case BAD_CONTENT_INT:
			errString = "BAD_CONTENT";
			break;
		case AB_SVC_ERROR_INT:
			errString = "AB_SVC_ERROR";
			break;
		case BAD_RSP_INT:
			errString = "BAD_RSP";
			break;
		case CHECKSUM_INT:
			errString = "CHECKSUM";
			break;
		case BAD_HOST_TIME_INT:
			errString = "BAD_HOST_TIME";
			break;
		case BAD_PROTOCOL_INT:
			errString = "BAD_PROTOCOL";
			break;
		case LOST_COMM_INT:
			errString = "LOST_COMM";
			break;
		case NOCOMM_INT:
			errString = "NOCOMM";
			break;
		case DB_ERROR_INT:
			errString = "DB_ERROR";
			break;
		case OPEN_FAIL_INT:
			errString = "OPEN_FAIL";
			break;
		case CLOSE_FAIL_INT:
			errString = "CLOSE_FAIL";
			break;
		case DELETE_FAIL_INT:
			errString = "DELETE_FAIL";
			break;
		case WRITE_FAIL_INT:
			errString = "WRITE_FAIL";
			break;
		case READ_FAIL_INT:
			errString = "READ_FAIL";
			break;
		case CURSOR_FAIL_INT:
			errString = "CURSOR_FAIL";
			break;
		case QUERY_FAIL_INT:
			errString = "QUERY_FAIL";
			break;
		case UPDATE_FAIL_INT:
			errString = "UPDATE_FAIL";
			break;
		case DFU_FP_PACKAGE_INCOMPLETE_INT:
			errString = "DFU_FP_PACKAGE_INCOMPLETE";
			break;
		case DFU_FP_UNKOWN_COMMAND_INT:
			errString = "DFU_FP_UNKOWN_COMMAND";
			break;
		case DFU_FP_BAD_RESET_VECTOR_INT:
			errString = "DFU_FP_BAD_RESET_VECTOR";
			break;
		case DFU_FP_CRC_FAIL_INT:
			errString = "DFU_FP_CRC_FAIL";
			break;
		case DFU_FP_MEMCMP_FAIL_INT:
			errString = "DFU_FP_MEMCMP_FAIL";
			break;
		case DFU_FP_EXPECTED_SIGN_ON_INT:
			errString = "DFU_FP_EXPECTED_SIGN_ON";
			break;
		case DFU_FP_NO_BSL_SIGN_ON_INT:
			errString = "DFU_FP_NO_BSL_SIGN_ON";
			break;
		case DFU_FP_NO_APP_SIGN_ON_INT:
			errString = "DFU_FP_NO_APP_SIGN_ON";
			break;
		case DFU_FP_UNEXPECTED_APP_SIGN_ON_INT:
			errString = "DFU_FP_UNEXPECTED_APP_SIGN_ON";
			break;
		case DFU_TI_TOO_BIG_FOR_BUFF_INT:
			errString = "DFU_TI_TOO_BIG_FOR_BUFF";
			break;
		case DFU_TI_UNKNOWN_COMMAND_INT:
			errString = "DFU_TI_UNKNOWN_COMMAND";
			break;
		case DFU_TI_WRITE_FORBIDDEN_INT:
			errString = "DFU_TI_WRITE_FORBIDDEN";
			break;
		case DFU_TI_PASSWORD_ERROR_INT:
			errString = "DFU_TI_PASSWORD_ERROR";
			break;
		case DFU_TI_BSL_LOCKED_INT:
			errString = "DFU_TI_BSL_LOCKED";
			break;
		case DFU_TI_VOLTAGE_CHANGE_DURING_PROGRAM_INT:
			errString = "DFU_TI_VOLTAGE_CHANGE_DURING_PROGRAM";
			break;
		case DFU_TI_FLASH_FAIL_BIT_SET_INT:
			errString = "DFU_TI_FLASH_FAIL_BIT_SET";
			break;
		case DFU_TI_FLASH_WRITE_CHECK_FAIL_INT:
			errString = "DFU_TI_FLASH_WRITE_CHECK_FAIL";
			break;
		case DFU_TI_EXPECTED_SIGN_ON_INT:
			errString = "DFU_TI_EXPECTED_SIGN_ON";
			break;
		case FPBOOT_WRITE_DATA_FAIL_INT:
			errString = "FPBOOT_WRITE_DATA_FAIL";
			break;
		case FPBOOT_READ_DATA_FAIL_INT:
			errString = "FPBOOT_READ_DATA_FAIL";
			break;
		case FPBOOT_STORE_SET_FAIL_INT:
			errString = "FPBOOT_STORE_SET_FAIL";
			break;
		case FPBOOT_STORE_OPEN_FAIL_INT:
			errString = "FPBOOT_STORE_OPEN_FAIL";
			break;
		case FPBOOT_STORE_RESET_FAIL_INT:
			errString = "FPBOOT_STORE_RESET_FAIL";
			break;
		case FPBOOT_STORE_TELL_FAIL_INT:
			errString = "FPBOOT_STORE_TELL_FAIL";
			break;
		case FPBOOT_STORE_SEEK_FAIL_INT:
			errString = "FPBOOT_STORE_SEEK_FAIL";
			break;
		case FPBOOT_STORE_CLOSE_FAIL_INT:
			errString = "FPBOOT_STORE_CLOSE_FAIL";
			break;
		case FPBOOT_VALIDATE_FAIL_INT:
			errString = "FPBOOT_VALIDATE_FAIL";
			break;
		case FPBOOT_ACTIVATE_FAIL_INT:
			errString = "FPBOOT_ACTIVATE_FAIL";
			break;
		case BAD_USER_CAL_STATE_INT:
			errString = "BAD_USER_CAL_STATE";
			break;
		// The positive codes come last in this switch. Their order differs from the one in
		// getErrorFromCode, but that has no effect on the result.
		case VOLUME_OVERRIDE_INT:
			errString = "VOLUME_OVERRIDE";
			break;
		case BAD_CHAN_ID_INT:
			errString = "BAD_CHAN_IO";
			break;
		case BAD_CHANPROT_INT:
			errString = "BAD_CHANPROT";
			break;
		case LOW_AUDIO_INT:
			errString = "LOW_AUDIO";
			break;
		case NOAUDIO_INT:
			errString = "NOAUDIO";
			break;
		case MACOSX_USB_WRITE_HANG_INT:
			errString = "MACOSX_USB_WRITE_HANG";
			break;
		case SYNC_THREAD_EXCEPTION_INT:
			errString = "SYNC_THREAD_EXCEPTION";
			break;
		}
		
		// The suffix gives, for example, "CHECKSUM (-104)" for CHECKSUM and "NOERR (0)" for NOERR.
		// Integer.toString keeps the minus sign, so negative groups are easy to tell from positive
		// codes.
		errString += " (" + (Integer.toString( getCode() )) + ")"; 
		
		// The returned string is built fresh on each call, so callers may keep or change it
		// without affecting the shared instance.
		return errString;
	}

	
}
