/*
 * Decodes a NAK reply, which the response factory creates whenever the whole id equals 0xFF. The
 * payload is a 4-byte parameter, a 2-byte parameter and a one-byte error code. Unpacking logs the
 * error at once, and toString labels the code when it is one of the five known values.
 */
package com.telnonex.dfu.protocol;

import com.telnonex.logging.BinaryUtils;
import com.telnonex.logging.Logger2;

public class NakResponse extends DfuResponse {

	private static final Logger2 log = Logger2.getLogger(NakResponse.class);

	// -------------------------------------------------------------------
	// NAK Response Packet Properties
	// -------------------------------------------------------------------

	public int param32;
	public int param16;
	public int errorCode;

	// -------------------------------------------------------------------
	// ERROR CODES
	// -------------------------------------------------------------------

	public static final int PARAM_ERR = 1;
	public static final int UNIMPL_OP = 2;
	public static final int UNIMPL_PDU = 3;
	public static final int BAD_ADDR = 4;
	public static final int GENERAL_FAIL = 5;

	NakResponse(PacketHeader header) {
		super(header);
	}

	@Override
	public String toString() {
		return "NAK error: " + this.errorCodeToString();
	}

	// -------------------------------------------------------------------
	// NAK RESPONSE READERS
	// -------------------------------------------------------------------

	@Override
    protected void unpackResponse(byte[] buf, int offset) {
	    int o = offset;
		this.param32 = BinaryUtils.bytesToInt32(buf, o);
		o += 4;
		this.param16 = BinaryUtils.bytesToInt16(buf, o);
		o += 2;
		// buf[o] is a signed Java byte, so codes above 127 are stored as negative numbers and
		// match none of the known codes.
		this.errorCode = buf[o];
        
		// The error is logged during parsing, before the caller sees the NAK.
		log.error(this.toString());
	}

	// -------------------------------------------------------------------
	// MISCELLANEOUS UTILITY FUNCTIONS
	// -------------------------------------------------------------------

	private String errorCodeToString() {
		// Unknown codes produce just the number, for example "9", while 4 gives "4 - BAD_ADDRESS".
		String result = Integer.toString(this.errorCode);
		
		switch(this.errorCode) {
			case PARAM_ERR:
				result += " - PARAMETER ERROR";
				break;
			case UNIMPL_OP:
				result += " - UNIMPLEMENTED OPCODE";
				break;
			case UNIMPL_PDU:
				result += " - UNIMPLMENTED PDU";
				break;
			case BAD_ADDR:
				result += " - BAD_ADDRESS";
				break;
			case GENERAL_FAIL:
				result += " - GENERAL FAILURE";
				break;
		}
		
		return result;
	}

}
