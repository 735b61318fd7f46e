/*
 * Picks coaching tips ("stats") from a properties table by scoring each against period data from a
 * DataFactory. getItemCandidates collects stats by their Comparison column, has the subclass
 * compute each quantity, scores it against the stat's Trigger range, then filters and ranks the
 * results. It writes each survivor's quantity into the Data column and saves the table.
 * todaysCoach checks whether an already viewed tip's quantity has changed, and fills "%s" in the
 * chosen tip's text from Data. cleanUp clears the DataFactory cache and aggregate tables after
 * each run; the viewed tip is kept in app preferences under the subclass prefix.
 */
package com.telnonex.i.sleep;

import com.telnonex.coach.CoachTipCache;
import com.telnonex.logging.AppContext;
import com.telnonex.logging.Logger2;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * The Comparator ranks calculations by descending score.
 */
public abstract class StatCoach extends CoachTipCache implements
		Comparator<CoachingCalculation> {

	private static final Logger2 log = Logger2.getLogger(StatCoach.class);

	public static enum CoachQuality {
		eCoachQuality_Value, eCoachQuality_Average, eCoachQuality_Minimum, eCoachQuality_Maximum
	}

	public static final String StatColumn_Name = "Name";

	public static final String kStatColumn_Comparison = "Comparison";
	public static final String kStatColumn_Text = "Text";
	public static final String kStatColumn_Trigger = "Trigger";
	public static final String kStatColumn_Metric = "Metric";
	public static final String kStatColumn_Quality = "Quality";
	public static final String kStatColumn_Span = "Span";
	public static final String kStatColumn_Data = "Data";

	public static final String kStatComparison_Timeless = "Timeless";
	public static final String kStatComparison_Milestone = "Milestone";
	public static final String kStatComparison_Self = "Self";
	public static final String kStatComparison_Aggregate = "Aggregate";

	public static final String kStatQuality_Value = "Value";
	public static final String kStatQuality_Average = "Average";
	public static final String kStatQuality_Minimum = "Minimum";
	public static final String kStatQuality_Maximum = "Maximum";

	public static final String kStatSpan_Ever = "Ever";
	public static final String kStatSpan_LastDay = "Last Day";
	public static final String kStatSpan_LastDayToPrevious = "Last Day To Previous";
	public static final String kStatSpan_LastWeek = "Last Week";
	public static final String kStatSpan_DaysThisWeek = "Days This Week";
	public static final String kStatSpan_LastWeekToPrevious = "Last Week To Previous";
	public static final String kStatSpan_LastMonth = "Last Month";
	public static final String kStatSpan_LastMonthToPrevious = "Last Month To Previous";
	public static final String kStatSpan_DaysThisMonth = "Days This Month";
	public static final String kStatSpan_WeeksThisMonth = "Weeks This Month";
	public static final String kStatSpan_LastDayLastWeek = "Last Day Last Week";

	// support for aggregated stats
	private final Map<Integer, List<AggregateTableEntry>> aggregateData = new HashMap<Integer, List<AggregateTableEntry>>();

	/**
	 * The subclass must set calc.quantity (the string stored in Data) and calc.integerQuantity
	 * (used for trigger ranges and aggregate lookup).
	 */
	protected abstract void quantityForCalculation(CoachingCalculation calc);

	/**
	 * getItemCandidates considers Timeless and Self stats only when the factory reports at least
	 * this many days with data; Milestones are always considered.
	 */
	private int minDataDays = 3;
	private final String statsFilename;
	/**
	 * Preference key suffixes appended to getPrefix(), so each subclass keeps its own viewed-tip
	 * state.
	 */
	private final String VIEWED_TIME = "_VIEWED_TIME";
	private final String FIELD = "_FIELD";

	protected final DataFactory dataFactory;
	/**
	 * Lets subclasses turn a Quality column string into the enum.
	 */
	protected final Map<String, CoachQuality> methodIndexForQuality;

	public StatCoach(final DataFactory dataFactory, final String statsFilename) {
		super();
		this.dataFactory = dataFactory;
		this.statsFilename = statsFilename;

		methodIndexForQuality = new HashMap<String, CoachQuality>();
		methodIndexForQuality.put(kStatQuality_Value,
				CoachQuality.eCoachQuality_Value);
		methodIndexForQuality.put(kStatQuality_Average,
				CoachQuality.eCoachQuality_Average);
		methodIndexForQuality.put(kStatQuality_Minimum,
				CoachQuality.eCoachQuality_Minimum);
		methodIndexForQuality.put(kStatQuality_Maximum,
				CoachQuality.eCoachQuality_Maximum);
	}

	/**
	 * Recomputes the viewed tip's quantity. If it differs from the stored Data string, the viewed
	 * mark is cleared so the superclass can pick again; if not, the caches are released.
	 */
	@Override
	public Map<String, String> todaysCoach(boolean hasNewData) {
		/*
		 * If the last tip has been viewed, check to make sure the data has not
		 * changed; if it has, we'll make a new one
		 */
		if (isTodaysTipViewed()) {
			Map<String, String> tip = getCoachById(getLastViewedItem());
			if (tip != null) {
				String data = tip.get(kStatColumn_Data);
				log.debug("data=%s", data);
				if (data != null) {
					// get new data
					CoachingCalculation calc = new CoachingCalculation(tip,
							dataFactory);
					quantityForCalculation(calc);
					if (!data.equals(calc.quantity)) {
						log.info("data has changed! old=%s new=%s", data,
								calc.quantity);
						// Only the viewed time is reset; see clearLastViewedItem.
						clearLastViewedItem();
					} else {
						cleanUp();
					}
				}
			} else
				clearLastViewedItem();
		}

		Map<String, String> result = super.todaysCoach(hasNewData);
		if (result != null) {
			String text = result.get(kStatColumn_Text);
			// Text with a placeholder cannot be shown without data, so the tip is dropped and the
			// viewed mark is cleared.
			if (text.indexOf("%s") >= 0) {
				String data = result.get(kStatColumn_Data);
				if (data == null || data.length() == 0) {
					clearLastViewedItem();
					result = null;
				} else {
					// For example, text "You walked %s" with Data "25%" becomes "You walked 25%".
					String newText = String.format(text, data);
					result.put(kStatColumn_Text, newText);
				}
			}
		}
		return result;
	}

	/**
	 * Gives 5 when result is positive and the period has data on at least half its days, using
	 * integer division: a 7-day period needs 3 days.
	 */
	protected final int noncomparisonScoreFromResult(int result,
			PeriodData today, CoachingCalculation calc) {
		int score = 0;
		if (result > 0) {
			// avoid scoring things that won't be relevant today
			if (today.getDaysWithData() >= today.getPeriodDays() / 2) {
				score = 5;
			}
		}
		return score;
	}

	/**
	 * Returns the positive difference and stores the percentage increase in calc.score. For
	 * example, latest 120 and previous 100 give a value of 20 and a score of 20. Both come out as
	 * 0 when either value is 0 or either period has data on fewer than half its days.
	 */
	protected final int compareResultLatest(int latest, int previous,
			final PeriodData todaysData, final PeriodData yesterdaysData,
			CoachingCalculation calc) {
		int value = 0;
		int score = 0;
		// Here half is computed in floating point, so a 7-day period needs 4 days, not 3. The
		// nonzero check on previous also keeps the division in basicScoreFromLatest from dividing
		// by zero.
		if (latest != 0 && previous != 0
		// both periods need data for at least half of their days
				&& !(todaysData.getDaysWithData() < todaysData.getPeriodDays() / 2.0)
				&& !(yesterdaysData.getDaysWithData() < yesterdaysData
						.getPeriodDays() / 2.0)) {
			value = differenceOfLatest((double) latest, (double) previous);
			score = basicScoreFromLatest((double) latest, (double) previous);
		}

		calc.score = score;
		return value;
	}

	/**
	 * Counts only increases, truncated; a drop or no change gives 0.
	 */
	protected int differenceOfLatest(double latest, double previous) {
		int result = 0;
		if (latest > previous)
			result = (int) (latest - previous);
		return result;
	}

	/**
	 * For ratio metrics, the increase is given in percentage points; for example, 0.85 against
	 * 0.80 gives 5.
	 */
	protected int differenceOfRatioLatest(double latest, double previous) {
		int result = 0;
		if (latest > previous)
			result = (int) Math.round((latest - previous) * 100.0);
		return result;
	}

	/**
	 * The increase as a rounded percentage of previous; for example, 150 against 120 gives 25.
	 */
	protected int basicScoreFromLatest(double latest, double previous) {
		int result = 0;
		if (latest > previous)
			result = (int) Math.round((latest - previous) / previous * 100.0);
		return result;
	}

	protected int basicScoreFromRatioLatest(double latest, double previous) {
		int result = 0;
		if (latest > previous)
			result = (int) Math.round((latest - previous) / previous * 100.0);
		return result;
	}

	@Override
	public int compare(CoachingCalculation a, CoachingCalculation b) {
		return b.score - a.score;
	}

	@Override
	public List<String> getItemCandidates() {

		// Returns null, not an empty list, when the factory has no data at all.
		if (!dataFactory.hasData()) {
			log.warn("no data");
			return null;
		}

		// go through all stats and score them
		Vector<CoachingCalculation> candidateResults = new Vector<CoachingCalculation>();

		/*
		 * Check milestones first, and if any exist, remove all other stats.
		 */
		candidateResults.addAll(candidateCalcsForComparison(kStatComparison_Milestone));

		// Milestones were added without this check, so new users can still get them.
		if (dataFactory.daysWithData() >= minDataDays) {
			candidateResults.addAll(candidateCalcsForComparison(kStatComparison_Timeless));
			candidateResults.addAll(candidateCalcsForComparison(kStatComparison_Self));
		}

		if (candidateResults.size() > 0) {
			// sort candidate results
			Collections.sort(candidateResults, this);

			// we may have milestones - if they have been found get rid of
			// everything that isn't a milestone
			if (candidateResults.get(0).score == 1000) {
				Iterator<CoachingCalculation> iterator = candidateResults
						.iterator();
				while (iterator.hasNext()) {
					CoachingCalculation calc = iterator.next();
					if (calc.score != 1000) {
						iterator.remove();
					}
				}
			}

			// remove calculations without a positive score or without data
			// for at least half of their period
			Iterator<CoachingCalculation> iterator3 = candidateResults
					.iterator();
			while (iterator3.hasNext()) {
				CoachingCalculation calc = iterator3.next();
				PeriodData today = calc.getData().get(0);
				// A calculation survives only if it has a positive score and its first period has
				// data on at least half its days (integer division), and that day count must not
				// be zero.
				if (calc.score > 0
						&& today.getDaysWithData() != 0
						&& today.getDaysWithData() >= today.getPeriodDays() / 2) {
					continue;
				}
				log.verbose("Removing calc score=%d, daysWithData=%d, periodDays=%d",
						calc.score, today.getDaysWithData(),
						today.getPeriodDays());
				iterator3.remove();
			}

			// keep only the top half when that half has more than five entries
			int countReturn = candidateResults.size() / 2;

			if (countReturn > 5) {
				while (candidateResults.size() > countReturn) {
					// The list is sorted by descending score, so removing from the end drops the
					// lowest scores.
					candidateResults
							.removeElementAt(candidateResults.size() - 1);
				}
			}

			Iterator<CoachingCalculation> iterator2 = candidateResults
					.iterator();
			while (iterator2.hasNext()) {
				CoachingCalculation calc = iterator2.next();
				log.debug(
						"calc s=%d id=%s comp=%s trig=%s metric=%s quality=%s span=%s q=%d",
						calc.score, calc.stat.get("id"),
						calc.stat.get(kStatColumn_Comparison),
						calc.stat.get(kStatColumn_Trigger),
						calc.stat.get(kStatColumn_Metric),
						calc.stat.get(kStatColumn_Quality),
						calc.stat.get(kStatColumn_Span), calc.integerQuantity);
			}
		} else {
			log.warn("No candidate stats found.");
		}
		List<String> candidateIds = new ArrayList<String>(
				candidateResults.size());
		Iterator<CoachingCalculation> iter = candidateResults.iterator();
		while (iter.hasNext()) {
			CoachingCalculation calc = iter.next();
			String id = calc.stat.get("id");
			// Stores the quantity in the table so todaysCoach can detect changes and fill the text
			// placeholder later.
			if (calc.quantity != null)
				setValue(id, kStatColumn_Data, calc.quantity);
			candidateIds.add(id);
		}

		try {
			// Exceptions are only printed, so candidates are still returned when saving fails.
			saveCachedProperties();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Cached period data and aggregate tables are discarded, so the next run recomputes them
		// against the current time.
		cleanUp();
		return candidateIds;
	}

	private void cleanUp() {
		dataFactory.destroyCache();
		aggregateData.clear();
	}

	// for a comparison type return the scored calculations of all its
	// candidate stats
	private Vector<CoachingCalculation> candidateCalcsForComparison(
			String comparison) {
		Vector<CoachingCalculation> calcs = new Vector<CoachingCalculation>();
		Vector<Map<String, String>> results = predicateForStatCandidatesOfComparison(comparison);
		Iterator<Map<String, String>> iterator = results.iterator();
		while (iterator.hasNext()) {
			Map<String, String> stat = iterator.next();
			CoachingCalculation calc = new CoachingCalculation(stat, dataFactory);
			// The quantity is computed before any aggregate lookup, because that lookup compares
			// integerQuantity against table thresholds.
			quantityForCalculation(calc);
			// Aggregate stats whose quantity reaches no table threshold are dropped before
			// scoring.
			if (comparison.equals(kStatComparison_Aggregate)
					&& !aggregateQuantityForCalculation(calc)) {
				continue;
			}
			scoreForCalculation(calc);
			calcs.add(calc);
		}
		log.verbose("candidateCalcsForComparison %s=%s", comparison, calcs);
		return calcs;
	}

	private final boolean aggregateQuantityForCalculation(
			CoachingCalculation calc) {
		// Value stats use the table for their period length; all other qualities use the 1-day
		// table.
		int numDays = 1;
		String quality = calc.stat.get(kStatColumn_Quality);
		if (quality.equals(kStatQuality_Value)) {
			PeriodData today = calc.getData().get(0);
			numDays = today.getPeriodDays();
		}

		List<AggregateTableEntry> dataForCalc = aggregateData.get(numDays);
		if (dataForCalc == null) {
			// Each table is loaded at most once per run and kept until cleanUp.
			dataForCalc = loadAggregateData(numDays);
			aggregateData.put(numDays, dataForCalc);
		}
		AggregateTableEntry found = null;
		Iterator<AggregateTableEntry> iterator = dataForCalc.iterator();
		while (iterator.hasNext()) {
			AggregateTableEntry entry = iterator.next();
			if (entry.metric.equals(calc.stat.get(kStatColumn_Metric))) {
				// Entries are checked in table order, and the first entry for this metric whose
				// threshold the quantity reaches wins. For example, with entries 10000→10 and
				// 8000→25, a quantity of 9000 becomes "25%".
				if (calc.integerQuantity >= entry.value) {
					found = entry;
					break;
				}
			}
		}
		if (found != null) {
			// The quantity is replaced by the percentile, so later scoring and the Data column see
			// that percentage.
			calc.quantity = String.format("%d%%", found.percent);
			calc.integerQuantity = found.percent;
			return true;
		}
		return false;
	}

	protected final void scoreForCalculation(CoachingCalculation calc) {
		int scoreTemp = calc.score;

		String comparison = calc.stat.get(kStatColumn_Comparison);
		String trigger = calc.stat.get(kStatColumn_Trigger);
		int rangeLow = 0;
		int rangeHigh = -1;

		try {
			// A trigger "a-b" gives the range a to b, and a single number a gives a to a*5/4; for
			// example, "8000" gives 8000 to 10000. An empty trigger leaves rangeHigh at -1, so the
			// score is not changed by a range.
			if (trigger.isEmpty() == false) {
				String[] values = trigger.split("\\-");
				if (values.length == 2) {
					rangeLow = Integer.parseInt(values[0]);
					rangeHigh = Integer.parseInt(values[1]);
				} else {
					rangeLow = Integer.parseInt(values[0]);
					rangeHigh = rangeLow * 5 / 4;
				}
			}
		} catch (Exception ex) {
			log.error("Cannot parse range from '%s'", trigger);
		}

		if (rangeHigh > 0 && rangeLow <= rangeHigh) {
			if (calc.integerQuantity >= rangeLow
					&& calc.integerQuantity <= rangeHigh) {
				// quantity is within the trigger range
				if (comparison.equals(kStatComparison_Milestone)) {
					// 1000 marks a Milestone match, which getItemCandidates uses to discard all
					// non-milestones.
					scoreTemp = 1000;
				} else {
					// Other comparison types add 100 to whatever score the subclass's quantity
					// step set. A quantity outside the range sets the score to 0.
					scoreTemp = calc.score + 100;
				}
			} else
				scoreTemp = 0;
		}
		if (comparison.equals("Timeless")) {
			// Timeless stats are capped at 1, so they rank below any other stat that scored
			// higher.
			if (scoreTemp > 0)
				scoreTemp = 1;
		}

		calc.score = scoreTemp;
	}

	private Vector<Map<String, String>> predicateForStatCandidatesOfComparison(
			String comparison) {
		Vector<Map<String, String>> candidates = new Vector<Map<String, String>>();

		Iterator<String> tipIdIterator = getItemIds().iterator();

		while (tipIdIterator.hasNext()) {
			String tipId = tipIdIterator.next();

			// Stats with no Comparison value read as "" and match no comparison type.
			String comp = this.getValue(tipId, kStatColumn_Comparison, "");
			if (!comp.equals(comparison))
				continue;

			/*
			 * Skip any milestones that have already been delivered
			 */
			if (comparison.equals(kStatComparison_Milestone)
					&& Integer.parseInt(this.getValue(tipId,
							"displayCount", "0")) > 0)
				continue;

			/*
			 * Get the calculation for the stat
			 */
			Map<String, String> calc = getCoachById(tipId);
			// Ids with no stat entry are skipped.
			if (calc != null)
				candidates.add(calc);
		}
		return candidates;
	}

	@Override
	protected Properties loadInstalledProperties() throws IOException {
		Properties properties = new Properties();
		InputStream in = AppContext.openAssetsFile(getStatsFileName());
		try {
			// Bundled stats are read from the app assets as UTF-8.
			properties.load(new InputStreamReader(in, "UTF-8"));
		} finally {
			in.close();
		}
		return properties;
	}

	@Override
	protected Properties loadCachedProperties() throws IOException {
		Properties properties = new Properties();
		File file = new File(AppContext.getCacheDir(), getStatsFileName());
		if (file.exists()) {
			InputStream in = new FileInputStream(file);
			try {
				// Properties.load(InputStream) reads ISO 8859-1 with escapes, which matches the
				// Properties.store output written by savePropertiesToCache.
				properties.load(in);
			} catch (Exception ex) {
				// A cache file that cannot be parsed is deleted, so the next load does not fail on
				// it again.
				file.delete();
			} finally {
				in.close();
			}
		}
		return properties;
	}

	@Override
	protected void savePropertiesToCache(Properties properties)
			throws IOException {
		File file = new File(AppContext.getCacheDir(), getStatsFileName());
		OutputStream out = new FileOutputStream(file);
		try {
			properties.store(out, "");
		} finally {
			out.close();
		}
	}

	@Override
	protected void setMostRecentViewedItem(String tipId, Date date) {
		// Records the current clock time; the date argument is not stored.
		AppContext.setPreference(getPrefix() + VIEWED_TIME,
				System.currentTimeMillis());
		AppContext.setPreference(getPrefix() + FIELD, tipId);
	}

	protected abstract String getPrefix();

	@Override
	protected String getLastViewedItem() {
		// An empty string is returned when no tip has been recorded.
		return (String) AppContext.getPreference(getPrefix() + FIELD, "");
	}

	@Override
	protected Date getLastViewedItemDate() {
		return new Date((Long) AppContext.getPreference(getPrefix()
				+ VIEWED_TIME, 0L));
	}

	@Override
	protected void clearLastViewedItem() {
		// Resets only the viewed time to 0; the stored tip id is kept and is still returned by
		// getLastViewedItem.
		AppContext.setPreference(getPrefix() + VIEWED_TIME, 0L);
	}

	public final String getStatsFileName() {
		return statsFilename;
	}

	public final int getMinDatadays() {
		return minDataDays;
	}

	public final void setMinDataDays(int minDataDays) {
		this.minDataDays = minDataDays;
	}

	/**
	 * Returns the percentile table for the given period length. Entries are matched in list order
	 * against metric and threshold.
	 */
	protected abstract List<AggregateTableEntry> loadAggregateData(int numDays);
}
