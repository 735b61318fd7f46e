/*
 * Supplies the onboarding pager with one TextView per page, holding a bold title and body text
 * picked by a flavor name and the page index. instantiateItem and getCount run the same switch on
 * that name to get a branch index, so the page count matches the pages that receive text. Each
 * page view is inflated, filled, added to the container and returned as its own key. destroyItem
 * removes it and isViewFromObject matches by identity. The adapter keeps no fields, so each call
 * rebuilds its text from the name and position alone.
 */
package com.c.a.onboarding.adapter;

import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.valvator.applications.chronometer.R;

public class TextPagerAdapter extends PagerAdapter
{
    /**
     * i is the page position; positions past the chosen branch's last page still get a TextView
     * with empty text, so the view is added and later destroyed like any other.
     */
    @Override
    public Object instantiateItem(ViewGroup viewGroup, int i)
    {
        // Inflating with a null parent drops the layout root's own layout parameters, so the view
        // takes the container's defaults when addView runs below; the cast requires the layout's
        // root element to be a TextView.
        TextView textview = (TextView) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.text_pager_item, null);
        // Select the page texts for the build flavor
        byte byte0 = -1;
        // The hash switch narrows the name to one candidate and equals confirms it, so a different
        // name with a colliding hash cannot pick a branch: mmt365 gives 0, hybrid 1, alpinerX 2,
        // newFc 3. The name is a literal, so every call lands on the same branch.
        switch ("newFc".hashCode())
        {
        default:
            break;

        case -1202757124: 
            if ("newFc".equals("hybrid"))
            {
                byte0 = 1;
            }
            break;

        case 1921840001: 
            if ("newFc".equals("alpinerX"))
            {
                byte0 = 2;
            }
            break;

        case -1070219554: 
            if ("newFc".equals("mmt365"))
            {
                byte0 = 0;
            }
            break;

        case 104712829: 
            if ("newFc".equals("newFc"))
            {
                byte0 = 3;
            }
            break;
        }
        switch (byte0)
        {
        // Five hard-coded pages in the default text color; Html.fromHtml renders the b tags as
        // bold and each br as a line break.
        case 0:
            switch (i)
            {
            case 0:
                textview.setText(Html.fromHtml("<b>MOVE MORE</b><br />Keep track of daily steps, calories burned and total distance. Set and customize an alert to remind you to move if you've been idle for a set amount of time."));
                break;

            case 1:
                textview.setText(Html.fromHtml("<b>SLEEP BETTER</b><br />Wear your watch at night or put it under your pillow to record your sleep. Sleeptracker\u00ae provides details on how much time you spent in deep sleep, or awake."));
                break;

            case 2:
                textview.setText(Html.fromHtml("<b>IMPROVE</b><br />Get suggestions, tips, and information catered specifically to you based on your activity and sleep goal."));
                break;

            case 3:
                textview.setText(Html.fromHtml("<b>WORLD TIMER</b><br />You never have to set a time and date - traveling across time zones, your Horological Smartwatch picks up the time from your Smartphone and display new time automatically."));
                break;

            case 4:
                // Three line breaks and nothing else, so this fifth page shows no visible text.
                textview.setText(Html.fromHtml("<br /><br /><br />"));
                break;

            // getCount reports 5 for this branch, so only positions the pager never requests land
            // here.
            default:
                textview.setText("");
                break;
            }
            break;

        // Title and body come from string resources, so they follow the device locale; the color
        // is set before the inner switch and so applies to every page, including the empty
        // fallback.
        case 1:
            textview.setTextColor(ContextCompat.getColor(viewGroup.getContext(), R.color.intro_text));
            switch (i)
            {
            case 0:
                // Builds "<b>title</b><br />body" before parsing: a title "A" and body "B" give
                // "<b>A</b><br />B", a bold A above B. Markup inside either resource is rendered
                // as well.
                textview.setText(Html.fromHtml((new StringBuilder()).append("<b>").append(viewGroup.getContext().getResources().getString(R.string.onboarding_title_bd4)).append("</b><br />").append(viewGroup.getContext().getResources().getString(R.string.onboarding_text_14d)).toString()));
                break;

            case 1:
                textview.setText(Html.fromHtml((new StringBuilder()).append("<b>").append(viewGroup.getContext().getResources().getString(R.string.onboarding_title_bd5)).append("</b><br />").append(viewGroup.getContext().getResources().getString(R.string.onboarding_text_150)).toString()));
                break;

            case 2:
                textview.setText(Html.fromHtml((new StringBuilder()).append("<b>").append(viewGroup.getContext().getResources().getString(R.string.onboarding_title_bd6)).append("</b><br />").append(viewGroup.getContext().getResources().getString(R.string.onboarding_text_151)).toString()));
                break;

            case 3:
                textview.setText(Html.fromHtml((new StringBuilder()).append("<b>").append(viewGroup.getContext().getResources().getString(R.string.onboarding_title_bd7)).append("</b><br />").append(viewGroup.getContext().getResources().getString(R.string.onboarding_text_152)).toString()));
                break;

            default:
                textview.setText("");
                break;
            }
            break;

        // Same four-page pattern as the hybrid branch, with its own title and body strings.
        case 2:
            textview.setTextColor(ContextCompat.getColor(viewGroup.getContext(), R.color.intro_text));
            switch (i)
            {
            case 0:
                textview.setText(Html.fromHtml((new StringBuilder()).append("<b>").append(viewGroup.getContext().getResources().getString(R.string.onboarding_title_bd9)).append("</b><br />").append(viewGroup.getContext().getResources().getString(R.string.onboarding_text_153)).toString()));
                break;

            case 1:
                textview.setText(Html.fromHtml((new StringBuilder()).append("<b>").append(viewGroup.getContext().getResources().getString(R.string.onboarding_title_bda)).append("</b><br />").append(viewGroup.getContext().getResources().getString(R.string.onboarding_text_157)).toString()));
                break;

            case 2:
                textview.setText(Html.fromHtml((new StringBuilder()).append("<b>").append(viewGroup.getContext().getResources().getString(R.string.onboarding_title_bdb)).append("</b><br />").append(viewGroup.getContext().getResources().getString(R.string.onboarding_text_14e)).toString()));
                break;

            case 3:
                textview.setText(Html.fromHtml((new StringBuilder()).append("<b>").append(viewGroup.getContext().getResources().getString(R.string.onboarding_title_bdc)).append("</b><br />").append(viewGroup.getContext().getResources().getString(R.string.onboarding_text_14f)).toString()));
                break;

            default:
                textview.setText("");
                break;
            }
            break;

        // Pages 0 and 1 reuse the alpinerX strings, page 2 the hybrid strings, and page 3 the
        // hard-coded world-timer text.
        case 3:
            textview.setTextColor(ContextCompat.getColor(viewGroup.getContext(), R.color.intro_text));
            switch (i)
            {
            case 0:
                textview.setText(Html.fromHtml((new StringBuilder()).append("<b>").append(viewGroup.getContext().getResources().getString(R.string.onboarding_title_bd9)).append("</b><br />").append(viewGroup.getContext().getResources().getString(R.string.onboarding_text_153)).toString()));
                break;

            case 1:
                textview.setText(Html.fromHtml((new StringBuilder()).append("<b>").append(viewGroup.getContext().getResources().getString(R.string.onboarding_title_bda)).append("</b><br />").append(viewGroup.getContext().getResources().getString(R.string.onboarding_text_157)).toString()));
                break;

            case 2:
                textview.setText(Html.fromHtml((new StringBuilder()).append("<b>").append(viewGroup.getContext().getResources().getString(R.string.onboarding_title_bd6)).append("</b><br />").append(viewGroup.getContext().getResources().getString(R.string.onboarding_text_151)).toString()));
                break;

            case 3:
                textview.setText(Html.fromHtml("<b>WORLD TIMER</b><br />You never have to set a time and date - traveling across time zones, your Horological Smartwatch picks up the time from your Smartphone and display new time automatically."));
                break;

            default:
                textview.setText("");
                break;
            }
            break;

        // Reached when the selector stayed -1; matches the mmt365 set except that the fifth page
        // adds a line of text after the blank lines.
        default:
            switch (i)
            {
            case 0:
                textview.setText(Html.fromHtml("<b>MOVE MORE</b><br />Keep track of daily steps, calories burned and total distance. Set and customize an alert to remind you to move if you've been idle for a set amount of time."));
                break;

            case 1:
                textview.setText(Html.fromHtml("<b>SLEEP BETTER</b><br />Wear your watch at night or put it under your pillow to record your sleep. Sleeptracker\u00ae provides details on how much time you spent in deep sleep, or awake."));
                break;

            case 2:
                textview.setText(Html.fromHtml("<b>IMPROVE</b><br />Get suggestions, tips, and information catered specifically to you based on your activity and sleep goal."));
                break;

            case 3:
                textview.setText(Html.fromHtml("<b>WORLD TIMER</b><br />You never have to set a time and date - traveling across time zones, your Horological Smartwatch picks up the time from your Smartphone and display new time automatically."));
                break;

            case 4:
                textview.setText(Html.fromHtml("<br /><br /><br />Discover the partner brands"));
                break;

            default:
                textview.setText("");
                break;
            }
            break;
        }
        // The pager requires instantiateItem to attach the view itself; returning the same
        // TextView makes it the key later passed to destroyItem and isViewFromObject.
        viewGroup.addView(textview);
        return textview;
    }

    @Override
    public void destroyItem(ViewGroup viewGroup, int i, Object obj)
    {
        // obj is the key instantiateItem returned, so the cast holds for every key this adapter
        // produced.
        viewGroup.removeView((TextView)obj);
    }

    /**
     * Repeats the name-to-branch mapping from instantiateItem; if a branch gains or loses a page
     * this count must change too, or the pager shows empty pages or never reaches the last one.
     */
    @Override
    public int getCount()
    {
        byte byte0 = -1;
        switch ("newFc".hashCode())
        {
        default:
            break;

        case -1202757124: 
            if ("newFc".equals("hybrid"))
            {
                byte0 = 1;
            }
            break;

        case 1921840001: 
            if ("newFc".equals("alpinerX"))
            {
                byte0 = 2;
            }
            break;

        case -1070219554: 
            if ("newFc".equals("mmt365"))
            {
                byte0 = 0;
            }
            break;

        case 104712829: 
            if ("newFc".equals("newFc"))
            {
                byte0 = 3;
            }
            break;
        }
        // Branch 0 and the unmatched fallback fill positions 0 to 4, hence 5; branches 1 to 3 fill
        // 0 to 3, hence 4.
        switch (byte0)
        {
        case 0:
            return 5;

        case 1:
        case 2:
        case 3:
            return 4;
        }
        return 5;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj)
    {
        // Each page key is the view itself, so reference equality tells which view belongs to
        // which page.
        return view == ((obj));
    }
}
