/*
 * Shows one ImageView per drawable in a TypedArray inside a RecyclerView: each holder wraps a bare
 * ImageView built in code, and binding sets the drawable found at the row's position.
 */
package com.c.a.onboarding.adapter;

import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Horizontal list of the images of a typed array of drawables.
 */
public class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.ViewHolder> {

    /**
     * Read again on every bind and never recycled here, so the caller keeps ownership of the
     * TypedArray.
     */
    private final TypedArray images;

    public ImageListAdapter(TypedArray images) {
        this.images = images;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // No layout is inflated and no layout params are set, so sizing is left to the
        // RecyclerView's layout manager.
        return new ViewHolder(new ImageView(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ((ImageView) holder.itemView).setImageDrawable(images.getDrawable(position));
    }

    @Override
    public int getItemCount() {
        // One row for each entry of the array.
        return images.length();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(ImageView view) {
            super(view);
        }
    }
}
