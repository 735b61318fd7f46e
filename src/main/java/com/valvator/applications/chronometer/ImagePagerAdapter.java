/*
 * Pager adapter that shows one page per image resource id in the supplied list, inflating a page
 * layout and loading the image into it with Glide. Each page view is itself the key object the
 * pager tracks, so instantiateItem, isViewFromObject and destroyItem agree by that view's
 * identity.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import me.zhanghai.android.materialprogressbar.R;

public class ImagePagerAdapter extends PagerAdapter {
    private ArrayList<Integer> images;
    private LayoutInflater inflater;
    private Context context;

    public ImagePagerAdapter(Context context, ArrayList<Integer> images) {
        this.context = context;
        this.images = images;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.image_pager_item, container, false);
        ImageView myImage = (ImageView) view.findViewById(R.id.image);

        // Disk caching is turned off, so each page decodes its resource again rather than storing
        // a cached copy.
        Glide.with(context)
                .load(images.get(position))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .into(myImage);

        // The pager expects instantiateItem to attach the view itself; index 0 places it first
        // among the container's children.
        container.addView(view, 0);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }
}
