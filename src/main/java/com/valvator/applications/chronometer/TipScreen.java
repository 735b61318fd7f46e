/*
 * Base for screens that show a daily coaching tip or statistic in a dialog. fetchCoachItem picks a
 * manager for the requested type and asks it for today's entry on a background thread. It then
 * passes the resulting map to onTipReady on the UI thread, or calls onTipFailed when no map comes
 * back. The eight managers are static, so every subclass instance shares them and any state they
 * hold, such as the recording given to the sleep tip managers. French or English is chosen on each
 * call from the default locale's displayed language name.
 */
package com.valvator.applications.chronometer;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Locale;
import java.util.Map;

public abstract class TipScreen extends BaseScreen {


    /**
     * Managers are built once, when the class loads, each from the properties file named in its
     * constructor. The French and English objects are separate, so state set on one is not seen by
     * the other.
     */
    static protected com.telnonex.coach.CoachTipCache sleepTipMgrEnglish = new com.telnonex.i.tips.ProfiledSleepTips("englishsleeptips.properties");

    static protected com.telnonex.coach.CoachTipCache moveTipMgrEnglish = new com.telnonex.i.tips.ProfiledMoveTips("englishmovetips.properties");


    static protected com.telnonex.coach.CoachTipCache sleepTipMgrFrench = new com.telnonex.i.tips.ProfiledSleepTips("frenchsleeptips.properties");

    static protected com.telnonex.coach.CoachTipCache moveTipMgrFrench = new com.telnonex.i.tips.ProfiledMoveTips("frenchmovetips.properties");

    static protected com.telnonex.i.sleep.StatCoach sleepStatMgrFrench = new com.telnonex.i.sleep.ProfiledSleepSource("frenchsleepstats.properties");
    static protected com.telnonex.i.sleep.StatCoach moveStatMgrFrench = new com.telnonex.i.sleep.ProfileStatCoach("frenchmovestats.properties");

    static protected com.telnonex.i.sleep.StatCoach sleepStatMgrEnglish = new com.telnonex.i.sleep.ProfiledSleepSource("sleepstats.properties");
    static protected com.telnonex.i.sleep.StatCoach moveStatMgrEnglish = new com.telnonex.i.sleep.ProfileStatCoach("movestats.properties");

    private final String TAG = TipScreen.class.getSimpleName();

    /**
     * Only the first four values have managers below. Amplitude, BeatError, Rate and General only
     * select a dialog icon, and they fall through the switches in isTodaysTipViewed and
     * fetchCoachItem.
     */
    enum TipType {
        sleep_tip,
        move_tip,
        sleep_stat,
        move_stat,

        Amplitude, BeatError, Rate, General
    }

