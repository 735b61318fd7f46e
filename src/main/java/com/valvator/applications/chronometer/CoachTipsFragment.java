/*
 * Shows a list of coaching tips and gives each tip type its own row in the `tips` container.
 * onCreateView first adds hidden placeholder rows for the four sleep and move types, in an order
 * set by a preference, so tips that arrive later still appear in a fixed order. onTipReady builds
 * a card for a type, sets which icons and footer it shows, and puts it into the row tagged with
 * that type, appending a new row if there is none. onTipFailed puts fallback text into the sleep
 * and move stat rows based on database contents and removes the row for other types. onResume
 * posts four fixed watch tips and registers for band events, and a successful sync re-requests
 * both stat items; onCreateView must run before any of this because every path goes through
 * `tips`.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.Database;
import com.telnonex.band.DataFormat.CalendarDate;
import com.telnonex.band.DataFormat.NapInclusion;
import com.telnonex.band.DataFormat.TimeMode;

public class CoachTipsFragment extends TipScreen implements View.OnClickListener, BandEventListener
{
// constants.

	public static String kMe = "ScreenCoachTip"; //$NON-NLS-1$

// local variables.

	ViewGroup			tips;
	/**
	 * Assigned in onResume and used only to look up the FAQ links in onTipFailed, so it is null
	 * until the first resume.
	 */
	private Context									context;

// constructors.

	public CoachTipsFragment()
	{
		super();
	}

