/*
 * Movement tips that always use the general trigger and the TIP_MOVE preference prefix.
 */
package com.telnonex.i.tips;

public abstract class MoveTips extends Tips {

    public MoveTips(String tipsFilename) {
        super(tipsFilename);
    }

    @Override
    protected TipTrigger getTrigger() {
        return TipTrigger.general;
    }

    @Override
    protected String getPrefix() {
        return "TIP_MOVE";
    }

}
