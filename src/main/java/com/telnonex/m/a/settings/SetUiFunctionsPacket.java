/*
 * An AbRequest subclass whose body carries one byte per string in the list it is given, plus a
 * random byte.
 */
package com.telnonex.m.a.settings;

import com.telnonex.logging.Logger2;
import com.telnonex.synchromesh.BandServices;

import java.util.ArrayList;
import java.util.Random;

public class SetUiFunctionsPacket  extends AbRequest {

	
	public static final int MMT_ABREQ_SET_UI_FUNCTIONS_MAX_FUNCTIONS         = 18;
	private static final Logger2 log = Logger2.getLogger(BandServices.class);
	
	ArrayList<String> finalArray= new ArrayList<String>();
	
	private String getNotifID;
	private String getisAdded;
    public SetUiFunctionsPacket(ArrayList finalArray, String getNotifID, String getisAdded ) {
    	// The length is four bytes per entry plus 38; for example, three entries give 50.
    	super(AbPacket.AB_SET_NOTIF, finalArray.size() * 4 +1 + 40 - 3);
    	this.finalArray=finalArray;
    	this.getNotifID= getNotifID;
    	this.getisAdded=getisAdded;
    }

    @Override
    protected void fillBytes(byte[] body, int offset) {

    	Random rand = new Random();
    	// random byte in the range 2..199
    	body[2]=(byte)(rand.nextInt(198) + 2);
    	body[4]=(byte)0;
    	// Ignores offset and writes at fixed body indices. Each entry contributes only the first
    	// byte of its default-charset encoding, starting at index 5, so every entry must be
    	// non-empty.
    	for(int j =5;j<(finalArray.size()+5);j++ ){
    		
    		body[j]=finalArray.get(j-5).getBytes()[0];
    		
    	}
    }

    @Override
    protected void readBytes(byte[] body, int offset) {
    }
}
