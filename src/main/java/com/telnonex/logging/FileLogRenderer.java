/*
 * Writes formatted log lines to a file in the app data directory, with optional XOR masking and
 * size-based rollover. The public methods only wrap a request in an Object[] whose first element
 * is a TYPE_ code and pass it to deposit. process later unpacks each request and calls the
 * matching private method, so the channel, current file, encrypt flag and counters change only
 * along that path. A file name must be set before messages are written; until then they are
 * dropped. Each write first checks for rollover, then reopens the file if needed, writes the line
 * and forces it to disk.
 */
package com.telnonex.logging;

import android.util.Log;

import com.telnonex.logging.Logger2.LogColor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.NonWritableChannelException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class FileLogRenderer extends BackgroundQueue {

	private final static String LOG_TAG = "LogRendererCT";

	/**
	 * Request codes stored at index 0 of each deposited array and switched on in process; the
	 * other elements depend on the type, e.g. TYPE_MSG carries tag, message and color.
	 */
	private final int TYPE_CLOSE = 0;
	private final int TYPE_MSG = 1;
	private final int TYPE_ENCRYPT = 2;
	private final int TYPE_SET_NAME = 3;

	private File logFile;

	private FileChannel fileChannelForLog = null;
	
	private boolean encryptLog = false;
	
	private final SimpleDateFormat dateFormater;
	
	private final boolean INCLUDE_META_DATA_WHEN_FORCED = true;
	
	private final String ENCODING_FOR_LOG_FILE = "UTF-8";
	
	private final byte END_OF_LINE = 0x0a;
	
	/**
	 * Four-byte key applied by encryptMessage, chosen by byte position mod 4.
	 */
	private final byte[] encryptor = { 0x00, 0x00, 0x00, 0x00 };

	private final byte PAD_CHAR = 0x20;
	
	/**
	 * Size in bytes (100,000,000) at or above which rolloverCheck archives the current file before
	 * the next write.
	 */
	private final long MAX_DEFAULT_LOG_BYTES = 100000000L;
	
	/**
	 * Once this many files whose names contain Logger.DEFAULT_LOG_FILE_NAME exist,
	 * manageArchivedLogs deletes the oldest.
	 */
	private final int MAX_DEFAULT_LOG_ARCHIVES = 5;
	
	private long sendLogMessageCallsCount = 0;
	
	/**
	 * Counts successful channel writes; reset to zero whenever sendLogMessageToFile creates a new
	 * file.
	 */
	private long fileChannelWriteCount = 0;
	
	/**
	 * Reused for every line and emptied right after toString, so it never carries text from one
	 * message into the next.
	 */
	private final StringBuilder messageBuilder;
	
	public void close() {
		deposit(new Object[] { TYPE_CLOSE });
	}

	public void setEncrypted(boolean encrypted) {
		deposit(new Object[] { TYPE_ENCRYPT, encrypted });
	}

	public void setLogFileName(String fileName) {
		deposit(new Object[] { TYPE_SET_NAME, fileName });
	}

	public void sendLogMessage(String tag, String message, LogColor color) {
		deposit(new Object[] { TYPE_MSG, tag, message, color });
	}	

	public long getSendLogMessageCallsCount() {
		return sendLogMessageCallsCount;
	}
	
	public long getFileChannelWriteCount() {
		return fileChannelWriteCount;
	}
	
	public boolean getEncryptLog() {
		return encryptLog;
	}
	
	@SuppressWarnings( { "boxing" })
	@Override
	protected void process(Object message, int configRef) {
		try {
			Object[] msg = (Object[])message;
			// A malformed request throws ClassCastException or ArrayIndexOutOfBoundsException; the
			// catch below prints it and swallows it, so it never leaves process.
			switch ((Integer)msg[0]) {
				case TYPE_CLOSE:
					closeLogFile();
					break;
				case TYPE_MSG:
					sendLogMessageInternal((String)msg[1], (String)msg[2], (LogColor)msg[3]);
					break;
				case TYPE_ENCRYPT:
					encryptLog = (Boolean)msg[1];
					break;
				case TYPE_SET_NAME:
					setLogFileNameInternal((String)msg[1]);
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	FileLogRenderer() {
		super(false, 10, null);
		// kk formats hours as 1 to 24, and sss pads seconds to three digits.
		dateFormater = new SimpleDateFormat("yyyyMMdd kk:mm:sss", Locale.US);
		setPriority(Thread.NORM_PRIORITY - 1);
		messageBuilder = new StringBuilder();
	}
	
	private File getLogFilePath() {
		return AppContext.getDataFileDir();
	}
	
	private void setLogFileNameInternal(String fileName) {
		// An empty name is reported through the current log file (dropped if none is set) and
		// leaves logFile unchanged.
		if (fileName == null || fileName.length() == 0) {
			sendLogMessageInternal(LOG_TAG, "setLogFileName got null or empty name", LogColor.ERROR);
		} else {
			// Closing first makes the next write open a channel on the new file rather than keep
			// writing to the old one.
			if (fileChannelForLog != null) {
				Log.i(LOG_TAG, "setLogFileName closing: " + logFile);
				closeLogFile();
			}
			logFile = new File(getLogFilePath(), fileName);
			Log.d(LOG_TAG, "setLogFileNameInternal " + logFile.getAbsolutePath());
		}
	}

	private void sendLogMessageInternal(String tag, String message, LogColor color) {
		// Messages that arrive before a file name is set are discarded, not buffered.
		if (logFile != null) {
			// The line reads color, timestamp, thread id, color again, then ": tag-message" and a
			// newline; a null color throws here and is caught in process.
			messageBuilder.append(color.toString());	
			messageBuilder.append(dateFormater.format(new Date()));
			messageBuilder.append(" ");
			messageBuilder.append(Long.toString(Thread.currentThread().getId()));
			messageBuilder.append(" ");
			messageBuilder.append(color.toString());
			messageBuilder.append(": ");
			messageBuilder.append(tag);
			messageBuilder.append("-");
			messageBuilder.append(message);
			messageBuilder.append("\n");
			String messageFormated = messageBuilder.toString();
			messageBuilder.setLength(0);

			ByteBuffer msgByteBuffer = null;
			if (encryptLog) {
				msgByteBuffer = encryptMessage(messageFormated);
			} else {
				try {
					msgByteBuffer = ByteBuffer.wrap(messageFormated.getBytes(ENCODING_FOR_LOG_FILE));
				} catch (UnsupportedEncodingException e) {
					Log.e(LOG_TAG, "sendLogMessage got UnsupportedEncodingException: " + e.getMessage(), e);
				}
			}
			if (msgByteBuffer == null) {
				Log.e(LOG_TAG, "sendLogMessage failed to get a ByteBuffer with the message so don't write anything");
			} else {
				sendLogMessageToFile(msgByteBuffer);
			}
		}
	}

	private ByteBuffer encryptMessage(String message) {
		try {
			byte[] messageBytes = message.getBytes(ENCODING_FOR_LOG_FILE);
			
			// pad the message length up to a multiple of 4 bytes
			int length = 0;
			// Rounds up to a multiple of 4 using the low two bits: 13 bytes gives 13 & 3 = 1, so
			// length becomes 13 + 3 = 16, while 12 stays 12.
			if ((messageBytes.length & 0x3) == 0) {
				length = messageBytes.length;
			} else {
				length = messageBytes.length + (4 - (messageBytes.length & 0x3));
			}
			
			byte[] finalMessage;
			if (length == messageBytes.length) {
				finalMessage = Arrays.copyOf(messageBytes, messageBytes.length);
			} else {
				
				// Padding goes before a trailing newline so the padded line still ends with one:
				// for 13 bytes ending in 0x0a, indexes 12 to 14 become spaces and index 15 the
				// newline. The formatted line always ends with a newline, so the last index
				// exists.
				boolean endingWithNewLine = (messageBytes[messageBytes.length - 1] == END_OF_LINE);
				
				finalMessage = Arrays.copyOf(messageBytes,  length);

				// pad the new array bytes with a space character
				for (int i = endingWithNewLine ? messageBytes.length - 1 : messageBytes.length; i < finalMessage.length; ++i) {
					finalMessage[i] = PAD_CHAR;
				}
				
				// we are extending the message after it ends so place any new line at the end of the message now
				if (endingWithNewLine) {
					finalMessage[finalMessage.length - 1] = END_OF_LINE;
				}
			}
			
			// go through each byte in the message
			for (int i = 0, j = 0; i < finalMessage.length; ++i) {
				// encrypt the byte
				finalMessage[i] ^= encryptor[j];
				// increment the encryption index
				j++;
				// check end of max encryption index
				j = j % 4;
			}
			
			// Byte i was XORed with encryptor[i % 4], and because each line is padded to a
			// multiple of 4, every line starts and ends on a key boundary.
			return ByteBuffer.wrap(finalMessage);
		} catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, "encryptLogEntry got UnsupportedEncodingException: " + e.getMessage(), e);
		} catch (Exception e) {
			Log.e(LOG_TAG, "encryptLogEntry got Exception: " + e.getMessage(), e);
		}
		// null makes sendLogMessageInternal skip the write.
		return null;
	}
	
	private void sendLogMessageToFile(ByteBuffer msgByteBuffer) {
		// Rollover runs first so an oversized file is archived before this line lands in it; after
		// a rename logFile no longer exists, and the block below creates a fresh one.
		rolloverCheck();
		
		try {
			// Reopens when no channel is held or when the file is missing, as right after a
			// rollover.
			if (fileChannelForLog == null || !logFile.exists()) {
				if (!logFile.exists()) {	// had to double check it exists in case it was rolled over
					Log.d(LOG_TAG, "Creating file: " + logFile.getAbsolutePath());;
					if (logFile.createNewFile()) {
						Log.d(LOG_TAG, "sendLogMessageToFile created logFilePath: " + logFile);
						sendLogMessageCallsCount = 0;
						fileChannelWriteCount = 0;
					} else {
						throw new IOException("Can't create file" + logFile);
					}
				}
					
				// Append mode keeps the existing content when an existing file is reopened.
				fileChannelForLog = 
					(new FileOutputStream(logFile, true)).getChannel();
	
				if (fileChannelForLog == null) {
					Log.e(LOG_TAG, "sendLogMessageToFile new FileOutputStream failed file: " + logFile + "append: " + true);
				}
			}
			if (fileChannelForLog != null && msgByteBuffer != null) {
				fileChannelForLog.write(msgByteBuffer);
				// Forcing after every line, metadata included, keeps the file current on disk at
				// the cost of one sync per message.
				fileChannelForLog.force(INCLUDE_META_DATA_WHEN_FORCED);
				fileChannelWriteCount++;
			} else {
				Log.e(LOG_TAG, "sendLogMessageToFile got null fileChannelForLog: " + fileChannelForLog + " msgByteBuffer: " + msgByteBuffer);
			}
		} catch (NonWritableChannelException e) {
			Log.e(LOG_TAG, "sendLogMessageToFile got NonWritableChannelException: " + e.getMessage(), e);
		} catch (ClosedChannelException e) {
			Log.e(LOG_TAG, "sendLogMessageToFile got ClosedChannelException: " + e.getMessage(), e);
		} catch (IOException e) {
			Log.e(LOG_TAG, "sendLogMessageToFile got IOException: " + e.getMessage(), e);
		} catch (Exception e) {
			Log.e(LOG_TAG, "sendLogMessageToFile got Exception: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Counts files in the data directory whose names contain Logger.DEFAULT_LOG_FILE_NAME and, if
	 * there are at least 5, deletes the one with the smallest lastModified. At most one file is
	 * deleted per call, so 5 matches become 4.
	 */
	private void manageArchivedLogs() {
		File checkDir = AppContext.getDataFileDir();
		File logsDir = new File(checkDir.getAbsolutePath());
		File [] files = logsDir.listFiles();
		// listFiles returns null when the directory is missing or can't be read, and then nothing
		// is managed.
		if (files == null) { 
			return;
		}
		Log.d(LOG_TAG, "manageArchivedLogs file count: " + files.length + " logsDir: " + logsDir);
		long oldestArchive = System.currentTimeMillis();
		int oldestIndex = 0;
		int archivedLogsCount = 0;
		for (int i = 0; i < files.length; ++i) {
			Log.d(LOG_TAG, "manageArchivedLogs files[" + i + "] = " + files[i].getName());
			if (files[i].getName().indexOf(Logger.DEFAULT_LOG_FILE_NAME) >= 0) {
				Log.d(LOG_TAG, "manageArchivedLogs found archive at i: " + i);
				archivedLogsCount++;
				long fileLastModifiedTime = files[i].lastModified();
				if (fileLastModifiedTime < oldestArchive) {
					oldestArchive = fileLastModifiedTime;
					oldestIndex = i;
				}
			}
		}
		if (archivedLogsCount >= MAX_DEFAULT_LOG_ARCHIVES) {
			Log.d(LOG_TAG, "manageArchivedLogs deleting archive: " + files[oldestIndex].getAbsolutePath());
			files[oldestIndex].delete();
		}
	}
	
	// this will only be called from a background thread for now
	private void rolloverCheck() {
		// logFile is non-null here because sendLogMessageInternal checks it on the only path in;
		// an archive gets a name like active.log.<millis>.
		String originalPath = logFile.getAbsolutePath();
		if (logFile.length() >= MAX_DEFAULT_LOG_BYTES) {
			Log.d(LOG_TAG, "rolloverCheck log file size limit reached so rolling over");
			// The channel is closed before renaming so no later write goes into the archived file.
			closeLogFile();
			String newPath = originalPath + "." + System.currentTimeMillis();
			File newFile = new File(newPath);
			// If the rename fails, the oversized file stays active and this check runs again on
			// every write.
			if (logFile.renameTo(newFile)) {
				Log.d(LOG_TAG, "rolloverCheck rollover of default log file path: " + originalPath + " to newPath: " + newPath);
				// keep only a set number of archived logs around
				manageArchivedLogs();
			} else {
				Log.e(LOG_TAG, "rolloverCheck unable to rename path: " + originalPath + " to newPath: " + newPath);
			}
		}
	}
	
	private void closeLogFile() {
		if (fileChannelForLog != null) {
			Log.d(LOG_TAG, "closeLogFile fileChannelForLog: " + fileChannelForLog);
			try {
				fileChannelForLog.force(INCLUDE_META_DATA_WHEN_FORCED);
				fileChannelForLog.close();
			} catch (ClosedChannelException e) {
				Log.e(LOG_TAG, "closeLogFile got ClosedChannelException: " + e.getMessage(), e);
			} catch (IOException e) {
				Log.e(LOG_TAG, "closeFile got IOException: " + e.getMessage(), e);
			} finally {
				// Cleared even when force or close fails, so the next write always opens a new
				// channel.
				fileChannelForLog = null;
			}
		}
	}

	public boolean isLogFileOpen() {
		return (fileChannelForLog != null);
	}
}
