/*
 * Builds a help screen from the children of a page container: all are hidden, then showPage
 * reveals one at a time as swipes move pageNum, and the radio group only mirrors that index. Every
 * switch tests the literal "newFc", which matches no case label, so only default code runs: four
 * pages, no extra styling and the general FAQ links. The host type decides whether the about link
 * or the back button appears, and where the done button opens those links.
 */
package com.valvator.applications.chronometer;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import java.util.Locale;

/**
 * Paged help screen. Swiping the page container moves between help pages, and the radio group only
 * marks the current one. The page set depends on the variant chosen in each switch: hybrid uses
 * five pages, while mmt365 and alpinerX use four, as does any other flavour through mmt365's branch.
 */
public class HelpPagedScreen extends BaseScreen implements View.OnClickListener  {

	/**
	 * Shared by showPage and the swipe callbacks; because it starts at 0, the showPage call in
	 * onCreateView reveals the first page.
	 */
	private int pageNum = 0;
	private com.telnonex.band.Band device;
	private RadioGroup radioButtons;
	/**
	 * Matched to pages by index. screen4 and screen5 are absent, so this set has four positions
	 * and onCreateView hides those two buttons.
	 */
	private final int[] buttons = {R.id.screen1_rb, R.id.screen2_rb, R.id.screen3_rb, R.id.screen6_rb};
    private final int[] buttonsHybrid = {R.id.screen1_rb, R.id.screen2_rb, R.id.screen3_rb, R.id.screen4_rb ,R.id.screen6_rb};

	private ViewGroup pageContainer;
	/**
	 * Sized from buttons so every valid page index has a radio button.
	 */
	private final View[] pages = new View[buttons.length];
    private final View[] pagesHybrid = new View[buttonsHybrid.length];

	/**
	 * Requests outside the array are dropped, which is how a swipe past either end does nothing.
	 * Example: with four pages and pageNum 3, a right-to-left swipe asks for 4; since 4 >= 4, page
	 * 3 stays visible. onCreateView must have filled the arrays and radioButtons before this runs.
	 */
	void showPage(final int page) {
        // No case matches the literal "newFc", so this default branch, shared with mmt365, is the
        // one that runs.
        switch ("newFc"){

            case "mmt365":
            default:
                if (page < 0 || page >= buttons.length){
                    return;
                }
                // The page is hidden before pageNum is reassigned, since only the old index finds
                // the page being left; on the first call the same view is hidden and then shown.
                pages[pageNum].setVisibility(View.INVISIBLE);
                pageNum = page;
                radioButtons.check(buttons[pageNum]);
                pages[pageNum].setVisibility(View.VISIBLE);

                break;
            case "hybrid":
                if (page < 0 || page >= buttonsHybrid.length){
                    return;
                }
                pagesHybrid[pageNum].setVisibility(View.INVISIBLE);
                pageNum = page;
                radioButtons.check(buttonsHybrid[pageNum]);
                pagesHybrid[pageNum].setVisibility(View.VISIBLE);
                break;
            case "alpinerX":
                if (page < 0 || page >= buttons.length){
                    return;
                }
                pages[pageNum].setVisibility(View.INVISIBLE);
                pageNum = page;
                radioButtons.check(buttons[pageNum]);
                pages[pageNum].setVisibility(View.VISIBLE);

                break;
        }

	}


