/*
 * Holds the id byte that commands and responses share, with constants for the command ids and the
 * normal response code.
 */
package com.telnonex.ramdfu.messages;

public class RamDfuMessage {
	
	public static final int HW_VER     = 0x01;
	public static final int BOOT_APP   = 0x02;
	public static final int BOOT_TI_BSL= 0x03;	//Swith to grub TI BSL
	public static final int DOG_ON     = 0x04;
	public static final int DOG_OFF    = 0x05;
	public static final int SET_MEM    = 0x10;
	public static final int CRC        = 0x11;
	
	public static final int NORMAL     = 0x00;	//Response a normal message
	
	/**
	 * The one-byte message id that CommandMessage.fillBytes writes first.
	 */
	public int id;

	protected RamDfuMessage(int id) {
		this.id = id;
	}
	
	
}
