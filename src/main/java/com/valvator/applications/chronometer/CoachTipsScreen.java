/*
 * Screen that shows coaching tips and daily sleep and activity statistics as a list of cards.
 * onCreateView adds one hidden placeholder row per tip type, tagged with its TipType and ordered
 * by the sleep-first preference. onTipReady later fills the matching row found by findListItem and
 * shows it, while onTipFailed substitutes fallback text or removes the row. onResume fetches tips
 * and fetches statistics only if the last sync was today; it also registers for band events so
 * that a successful sync refetches the statistics, and onPause unregisters. Both tip callbacks are
 * synchronized on the screen, so they never run at the same time.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.Database;
import com.telnonex.band.DataFormat.CalendarDate;
import com.telnonex.band.DataFormat.NapInclusion;
import com.telnonex.band.DataFormat.TimeMode;
import com.telnonex.util.FullpowerUtils;

public class CoachTipsScreen extends TipScreen implements View.OnClickListener, BandEventListener
{
	private Context context;
	public static String kMe = "ScreenCoachTip";
	ViewGroup tips;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.screen_coach_tips_fragment, container, false);

		tips = (ViewGroup) view.findViewById(R.id.tips);

		// Sleep-first order is sleep tip, move tip, sleep stat, move stat; otherwise the move
		// entries lead. Rows start GONE, so nothing shows until a result arrives.
		TipType[] list;
		if (AppPreferences.getShowSleepTipFirst())
		{
			list = new TipType[] {
					TipType.sleep_tip,
					TipType.move_tip,
					TipType.sleep_stat,
					TipType.move_stat,};
		}
		else
		{
			list = new TipType[] {
					TipType.move_tip,
					TipType.sleep_tip,
					TipType.move_stat,
					TipType.sleep_stat,};


		}

		for (TipType tipType : list) {

			View item = View.inflate(getLatchedActivity(),
					R.layout.coach_list_item, null);
			tips.addView(item);
			item.setTag(tipType);

			item.setVisibility(View.GONE);
		}
		return view;
	}


	@Override
	public void onResume()
	{
		super.onResume();

		// Context is refreshed on every resume; onTipFailed uses it for the FAQ link.
		context = getLatchedActivity();
		setTitle(getString(R.string.screen_HELP_coahingTips));

		fetchCoachItem(TipType.move_tip, false);
		fetchCoachItem(TipType.sleep_tip, false);

		// getLastSyncTime is in seconds, hence the multiplication to milliseconds for Date. A sync
		// on an earlier day shows a prompt in both stat cards instead of statistics.
		final Date last = new Date(getLastSyncTime()*1000L);
		final Date now = new Date();
		if (FullpowerUtils.isSameDay(last, now)){
			fetchCoachItem(TipType.sleep_stat, false);
			fetchCoachItem(TipType.move_stat, false);
		}
		else{
			onTipReady(TipType.move_stat, null, getResources().getString(R.string.coaching_message_todaysData));
			onTipReady(TipType.sleep_stat, null, getResources().getString(R.string.coaching_message_todaysSleepData));
		}


		// Paired with the removal in onPause, so sync events refresh the list only while the
		// screen is resumed.
		BandEventDispatcher.addBandEventListener(this);
	}


	@Override
	public void onPause()
	{
		super.onPause();

		BandEventDispatcher.removeBandEventListener(this);
	}

	@Override
	protected synchronized void onTipFailed(TipType tipType)
	{
		switch (tipType)
		{
			case sleep_stat:
			{
				// The fallback depends on history: with zero non-nap recordings the card explains
				// there is no history and offers the FAQ link; otherwise it reports that the
				// statistic failed.
				int count = Database.database().sleepRecordingCountIncludeNaps(NapInclusion.NO);
				if (count == 0)
				{
					onTipReady(tipType, null, getString(R.string.coaching_message_noSleepHistory), AppConfig.getUrlsFAQ(context));
				}
				else
				{
					onTipReady(tipType, null, getString(R.string.coaching_message_sleepStatFailed));
				}
				break;
			}

			case move_stat:
			{
				CalendarDate date = new CalendarDate();
				Database.database().mostRecentActivityDate(date, TimeMode.HOST_LOCAL);
				// A most recent activity year below 2010 is treated as having no activity history
				// and gets the FAQ link.
				if (date.year < 2010)
				{
					onTipReady(tipType, null, getString(R.string.coaching_message_noMoveHistory), AppConfig.getUrlsFAQ(context));
				}
				else
				{
					onTipReady(tipType, null, getString(R.string.coaching_message_moveStatFailed));
				}
				break;
			}

			default:
			{
				// Tips have no fallback, so their row is removed; a later onTipReady for that type
				// appends a new row at the end instead.
				Log.e(kMe, "Got onTipFailed with no fallback: " + tipType);
				View item = findListItem(tipType);
				tips.removeView(item);

				break;
			}
		}
	}

	@Override
	protected synchronized void onTipReady(TipType tipType, String heading, String text, String... links)
	{

		View v = View.inflate(getLatchedActivity(), R.layout.coach_item, null);
		TextView tv = (TextView) v.findViewById(R.id.tvTitle);

		// Without a heading, the title comes from the type's sleep or move group.
		if (heading != null)
			tv.setText(heading);
		else
		{
			switch (tipType)
			{
				case sleep_stat:
				case sleep_tip:
					tv.setText("Sleep Coach");

					break;
				case move_stat:
				case move_tip:
					tv.setText("Activity Coach");

					break;
			}
		}

		TextView tv2 = (TextView) v.findViewById(R.id.tvText);
		tv2.setText(text);


		View greenArrow = v.findViewById(R.id.ivMove);
		View blueArrow = v.findViewById(R.id.ivSleep);
		View footerDivider = v.findViewById(R.id.ivFooterDivider);


		greenArrow.setVisibility(View.INVISIBLE);
		blueArrow.setVisibility(View.INVISIBLE);

		// Stat cards show the footer divider and tips hide it; the arrow follows the sleep or move
		// group.
		switch (tipType)
		{
			case sleep_stat:
			{

				blueArrow.setVisibility(View.VISIBLE);
				footerDivider.setVisibility(View.VISIBLE);
				break;
			}
			case move_stat:
			{

				greenArrow.setVisibility(View.VISIBLE);
				footerDivider.setVisibility(View.VISIBLE);
				break;
			}
			case move_tip:
			{

				greenArrow.setVisibility(View.VISIBLE);
				footerDivider.setVisibility(View.INVISIBLE);
				break;
			}
			case sleep_tip:
			{
				blueArrow.setVisibility(View.VISIBLE);
				footerDivider.setVisibility(View.INVISIBLE);
				break;
			}
			default:
				break;
		}

		// This normally finds the placeholder from onCreateView; a missing row, for example one
		// removed by onTipFailed, is recreated at the end of the list.
		View item = findListItem(tipType);
		if (item == null)
		{
			item = View.inflate(getLatchedActivity(),
					R.layout.coach_list_item, null);
			tips.addView(item);
			item.setTag(tipType);
		}
		item.setVisibility(View.VISIBLE);

		ViewGroup itemContainer = (ViewGroup) item.findViewById(R.id.flItemContainer);
		// Clearing first makes a refetch, such as after a sync, replace the previous card instead
		// of stacking a second one.
		itemContainer.removeAllViews();
		itemContainer.addView(v);

		View closeButton = v.findViewById(R.id.bClose);
		closeButton.setVisibility(View.INVISIBLE);

		View tvlink = v.findViewById(R.id.tvLink);

		//show stuff based on number of links
		if (links == null || links.length <= 0 || links[0].isEmpty())
		{
			tvlink.setVisibility(View.GONE);
		}
		else
		{
			// The link array travels in the view's tag and is read back in onClick.
			tvlink.setClickable(true);
			tvlink.setOnClickListener(this);
			tvlink.setTag(links);
		}

		tvlink.setVisibility(View.GONE);

	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.tvLink:{
				// The tag holds the array stored by onTipReady; it is passed whole to
				// WebViewScreen under the key urls.
				String[] links = (String[])v.getTag();

				if(links == null || links.length <= 0)
					break;

				Bundle args = new Bundle();
				args.putStringArray("urls", links);
				showScreen(new WebViewScreen(), args);
				break;
			}
		}
	}

	@Override
	public void bandEvent(BandEvent event) {
		switch (event.event)
		{
			// Only a successful sync triggers a refresh, and only of the statistics; tips are left
			// as they are.
			case SYNC_END_OK:
				fetchCoachItem(TipType.move_stat, false);
				fetchCoachItem(TipType.sleep_stat, false);
				break;
			default:
				break;
		}
	}

	/**
	 * Scans the list's children in order and returns the first whose tag is this TipType, or null
	 * when none match; rows without a TipType tag are skipped.
	 */
	private View findListItem(TipType type) {

		View target = null;
		for (int i = 0; i < tips.getChildCount(); i++) {
			View child = tips.getChildAt(i);
			if (child.getTag() != null && child.getTag() instanceof TipType) {
				TipType item = (TipType) child.getTag();
				if (item == type) {
					target = child;
					break;
				}
			}
		}
		return target;
	}
}
