/*
 * Base for summaries: stores a fixed slot length in seconds and an optional Summarizable delegate
 * that subclasses read through delegate().
 */
package com.telnonex.store.adapter;

import com.telnonex.band.SlotTiming;

public class SummaryBase implements SlotTiming {

	/**
	 * Null until setDelegate is called; nothing in this class checks it.
	 */
	private Summarizable _delegate;
	private final int _secondsPerArrayEntry;

    SummaryBase(int secondsPerArrayEntry) {
    	_secondsPerArrayEntry = secondsPerArrayEntry;
    }
    
    Summarizable delegate() {
    	return _delegate;
    }
    
    public void setDelegate(Summarizable tsr) {
    	_delegate = tsr;
    }

	@Override
	public int secsPerArrayEntry() {
		return _secondsPerArrayEntry;
	}

}
