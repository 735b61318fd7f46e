/*
 * Sends a list of UI function codes under AB_SET_UI_FUNCTIONS as a count byte followed by one byte
 * per code.
 */
package com.telnonex.m.a.settings;

import com.telnonex.logging.Logger2;
import com.telnonex.synchromesh.BandServices;
import java.util.ArrayList;
import java.util.Random;

public class SetUiFunctionsRequest extends AbRequest {

    public final static int MMT_ABREQ_SET_UI_FUNCTIONS_MAX_FUNCTIONS = 18;

    private final static Logger2 log = Logger2.getLogger(BandServices.class);
    ArrayList<Integer> finalArray = new ArrayList<Integer>();

    public SetUiFunctionsRequest(ArrayList f)
    {
        // Length is four bytes per entry plus 38; for example, three entries give 12 + 1 + 40 - 3
        // = 50.
        super(AbPacket.AB_SET_UI_FUNCTIONS, (f.size() * 4) + 1 + 40 - 3);
        finalArray = f;
    }

    protected void fillBytes( byte[] data, int offset )
    {
        Random rand = new Random();
        int r = rand.nextInt(49998);
        data[2]   = (byte)finalArray.size();
        for (int i=3;i<finalArray.size()+3;i++)
        {
            // The list is raw, so every element must be an Integer or this cast throws; each code
            // keeps only its low 8 bits.
            data[i]   = (byte)finalArray.get(i-3).intValue();
        }

    }

    protected void readBytes( byte[] data, int offset )
    {
    }

}
