/*
 * Command with no payload: only its id byte is sent, and subclasses append fields after it.
 */
package com.telnonex.ramdfu.messages;

public class CommandMessage extends RamDfuMessage {

	public static final int REQ_BURN_DATA_SIZE = 0x39;
	
	public CommandMessage(int id) {
		super(id);
	}

	public int transmitLength() {
		return 1;
	}

	public void fillBytes(byte[] data, int offset) {
		data[offset] = (byte) id;
	}

}