// class implementation.

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment host attaches the returned view itself.
		View root = inflater.inflate(R.layout.frag_coach_tips, container, false);
		// initialize all the possible coach items, so that display
		// subsequently can be in a consistent, proper order.
		tips = (ViewGroup) root.findViewById(R.id.newTips);

		// Both orders keep tips before stats and only swap sleep and move, e.g. with the
		// preference off the rows are move_tip, sleep_tip, move_stat, sleep_stat.
		TipType[] ttOrder = null;
		if (AppPreferences.getShowSleepTipFirst())
			ttOrder = new TipType[] { TipType.sleep_tip, TipType.move_tip, TipType.sleep_stat, TipType.move_stat };
		else
			ttOrder = new TipType[] { TipType.move_tip, TipType.sleep_tip, TipType.move_stat, TipType.sleep_stat };

		for (TipType tt : ttOrder)
		{
			// Each placeholder is inflated without a parent and then appended, so the order of
			// children follows ttOrder.
			View item = View.inflate(this.getLatchedActivity(), R.layout.view_stat_tip, null);
			tips.addView(item);
			// tag the item with its tip type
			item.setTag(tt);
			// A row stays hidden until onTipReady fills it and makes it visible, so a type that
			// never gets a tip takes up no space.
			item.setVisibility(View.GONE);
		}
		return root;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The context captured here is the one onTipFailed later uses for FAQ links.
		context = this.getLatchedActivity();

		setTitle(getString(R.string.TEXT_TIPS_TITLE));

		// None of these four types has a placeholder, so on the first resume each one appends a
		// new row after the coach rows; on later resumes findListItem finds that row and its
		// content is replaced.
		this.onTipReady(TipType.Rate, getString(R.string.TIPS_RATE), getString(R.string.TIPS_RATE_DESC));
		this.onTipReady(TipType.Amplitude, getString(R.string.TIPS_AMP), getString(R.string.TIPS_AMP_DESC));
		this.onTipReady(TipType.BeatError, getString(R.string.TIPS_BEAT), getString(R.string.TIPS_BEAT_DESC));
		this.onTipReady(TipType.General, getString(R.string.TIPS_GENERAL), getString(R.string.TIPS_GENERAL_DESC));

		// listen for successful syncing of devices.
		BandEventDispatcher.addBandEventListener(this);

	}

	@Override
	public void onPause()
	{
		super.onPause();
		BandEventDispatcher.removeBandEventListener(this);

	}

	/**
	 * This method and onTipReady are both synchronized on the fragment, so a fallback and a normal
	 * tip cannot change the same row at the same time.
	 */
	@Override
	protected synchronized void onTipFailed(TipType forType)
	{

		switch (forType)
		{
		case sleep_stat:

			// Naps are excluded from the count. With zero main recordings the text gets a FAQ
			// link; otherwise a different message is shown with no link.
			boolean sleepRecs = Database.database().sleepRecordingCountIncludeNaps(NapInclusion.NO) != 0;
			if (!sleepRecs)
			{
				this.onTipReady(forType, null, this.getString(R.string.NO_SLEEP_NO_DATA), AppConfig.getUrlsFAQ(context));
			}
			else
			{
				this.onTipReady(forType, null, this.getString(R.string.NO_SLEEP_DATA));
			}

			break;

		case move_stat:
			// mostRecentActivityDate fills this object, and its year decides which message to
			// show.
			CalendarDate date = new CalendarDate();
			Database.database().mostRecentActivityDate(date, TimeMode.HOST_LOCAL);
			// A year before 2010 is handled as having no activity data, which gets the FAQ link;
			// any later year gets the plain no-data text.
			if (date.year < 2010)
			{
				this.onTipReady(forType, null, this.getString(R.string.NO_MOVE_NO_DATA), AppConfig.getUrlsFAQ(context));
			}
			else
				this.onTipReady(forType, null, this.getString(R.string.NO_MOVE_DATA));

			break;

		default:
			Log.e(kMe, "Got onTipFailed with no fallback: " + forType); //$NON-NLS-1$
			// Types with no fallback text lose their row entirely.
			tips.removeView(this.findListItem(forType));
			break;
		}
	}


	@Override
	protected synchronized void onTipReady(TipType forType, String title, String message, String... urls)
	{

		View item = View.inflate(this.getLatchedActivity(), R.layout.item_info, null);

		// Fallback tips pass a null title. Sleep and move types then get a generic coach title,
		// and other types keep the layout's default text.
		if (title != null)
		{
			((TextView) item.findViewById(R.id.title)).setText(title);
		}
		else
		{
			switch (forType)
			{
			case sleep_stat:
			case sleep_tip:
				((TextView) item.findViewById(R.id.title)).setText("Sleep Coach");
				break;
			case move_stat:
			case move_tip:
				((TextView) item.findViewById(R.id.title)).setText("Activity Coach");
				break;
			}
		}

		((TextView) item.findViewById(R.id.body)).setText(message);
		View moveMask = item.findViewById(R.id.move);
		View sleepMask = item.findViewById(R.id.sleep);
		View amp = item.findViewById(R.id.amplitude);
		View ber = item.findViewById(R.id.beat_error);
		View rate = item.findViewById(R.id.rate);
		View gen = item.findViewById(R.id.general);
		View statFooter = item.findViewById(R.id.coachStatFooter);

		View hidden = item.findViewById(R.id.hiddenTipPanel);

		// Both masks are hidden first, so at most one of them is visible after the switch below.
		moveMask.setVisibility(View.INVISIBLE);
		sleepMask.setVisibility(View.INVISIBLE);

		// Stat types show the footer. Tip and watch types hide it, and the four watch types also
		// hide the hidden tip panel.
		switch (forType)
		{
		case sleep_stat:
			sleepMask.setVisibility(View.VISIBLE);
			statFooter.setVisibility(View.VISIBLE);
			break;
		case move_stat:
			moveMask.setVisibility(View.VISIBLE);
			statFooter.setVisibility(View.VISIBLE);
			break;
		case move_tip:
			moveMask.setVisibility(View.VISIBLE);
			statFooter.setVisibility(View.INVISIBLE);
			break;
		case sleep_tip:
			sleepMask.setVisibility(View.VISIBLE);
			statFooter.setVisibility(View.INVISIBLE);
			break;
		case Amplitude:
			amp.setVisibility(View.VISIBLE);
			statFooter.setVisibility(View.INVISIBLE);
			hidden.setVisibility(View.INVISIBLE);
			break;
		case BeatError:
			ber.setVisibility(View.VISIBLE);
			statFooter.setVisibility(View.INVISIBLE);
			hidden.setVisibility(View.INVISIBLE);
			break;
		case Rate:
			rate.setVisibility(View.VISIBLE);
			statFooter.setVisibility(View.INVISIBLE);
			hidden.setVisibility(View.INVISIBLE);
			break;
		case General:
			gen.setVisibility(View.VISIBLE);
			statFooter.setVisibility(View.INVISIBLE);
			hidden.setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}


		// The row is looked up by its tag, so a type with no placeholder gets a new row at the end
		// of the list.
		View tipItem = this.findListItem(forType);
		if (tipItem == null)
		{

			// we don't have an item yet for this type, create it and add it.
			tipItem = View.inflate(this.getLatchedActivity(), R.layout.view_stat_tip, null);
			tips.addView(tipItem);

			// tag the item with its tip type
			tipItem.setTag(forType);
		}
		tipItem.setVisibility(View.VISIBLE);
		ViewGroup tipContent = (ViewGroup) tipItem.findViewById(R.id.tipContent);
		tipContent.removeAllViews();
		tipContent.addView(item);

		View cd = item.findViewById(R.id.coachDivider);
		cd.setVisibility(View.INVISIBLE);


		// With no varargs the array is empty, and an empty first string counts as no link; in both
		// cases the learn-more button is hidden.
		if (urls == null || urls.length == 0 || urls[0].isEmpty())
		{
			View learnMoreButton = item.findViewById(R.id.coachLearnMore);
			learnMoreButton.setVisibility(View.GONE);

		}
		else
		{

			View learnMoreButton = item.findViewById(R.id.coachLearnMore);
			learnMoreButton.setClickable(true);
			learnMoreButton.setOnClickListener(this);
			// The URL array is stored on the button's tag, and onClick reads it back from there.
			learnMoreButton.setTag(urls);
		}
		View moreButton = item.findViewById(R.id.coachLearnMore);
		moreButton.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.coachLearnMore)
		{
			// The tag is the String array stored by onTipReady. A null or empty tag is ignored.
			String[] links = (String[]) v.getTag();
			if (links == null || links.length == 0)
				return;

			Bundle b = new Bundle();
			b.putStringArray("urls", links); //$NON-NLS-1$
			// The links are passed to the web view screen under the key "urls".
			showScreen(new WebViewScreen(), b);
		}
	}

	@Override
	public void bandEvent(BandEvent event)
	{
		// Only a successful sync end is handled, and all other band events are ignored.
		switch (event.event)
		{
		// this is called when a sync has completed.
		case SYNC_END_OK:

			// refresh coach tips on successful sync.
			this.fetchCoachItem(TipType.move_stat, false);
			this.fetchCoachItem(TipType.sleep_stat, false);
			break;
		}
	}

	/**
	 * Scans the children in order and returns the first one whose TipType tag matches, or null.
	 * Children with no tag or a different tag type are skipped.
	 */
	private View findListItem(TipType forType)
	{
		for (int i = 0; i < tips.getChildCount(); i++)
		{
			View v = tips.getChildAt(i);
			// get the tip type saved on the view
			if (v.getTag() != null && v.getTag() instanceof TipType)
			{
				TipType foundTt = (TipType) v.getTag();
				if (foundTt == forType)
				{
					return v;
				}
			}
		}
		return null;
	}
}
