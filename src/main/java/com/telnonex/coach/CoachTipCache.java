package com.telnonex.coach;

import com.telnonex.logging.Logger2;
import com.telnonex.util.FullpowerUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Abstract store of coaching tips. Tip data lives in properties keyed "<id>.<column>"; installed
 * values are overlaid by cached ones, and subclasses supply storage and last-viewed tracking.
 */
public abstract class CoachTipCache {

	private static final Logger2 log = Logger2.getLogger(CoachTipCache.class);

	public static final String ID_STR = "id";
	public static final String DISPLAY_COUNT_STR = "displayCount";

	/**
	 * Installed and cached tips merged together; stays null until loadProperties first runs, which
	 * fills it only once.
	 */
	private Properties props = null; 
	/**
	 * Installed column names are never written back to the cache, while cacheColumns collects
	 * columns from the cache or from setValue.
	 */
	private final Set<String> columns = new HashSet<>();
	private final Set<String> cacheColumns = new HashSet<>();
	/**
	 * Only ids found in installed properties go here, and getCoachById rejects any other id.
	 */
	private final Set<String> ids = new LinkedHashSet<>();

	/**
	 *  Returns the tip content for display purposes.  If a tip has already been viewed today and refresh is false,
	 *  that tip is returned again. Otherwise one of the least viewed tips is picked, its display count is
	 *  incremented and it is recorded with setMostRecentViewedItem.
	 */
	/**
	 * @param refresh true when a new tip is desired even if one has already been seen
	 * @return map of column name and associated values for the tip, or null if no tip is available
	 */
	public Map<String,String> todaysCoach(boolean refresh)
	{
		// Locking makes reusing or choosing a tip, incrementing its count and recording it a
		// single step.
		synchronized(this)
		{
			loadProperties();
			// If a tip was already successfully fetched today return it
			if (!refresh)
			{
				try {
					// Any exception while reusing today's tip is only printed, and a new tip is
					// picked instead.
					if (isTodaysTipViewed())
					{
						Map<String,String> coachMap = getCoachById(getLastViewedItem());
						if (coachMap != null)
						{
							return coachMap;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// This runs even when no candidate is found, so a null return leaves no last viewed
			// tip.
			clearLastViewedItem();
			
			Collection<String> tipCandidates = getItemCandidates();
			
			if (tipCandidates != null && tipCandidates.size() > 0)
			{
				int minDisplayCount = Integer.MAX_VALUE;
				ArrayList<String> leastSeenTips = new ArrayList<>();
				
				int maxDisplayCount = 0;
				
				// iterate over the candidate tips and find the least viewed ones
				for (String itemId : tipCandidates)
				{
					int displayCount = getDisplayCount(itemId);
					// A smaller count restarts the list and an equal count appends, so the first
					// least-seen candidate in iteration order wins. For example, counts a=2, b=1,
					// c=1 give [b, c] and b is shown.
					if (displayCount <= minDisplayCount)
					{
						if (displayCount < minDisplayCount)
						{
							leastSeenTips.clear();
						}
						leastSeenTips.add(itemId);
						minDisplayCount = displayCount;
					}
					// maxDisplayCount feeds only the debug log.
					if (displayCount >= maxDisplayCount)
					{
						maxDisplayCount = displayCount;
					}
					
				}
				log.debug("Tip minDisplayCount == " + minDisplayCount + ", maxDisplayCount == " + maxDisplayCount + " leastSeenTipsSize=" + leastSeenTips.size());

				String id = leastSeenTips.get(0);
					
				log.info("Displaying tip %s", id);
				
				// A candidate unknown to ids yields null here, but its count is still incremented
				// and it is still recorded as viewed.
				Map<String,String> coachMap = getCoachById(id);
				//Record the fact that we returned this id
				incrementDisplayCount(id);
				setMostRecentViewedItem(id, new Date());

				return coachMap;
			}
			else
			{
				log.error("Unable to find any coach items");
			}
			return null;
		}
	}

	/**
	 *  Returns the identifier of the tip most recently displayed.
	 */
	protected abstract String getLastViewedItem();

	/**
	 * @return the date the last tip was viewed
	 */
	protected abstract Date getLastViewedItemDate();

	/**
	 *  Returns the candidate tips for display.
	 */
	protected abstract Collection<String> getItemCandidates();
	
	/**
	 *  Used to store the most recently viewed item (tip) identifier so that it may be retrieved in the future
	 *  with getLastViewedItem.
	 */
	protected abstract void setMostRecentViewedItem(String tipId, Date tipDate);
	
	protected abstract void clearLastViewedItem();
	
	/** 
	 * Returns true if the last viewed item was viewed during the same day as now.
	 */
	public final boolean isTodaysTipViewed()
	{
		return FullpowerUtils.isSameDay(getLastViewedItemDate(), new Date());
	}

	/**
	 * Retrieves the number of times a tip has been viewed.
	 * 
	 * @return # times tip has been viewed
	 */
    private int getDisplayCount(String itemId)
    {
    	// A missing count means 0, and a non-numeric stored value throws NumberFormatException.
    	if (props.containsKey(itemId + "." + DISPLAY_COUNT_STR))
    		return Integer.parseInt( props.getProperty(itemId + "." + DISPLAY_COUNT_STR));
    	else
    		return 0;
    }

	private final String getId(String key)
	{
		// The id is everything before the last dot, so ids may contain dots but columns cannot:
		// "a.b.title" gives id "a.b". A key with no dot throws here.
		return key.substring(0, key.lastIndexOf('.'));
	}

	private final String getColumn(String key)
	{
		return key.substring(key.lastIndexOf('.') + 1);
	}

    private void incrementDisplayCount(String itemId)
    {
    	int count = getDisplayCount(itemId);
		count++;
        props.setProperty(itemId + "." + DISPLAY_COUNT_STR, String.valueOf(count));
        
        try {
        	// A failed save is only printed, and the in-memory count keeps its increment.
        	saveCachedProperties();
        } catch (Exception e) {
			e.printStackTrace();
		}
    }

	/**
	 * @return Map of String name for property and String property value
	 * @throws IOException
	 */
	protected abstract Properties loadInstalledProperties() throws IOException;

	/**
	 * @return Map of String name for property and String property value
	 * @throws IOException
	 */
	protected abstract Properties loadCachedProperties() throws IOException;

	/**
	 * @param properties collection of updated tip properties to be saved to the cache
	 * @throws IOException
	 */
	protected abstract void savePropertiesToCache(Properties properties) throws IOException;

	/**
	 *  Called to load tip information both from the application as well as from the cache.  Cached values
	 *  override the installed ones.
	 */
	private void loadProperties()
	{
		if (props == null)
		{
			props = new Properties();
			// If installed loading fails, the cache is still loaded below.
			try
			{
				// Installed values go in first so the later putAll of cached values overrides
				// matching keys. Only installed keys define ids and columns.
				props.putAll(loadInstalledProperties());
				for (String key : props.stringPropertyNames())
				{
					columns.add(getColumn(key));
					ids.add(getId(key));
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			try
			{
				Properties cache = loadCachedProperties();
				for (String key : cache.stringPropertyNames())
					cacheColumns.add(getColumn(key));
				props.putAll(cache);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			log.debug("installed columns: %s", columns.toString());
			log.debug("cached columns   : %s", cacheColumns.toString());
		}
	}

	/**
	 * Retrieves the tip content as a map of string field names and tip content for the supplied tip
	 * identifier, or null if the identifier is empty or unknown.
	 */
	public final Map<String,String> getCoachById(String id)
	{
		loadProperties();
        if (id == null || id.isEmpty() || !ids.contains(id))
            return null;
        Map<String,String> cmap = new HashMap<>();
        cmap.put(ID_STR, id);
		// Both loops read the merged props, so a column in both sets gets the same value. The
		// second loop adds columns that exist only in the cache or via setValue.
		for (String col : columns)
		{
			final String v = getValue(id, col, null);
			if (v != null)
				cmap.put(col, v);
		}
		for (String col : cacheColumns)
		{
			final String v = getValue(id, col, null);
			if (v != null)
				cmap.put(col, v);
		}
		return cmap;
	}

    /**
     * Returns the identifiers of all installed tips.
     */
    public final Collection<String> getItemIds()
	{
		return Collections.unmodifiableSet(ids);
	}

	/**
	 * Requires loadProperties to have run, because props is null before that.
	 */
	public final String getValue(String id, String col, String defVal)
	{
		return props.getProperty(id + "." + col, defVal);
	}

	/**
	 * Changes only memory; the value is persisted by saveCachedProperties, and only when col is
	 * not an installed column.
	 */
	protected final void setValue(String id, String col, Object value)
	{
		if (value == null)
		{
			props.remove(id + "." + col);
		}
		else
		{
			props.setProperty(id + "." + col, value.toString());
		}
		cacheColumns.add(col);
	}

	/**
	 * Writes only keys whose column is not installed, such as display counts, so installed content
	 * is never copied into the cache.
	 */
	protected void saveCachedProperties() throws IOException 
	{
		Properties newProps = new Properties();
	
		for (String key : props.stringPropertyNames())
		{
			if (!columns.contains(getColumn(key)))
			{
				newProps.setProperty(key, props.getProperty(key));
			}
		}
		savePropertiesToCache(newProps);
	}

	protected abstract UserProfile getUserProfile();
}