    /**
     * Shows one tip as a dialog. category fills the title view and title fills the body text view,
     * so fetchCoachItem passes the map's Category and then its Text. When links is non-empty, its
     * entries are handed in order to WebViewScreen, which moves to the next entry when a page
     * fails to load.
     */
    protected void onTipReady(final TipType type, String category, String title, final String... links) {
        final View dialogView = View.inflate(getLatchedActivity(), R.layout.alert_tip, null);
        ((TextView) dialogView.findViewById(R.id.textViewTitle)).setText(category);
        ((TextView) dialogView.findViewById(R.id.textViewText)).setText(title);

        View iconMove = dialogView.findViewById(R.id.imageTipMove);
        View iconSleep = dialogView.findViewById(R.id.imageTipSleep);
        View iconAmplitude = dialogView.findViewById(R.id.imageTipAmplitude);
        View iconBeatError = dialogView.findViewById(R.id.imageTipBeatError);
        View iconRate = dialogView.findViewById(R.id.imageTipRate);
        View iconGeneral = dialogView.findViewById(R.id.imageTipGeneral);

        // Only the move and sleep icons are reset here. The other four keep whatever visibility
        // the layout gives them until the switch below shows the one for this type.
        iconMove.setVisibility(View.INVISIBLE);
        iconSleep.setVisibility(View.INVISIBLE);


        {
            switch (type) {
                case move_tip:
                case move_stat:
                    iconMove.setVisibility(View.VISIBLE);
                    break;
                case sleep_tip:
                case sleep_stat:
                    iconSleep.setVisibility(View.VISIBLE);
                    break;
                case Amplitude:
                    iconAmplitude.setVisibility(View.VISIBLE);
                    break;
                case BeatError:
                    iconBeatError.setVisibility(View.VISIBLE);
                    break;

                case Rate:
                    iconRate.setVisibility(View.VISIBLE);
                    break;
                case General:
                    iconGeneral.setVisibility(View.VISIBLE);
                    break;

            }
        }

        // Tapping outside the dialog cancels it, and the watch-outside flag lets the window
        // receive those outside touch events.
        final AlertDialog dialog = new AlertDialog.Builder(getLatchedActivity(), R.style.Dialog)
                .setView(dialogView)
                .create();
        dialog.setCanceledOnTouchOutside(true);

        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        dialog.show();

        dialogView.findViewById(R.id.buttonDismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        View linkView = dialogView.findViewById(R.id.buttonLink);
        // With no links, the link button is set to GONE so it takes no space. Otherwise, a click
        // closes the dialog before opening the web screen, so the dialog does not remain behind
        // it.
        if (links != null && links.length > 0) {
            linkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    Bundle args = new Bundle();
                    args.putStringArray(WebViewScreen.URLS, links);
                    showScreen(new WebViewScreen(), args);
                }
            });
        } else {
            linkView.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same locale choice as fetchCoachItem, so both consult the same manager. Types
     * without a manager return false.
     */
    boolean isTodaysTipViewed(TipType type) {

        switch (type) {

            case sleep_tip:
                // Matches only when the default locale's language name, as displayed, is exactly
                // "français". Any other result uses the English manager.
                if (Locale.getDefault().getDisplayLanguage().equals("français"))
                    return sleepTipMgrFrench.isTodaysTipViewed();
                else
                    return sleepTipMgrEnglish.isTodaysTipViewed();
            case move_tip:
                Log.d("Language", Locale.getDefault().getDisplayLanguage());
                if (Locale.getDefault().getDisplayLanguage().equals("français"))
                    return moveTipMgrFrench.isTodaysTipViewed();
                else
                    return moveTipMgrEnglish.isTodaysTipViewed();
            case move_stat:
                if (Locale.getDefault().getDisplayLanguage().equals("français"))
                    return moveStatMgrFrench.isTodaysTipViewed();
                else
                    return moveStatMgrEnglish.isTodaysTipViewed();
            case sleep_stat:
                if (Locale.getDefault().getDisplayLanguage().equals("français"))
                    return sleepStatMgrFrench.isTodaysTipViewed();
                else
                    return sleepStatMgrEnglish.isTodaysTipViewed();
        }

        return false;
    }

    /**
     * synchronized covers only creating and submitting the task. The work itself runs on the
     * shared thread pool, so two calls can run doInBackground at the same time against the same
     * static managers.
     */
    public synchronized void fetchCoachItem(final TipType type, final boolean showNew) {

        new AsyncTask<Void, Void, Map<String, String>>() {

            @Override
            protected Map<String, String> doInBackground(Void... params) {
                switch (type) {
                    // Both sleep tip managers receive last night's summary before one is chosen,
                    // so each holds the same recording whichever language is used.
                    case sleep_tip:
                        // The tips choose their trigger from last night, the night that ended today
                        com.telnonex.i.sleep.SleepSummary lastNight = (com.telnonex.i.sleep.SleepSummary) new com.telnonex.i.sleep.SleepDataSource().dataForLastDay();
                        ((com.telnonex.i.tips.SleepTips) sleepTipMgrFrench).setRecording(lastNight);
                        ((com.telnonex.i.tips.SleepTips) sleepTipMgrEnglish).setRecording(lastNight);
                        if (Locale.getDefault().getDisplayLanguage().equals("français"))
                            return sleepTipMgrFrench.todaysCoach(showNew);
                        else
                            return sleepTipMgrEnglish.todaysCoach(showNew);

                    case move_tip:
                        if (Locale.getDefault().getDisplayLanguage().equals("français"))
                            return moveTipMgrFrench.todaysCoach(showNew);
                        else
                            return moveTipMgrEnglish.todaysCoach(showNew);
                    case move_stat:
                        if (Locale.getDefault().getDisplayLanguage().equals("français"))
                            return moveStatMgrFrench.todaysCoach(showNew);
                        else
                            return moveStatMgrEnglish.todaysCoach(showNew);
                    case sleep_stat:
                        if (Locale.getDefault().getDisplayLanguage().equals("français"))
                            return sleepStatMgrFrench.todaysCoach(showNew);
                        else
                            return sleepStatMgrEnglish.todaysCoach(showNew);
                    // Amplitude, BeatError, Rate and General yield null here, which onPostExecute
                    // reports through onTipFailed.
                    default:
                        return null;
                }
            }

            @Override
            protected void onPostExecute(Map<String, String> coach) {
                // Runs on the UI thread. A non-null map is shown only while the fragment is
                // attached. When it is detached, the result is dropped and onTipFailed is not
                // called either.
                if (coach != null) {
                    String title = coach.get("Category");
                    String body = coach.get("Text");
                    String url = coach.get("Link");
                    if (!isDetached()) {
                        try {
                            // A non-empty Link is followed by the configured default tip link.
                            // WebViewScreen therefore gets a two-entry list and loads the default
                            // when the tip's own page fails.
                            if (url != null && !url.isEmpty()) {
                                onTipReady(type, title, body, url, AppConfig.getUrlDefaultTipLink());
                            } else {
                                onTipReady(type, title, body);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error onTipReady: " + e.getMessage());
                        }
                    }
                } else {
                    // Exceptions from the failure hook are logged rather than propagated. The
                    // warning is logged whether or not the hook succeeded.
                    try {
                        onTipFailed(type);
                    } catch (Exception e) {
                        Log.e(TAG, "Error onTipReady: " + e.getMessage());
                    }
                    Log.w(TAG, "Unable to find any tips!");
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Empty hook for subclasses, called on the UI thread when no map was produced for any type.
     */
    protected void onTipFailed(TipType type) {
    }
}
