/*
 * Formats a byte stream as a hex dump of 16-byte rows, each row followed by its printable ASCII.
 * append fills a one-row buffer and moves each full row into logBuffer; getLog then adds any
 * partial row, a truncation note and a header carrying the byte count. Bytes past a non-negative
 * limit are counted but not stored.
 */
package com.telnonex.logging;

public class HexLogBuffer {

    public void setLimit(int inLimit) {
        this.limit = inLimit;
    }

    public void append(final byte t) {
        // Counting before the limit check lets the header and truncation note report the full
        // total, e.g. "truncated at 512 of 600...".
        count += 1;
        if (limit >= 0 && count > limit) {
            return;     // we are done
        }

        buffer[index] = t;
        index += 1;
        if (index >= buffer.length) {
            if (logBuffer.length() > 0) {
                logBuffer.append('\n');
            }
            logBuffer.append(formatBuffer());
            index = 0;
        }
    }

    public void append(final byte[] bytes, final int offset, final int cnt) {
        for (int i = 0; i < cnt; i++) {
            final byte b = bytes[offset + i];
            append(b);
        }
    }

    public String getLog(final String headerFormat) {
        if (index != 0) {
            if (logBuffer.length() != 0) {
                logBuffer.append('\n');
            }
            logBuffer.append(formatBuffer());
        }
        if (limit >= 0 && count > limit) {
            logBuffer.append(String.format("\ntruncated at %d of %d...", limit, count));
        }

        final String result;
        if (logBuffer.length() == 0) {
            result = String.format(headerFormat, count);
        } else {
            result = String.format(headerFormat, count) + "\n" + logBuffer.toString();
        }

        return result;
    }

    public void resetLog() {
        // Only the row and text are cleared; count and limit are kept, so later headers still
        // report the total since creation.
        index = 0;
        logBuffer.setLength(0);
    }
    //
    // internals
    //

    private String formatBuffer() {
        final StringBuilder workBuffer = new StringBuilder();
        for (int i = 0; i < buffer.length; i += 1) {
            // Unfilled slots are padded with two spaces so the ASCII column of a short final row
            // lines up with full rows.
            if (i >= index) {
                workBuffer.append("  ");
            } else if ((buffer[i] & 0xF0) == 0) {
                // Values below 16 need a leading zero, since toHexString gives "a" for 0x0A; this
                // keeps every byte two characters wide.
                workBuffer.append('0');
                workBuffer.append(Integer.toHexString(buffer[i] & 0xFF));
            } else {
                workBuffer.append(Integer.toHexString(buffer[i] & 0xFF));
            }
            if (i % 4 == 3) {
                workBuffer.append(' ');
            }
        }
        for (int i = 0; i < Math.min(buffer.length, index); i += 1) {
            final int t = buffer[i] & 0xFF;
            if (t < 32 || t >= 127) { // printable range starts with space
                workBuffer.append('.');
            } else {
                workBuffer.append((char) t);
            }
        }
        return workBuffer.toString();
    }

    private byte[] buffer = new byte[16];
    /**
     * Number of bytes held in the current row, 0 to 15 between calls.
     */
    private int index = 0;
    private StringBuilder logBuffer = new StringBuilder();
    private int count = 0;
    /**
     * Negative means no limit.
     */
    private int limit = -1;
}
