/*
 * Sets up the welcome screen: onCreateView finds the views and picks selector backgrounds, then
 * init fills an image list and gives the ViewPager its adapter and page listener. Every switch
 * tests the literal "newFc", which matches no case label, so the defaults run: the home button
 * gets its notification selector and the pager shows the eight MMT_365 images. On pages 0 and 3
 * the arrow button swaps the pager for a tip image, and onBackPressed swaps it back before it will
 * finish the activity.
 */
package com.valvator.applications.chronometer;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class WelcomeScreen extends BaseScreen implements View.OnClickListener {

    private CompoundButton homeCalendar,homeWatch;
    View brandIconView;
    private CompoundButton extrasButton;
    private CompoundButton homeButton;
    /**
     * Static so the static PageVisibilityListener can reach it; each onCreateView reassigns it, so
     * it points at the most recently inflated arrow button.
     */
    private static Button button;
    private PageVisibilityListener mPageListener;
    private ViewPager mPager;
    /**
     * Eight setup images, used only by the alpinerX branch of init.
     */
    private static final Integer[] XMEN = new Integer[]{
            R.drawable.how_to_setup_alpiner_x_01,
            R.drawable.how_to_setup_alpiner_x_02,
            R.drawable.how_to_setup_alpiner_x_03,
            R.drawable.how_to_setup_alpiner_x_04,
            R.drawable.how_to_setup_alpiner_x_05,
            R.drawable.how_to_setup_alpiner_x_06,
            R.drawable.how_to_setup_alpiner_x_07,
            R.drawable.how_to_setup_alpiner_x_08};

    /**
     * Eight images used by both the mmt365 branch and the default branch of init.
     */
    private static final Integer[] MMT_365 = new Integer[]{
            R.drawable.wizard_slider_one,
            R.drawable.wizard_slider_two,
            R.drawable.wizard_slider_three,
            R.drawable.wizard_slider_four,
            R.drawable.wizard_slider_five,
            R.drawable.wizard_slider_six,
            R.drawable.wizard_slider_seven,
            R.drawable.wizard_slider_eight};

    private static final Integer[] HYBRID = new Integer[]{
            R.drawable.how_to_setup_hybrida_01,
            R.drawable.how_to_setup_hybrida_02,
            R.drawable.how_to_setup_hybrida_03,
            R.drawable.how_to_setup_hybrida_04,
            R.drawable.how_to_setup_hybrida_05,
            R.drawable.how_to_setup_hybrida_06};

    /**
     * Image ids handed to the pager adapter, filled by init from one of the arrays above.
     */
    private ArrayList<Integer> XMENArray = new ArrayList<Integer>();
    private ImageView imageViewTips;
    private View root;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup c,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.welcome_screen, c, false);
        button=(Button)root.findViewById(R.id.imageview_arrow);
        button.setOnClickListener(this);
        extrasButton = (CompoundButton) root.findViewById(R.id.ended_label);
        homeWatch = (CompoundButton) root.findViewById(R.id.home_select_watch);
        brandIconView = root.findViewById(R.id.side_drawer_icon);

        homeCalendar = (CompoundButton) root.findViewById(R.id.home_select_calendar);
        homeButton = (CompoundButton) root.findViewById(R.id.home_select_histroy);
        mPager = (ViewPager) root.findViewById(R.id.view_pager);
        imageViewTips = (ImageView)root.findViewById(R.id.imageview_tips);
        // No case matches "newFc", so only the default branch runs and the other four views keep
        // their layout backgrounds.
        switch ("newFc"){
            case "mmt365":
                homeButton.setBackgroundResource(R.drawable.home_selector);
                extrasButton.setBackgroundResource(R.drawable.extras_selector);
                brandIconView.setBackgroundResource(R.drawable.pratice_type_selector);
                homeCalendar.setBackgroundResource(R.drawable.calendar_selector);
                homeWatch.setBackgroundResource(R.drawable.watch_selector);
                break;
            case "alpinerX":
                homeButton.setBackgroundResource(R.drawable.home_selector);
                extrasButton.setBackgroundResource(R.drawable.extras_selector);
                brandIconView.setBackgroundResource(R.drawable.practice_type_selector_x);
                homeCalendar.setBackgroundResource(R.drawable.calendar_selector);
                homeWatch.setBackgroundResource(R.drawable.watch_selector);
                break;
            case "hybrid":
                homeButton.setBackgroundResource(R.drawable.home_selector);
                extrasButton.setBackgroundResource(R.drawable.extras_selector);
                brandIconView.setBackgroundResource(R.drawable.practice_type_selector_h);
                homeCalendar.setBackgroundResource(R.drawable.calendar_selector);
                homeWatch.setBackgroundResource(R.drawable.watch_selector);
                break;
            default:
                homeButton.setBackgroundResource(R.drawable.home_selector_with_notification);
                break;
        }


        // init uses mPager, so it must run after the lookups above.
        init();

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);


    }

    @Override
    public void onResume() {
        super.onResume();


    }



    @Override
    public void onClick(View view) {

        // Only pages 0 and 3 have a tip, the same positions on which PageVisibilityListener shows
        // this button: page 0 loads watch_off_swipe_down, page 3 loads watch_off, and other pages
        // ignore the click.
        if (view.getId() == R.id.imageview_arrow) {
            if(mPager.getCurrentItem()==0){
                // The pager is set to GONE so the tip image takes its place.
                mPager.setVisibility(View.GONE);
                imageViewTips.setVisibility(View.VISIBLE);
                Glide.with(getContext()).load(R.drawable.watch_off_swipe_down).into(imageViewTips);
            }else if(mPager.getCurrentItem()==3){
                mPager.setVisibility(View.GONE);
                imageViewTips.setVisibility(View.VISIBLE);

                Glide.with(getContext()).load(R.drawable.watch_off).into(imageViewTips);
            }
        }

    }


    // shows the tips button only on the pages that have a tip image
    private static class PageVisibilityListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            // Matches the two positions for which onClick shows a tip image.
            if(position==0||position==3){
                button.setVisibility(View.VISIBLE);
            }else{
                button.setVisibility(View.GONE);
            }
        }
    }

    private void init() {

        switch ("newFc"){
            case "mmt365":
                for(int i=0;i<MMT_365.length;i++)
                    XMENArray.add(MMT_365[i]);
                break;

            case "alpinerX":
                for(int i=0;i<XMEN.length;i++)
                    XMENArray.add(XMEN[i]);
                break;

            case "hybrid":
                for(int i=0;i<HYBRID.length;i++)
                    XMENArray.add(HYBRID[i]);
                break;

            default:
                for(int i=0;i<MMT_365.length;i++)
                    XMENArray.add(MMT_365[i]);
        }



        // The adapter gets the application context, not the fragment's, together with the filled
        // list.
        mPager.setAdapter(new ImagePagerAdapter(getApp().getApplicationContext(), XMENArray));



        mPageListener = new PageVisibilityListener();


        // setOnPageChangeListener keeps a single listener, so this replaces any earlier one.
        mPager.setOnPageChangeListener(mPageListener);



    }

    /**
     * On pages 0 and 3, back first hides an open tip image and restores the pager, and finishes
     * the activity only when no tip is showing; on other pages it finishes at once. Example: on
     * page 3 with the tip open, the first back shows the pager again and a second back finishes.
     */
    public void onBackPressed() {

        if(mPager.getCurrentItem()==0){
            if(imageViewTips.getVisibility()==View.GONE){
                getActivity().finish();
            }else {
                mPager.setVisibility(View.VISIBLE);
                imageViewTips.setVisibility(View.GONE);
            }
        }else if(mPager.getCurrentItem()==3){
            if(imageViewTips.getVisibility()==View.GONE){
                getActivity().finish();
            }else {
                mPager.setVisibility(View.VISIBLE);
                imageViewTips.setVisibility(View.GONE);
            }
        }else{
            getActivity().finish();
        }

    }
}
