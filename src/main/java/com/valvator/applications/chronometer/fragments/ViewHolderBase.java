/*
 * A RecyclerView row holder that also carries the ResponseListener its adapter passes in, so row
 * code can report back to the list's owner.
 */
package com.valvator.applications.chronometer.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A list row that keeps the response listener of its list.
 */
public class ViewHolderBase extends RecyclerView.ViewHolder {
    public ResponseListener mListener;

    public ViewHolderBase(View itemView, ResponseListener listener) {
        super(itemView);
        mListener = listener;
    }
}
