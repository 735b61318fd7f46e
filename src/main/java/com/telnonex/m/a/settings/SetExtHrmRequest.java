/*
 * Sends a list of characters as the payload, one byte each.
 */
package com.telnonex.m.a.settings;

import java.util.ArrayList;
import java.util.Random;

public class SetExtHrmRequest extends AbRequest {
	public static final int MMT_ABREQ_SET_HRM_EXT_MAX_SIZE = 30;
	ArrayList<Character> finalArray = new ArrayList<>();

	public SetExtHrmRequest(ArrayList finalArray1) {
		// header.len is fixed from the list's size at construction, so the list should not change
		// afterwards.
		super(AbPacket.MMT_AB_SET_EXT_HRM, finalArray1.size() * 2 + 1);
		// Keeps the caller's list itself; its elements must be Character, or the cast in fillBytes
		// throws ClassCastException.
		finalArray = finalArray1;
	}

	@Override
	protected void fillBytes(byte[] buffer, int offset) {
		Random rnd = new Random();
		rnd.nextInt(49998);
			buffer[2] = (byte) finalArray.size();
			// Writes from absolute index 2, where getByteStream starts the payload, rather than
			// from offset; each char keeps only its low 8 bits.
			for (int i = 2; i < finalArray.size() + 2; i++) {
				buffer[i] = (byte) (char) finalArray.get(i - 2);
			}

	}

	@Override
	protected void readBytes(byte[] buffer, int offset) {

	}
}