	@Override
	public View onCreateView(final LayoutInflater i, final ViewGroup c, final Bundle savedInstanceState) {
		final View v = i.inflate(R.layout.help_paged_screen, c, false);

		radioButtons = (RadioGroup)v.findViewById(R.id.radio_group);
		pageContainer = (ViewGroup)v.findViewById(R.id.page_switcher);
        switch ("newFc"){

            case "mmt365":
            default:
                v.findViewById(R.id.screen4_rb).setVisibility(View.GONE);
                v.findViewById(R.id.screen5_rb).setVisibility(View.GONE);
                // Unclickable radio buttons leave swipes as the only way to change page, so the
                // group just displays pageNum.
                for (final int id : buttons) {
                    v.findViewById(id).setClickable(false);
                }

                // the container's third child is skipped here
                for (int k = 0; k < pages.length; k++){
                    // k maps to child k for the first two pages and to child k + 1 after that, so
                    // pages 0 to 3 come from children 0, 1, 3 and 4; child 2's visibility is left
                    // as the layout sets it.
                    if (k <= 1) {
                        pages[k] = pageContainer.getChildAt(k);
                        pages[k].setVisibility(View.INVISIBLE);
                    } else {
                        pages[k] = pageContainer.getChildAt(k + 1);
                        pages[k].setVisibility(View.INVISIBLE);
                    }

                }

                break;
            case "hybrid":
                for (final int id : buttonsHybrid) {
                    v.findViewById(id).setClickable(false);
                }

                // Children 0 to 4 are taken in order, so the container needs at least five.
                for (int k = 0; k < pagesHybrid.length; k++){
                    Log.d("ScreenHelp", "For loop "+k);
                    pagesHybrid[k] = pageContainer.getChildAt(k);
                    pagesHybrid[k].setVisibility(View.INVISIBLE);
                }
                break;
            case "alpinerX":

                v.findViewById(R.id.screen4_rb).setVisibility(View.GONE);
                v.findViewById(R.id.screen5_rb).setVisibility(View.GONE);
                for (final int id : buttons) {
                    v.findViewById(id).setClickable(false);
                }

                // the container's third child is skipped here
                for (int k = 0; k < pages.length; k++){
                    if (k <= 1) {
                        pages[k] = pageContainer.getChildAt(k);
                        pages[k].setVisibility(View.INVISIBLE);
                    } else {
                        pages[k] = pageContainer.getChildAt(k + 1);
                        pages[k].setVisibility(View.INVISIBLE);
                    }

                }
                break;
        }



		// A right-to-left swipe asks for the next page and a left-to-right swipe for the previous
		// one; showPage's bounds check stops both at the ends.
		pageContainer.setOnTouchListener(new SwipeGestureListener(getLatchedActivity()){
			@Override
			public void onSwipeRightToLeft(){ showPage(pageNum + 1); }
			@Override
			public void onSwipeLeftToRight(){ showPage(pageNum - 1); }
		});

		pageContainer.setClickable(true);
		pageContainer.setFocusable(true);
		pageContainer.setFocusableInTouchMode(true);


		v.findViewById(R.id.done).setOnClickListener(this);

		// Outside Main the about link and the about section are both removed, so only a Main host
		// can open AboutScreen.
		if(this.getLatchedActivity() instanceof Main) {
			v.findViewById(R.id.aboutCta).setOnClickListener(this);
		} else {
			v.findViewById(R.id.aboutCta).setVisibility(View.GONE);
			v.findViewById(R.id.about).setVisibility(View.GONE);
		}

		View backButtonView = v.findViewById(R.id.back_button);

		if(this.getLatchedActivity() instanceof Main) {
			backButtonView.setVisibility(View.GONE);
		} else {
			backButtonView.setOnClickListener(this);
		}


		// Runs after every page is hidden, revealing page pageNum and checking its radio button.
		showPage(pageNum);
        // This switch has no default, so with the "newFc" subject neither styling branch runs and
        // the layout keeps its own background, button look and logo.
        switch ("newFc"){
            case "mmt365":

                break;
            case "hybrid":
                ((LinearLayout)v.findViewById(R.id.all_sections)).setBackgroundColor(getResources().getColor(R.color.bg_color_h));
                GradientDrawable shape =  new GradientDrawable();
                shape.setShape(GradientDrawable.RECTANGLE);
                // Eight values give an x and a y radius for each of the four corners, all 12
                // pixels; the stroke is 6 pixels wide.
                shape.setCornerRadii(new float[]{12, 12, 12, 12, 12, 12, 12, 12});
                shape.setColor(getResources().getColor(R.color.bg_color_h));
                shape.setStroke(6, Color.parseColor("#e9e9e9"));
                v.findViewById(R.id.done).setBackgroundDrawable(shape);
                v.findViewById(R.id.aboutCta).setBackgroundDrawable(shape);
                v.findViewById(R.id.back_button).setBackgroundDrawable(shape);
                ((ImageView)v.findViewById(R.id.home_logo)).setBackgroundResource(R.drawable.logo_hybrid);
                break;
            case "alpinerX":

                ((LinearLayout)v.findViewById(R.id.all_sections)).setBackgroundColor(getResources().getColor(R.color.bg_color_f));
                GradientDrawable shape1 =  new GradientDrawable();
                shape1.setShape(GradientDrawable.RECTANGLE);
                shape1.setCornerRadii(new float[]{12, 12, 12, 12, 12, 12, 12, 12});
                shape1.setColor(getResources().getColor(R.color.bg_color_f));
                shape1.setStroke(6, Color.parseColor("#e9e9e9"));
                v.findViewById(R.id.done).setBackgroundDrawable(shape1);
                v.findViewById(R.id.aboutCta).setBackgroundDrawable(shape1);
                v.findViewById(R.id.back_button).setBackgroundDrawable(shape1);
                ((ImageView)v.findViewById(R.id.home_logo)).setBackgroundResource(R.drawable.zero32_logo);

                break;
        }



		return v;
	}

	@Override
	public void onClick(final View v) {
		if(v.getId() == R.id.aboutCta) {
			showScreen(new AboutScreen());
		}else if (v.getId() == R.id.done) {
			Log.d("bundle", String.valueOf(getArguments()));

            String[] urls = null;

            // No case matches "newFc", so the default branch picks the general FAQ list.
            switch ("newFc"){

                case "mmt365":
                    urls = AppConfig.getUrlsFAQ(getLatchedActivity());
                    break;
                case "hybrid":
                    if (Locale.getDefault().getDisplayLanguage().equals("한국어")) {
                        urls = new String[]{getResources().getString(R.string.manual_url)};
                    } else {
                        urls = AppConfig.getUrlsFAQHybrid(getLatchedActivity());
                    }
                    break;
                case "alpinerX":
                    if (Locale.getDefault().getDisplayLanguage().equals("English")) {
                        urls = new String[]{getResources().getString(R.string.url_help_faq)};
                    } else {
                        urls = AppConfig.getUrlsFAQAlpinerX(getLatchedActivity());
                    }
                    break;
                default:
                    urls = AppConfig.getUrlsFAQ(getLatchedActivity());
            }
	        // In Main the list goes in a Bundle to a WebViewScreen in the same activity; otherwise
	        // it goes as an intent extra to a new ActivityWebview. Both use the key "urls".
	        if(getLatchedActivity() instanceof Main){
                Bundle arguments = new Bundle();
                arguments.putStringArray("urls", urls);

		        showScreen(new WebViewScreen(), arguments);

	        } else {
                Intent i = new Intent(getLatchedActivity(), ActivityWebview.class);
                i.putExtra("urls", urls);
                this.startActivity(i);
            }

		} else if (v.getId() == R.id.back_button) {
			// Inside Main only this screen closes; otherwise the whole host activity finishes.
			if(getLatchedActivity() instanceof Main) {
				this.finish();
			}
			else{
				getLatchedActivity().finish();
			}
		}
	}
}
