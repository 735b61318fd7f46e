/*
 * An abstract fragment that, once enableShareButton has been called before onResume, swaps the
 * screenshot button for a share button. A click renders the preview view to a PNG in the external
 * cache and asks the subclass for a record and optional GPS points. It then offers Twitter or
 * email, plus a GPX email when points exist. Message text is built per record type from string
 * resources. Twitter and Facebook calls run on the application thread pool or the SDK's async
 * calls, and errors return to the UI thread through showErrorDialog.
 */
package com.valvator.applications.chronometer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.telnonex.band.ActivitySummary;
import com.telnonex.band.ActivitySummary2;
import com.telnonex.band.Database;
import com.telnonex.band.SleepRecording;
import com.telnonex.band.SleepSummary;
import com.valvator.applications.chronometer.GPSTracking.LocationRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public abstract class ShareableFragment extends TipScreen {
	/**
	 * Also used as the LengthFilter limit on the edit box in share(), so it caps the text for
	 * every target, not only Twitter.
	 */
	public static final int MAX_TWEET_LENGTH = 117;

	private static final String FACEBOOK_PUBLISH_ACTIONS_PERMISSION = "publish_actions";

	/**
	 * Read only in onResume, so enabling after the fragment has resumed takes effect at the next
	 * resume.
	 */
	private boolean shareEnabled = false;

	/**
	 * The pool is shared across the application; blocking Twitter network calls are submitted here
	 * to keep them off the UI thread.
	 */
	private ScheduledThreadPoolExecutor getThreadPool() {
		return ChronometerApplication.getApplication().getThreadPool();
	}

	/**
	 * share() receives the text as edited in the share dialog, not the text first offered;
	 * canceled() runs when the negative button is pressed.
	 */
	private interface ShareTarget {
		public int maxStatusLen();
		public void share(File file, String text);
		public void canceled();
	}

	/**
	 * The dialog items are built from values() in declaration order and the clicked index maps
	 * back through values()[which], so reordering constants reorders both consistently.
	 */
	private enum ShareOption {
		TWITTER(R.string.share_twitter),
		EMAIL(R.string.share_email);

		final int stringRedId;

		ShareOption(int stringRedId) {
			this.stringRedId = stringRedId;
		}
	}
	
	/**
	 * Same scheme as ShareOption, with WORKOUT added for emailing the GPX track.
	 */
	private enum WorkoutShareOption {
		TWITTER(R.string.share_twitter),
		EMAIL(R.string.share_email),
		WORKOUT(R.string.share_workout);

		final int stringRedId;

		WorkoutShareOption(int stringRedId) {
			this.stringRedId = stringRedId;
		}
	}

	@Override
	public void onResume() {

		super.onResume();

		// INVISIBLE keeps the screenshot button's layout space, while the disabled branch uses
		// GONE to remove the share button's space.
		if (shareEnabled) {
			View scr = getRoot ().findViewById(R.id.screenshot_button);

			scr.setVisibility(View.INVISIBLE);
			View shareButton = getRoot().findViewById(R.id.share_button);
			shareButton.setVisibility(View.VISIBLE);
			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
					
						
						// The preview is captured on each click, so the PNG reflects the current
						// screen; graph.png is overwritten every time.
						File graphFile = makeFileAttachment(getRoot().findViewById(R.id.preview_view), "graph.png");
						Object rec = getShareRecording();
						
						// The PNG is already written at this point, but a null record shows only
						// the help dialog.
						if (rec==null) {
							showNothingToShareDialog();
						} else {
							List<LocationRecord> point = getShareGPSRecoreding();
							// Only null selects the two-option dialog; an empty list still takes
							// the GPX path and yields a track segment with no points.
							if(point==null){
							showShareDialog(graphFile, rec);}
							else{
								try{
								StringBuilder xmlString = returnStringBuilder(point);
								File GPXfile = saveGPXFile(xmlString.toString());
									
								showWorkoutShareDialog(graphFile, GPXfile, rec);}
								
								catch(Exception e){
									e.printStackTrace();}
							}
						}
							

					} catch (Exception e) {
						e.printStackTrace();
					}


				}
			});
		} else {

			// GONE rather than INVISIBLE, so the layout closes up the gap.
			getRoot().findViewById(R.id.share_button).setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Produces seconds precision in GMT without a zone suffix; the caller appends ".000Z", so a
	 * Date at epoch 0 becomes "1970-01-01T00:00:00.000Z". A new formatter is made per call because
	 * SimpleDateFormat holds mutable state.
	 */
	private String timeFormatter(Date date) {
		Date newdate=date;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); //here you can change your relevant timezone
	    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(newdate);
		
	}
	
	
	  	  /**
	  	   * Writes the XML to recent.gpx in the external cache, replacing any earlier file. It
	  	   * returns null if opening or writing fails; a failure while closing is only logged and
	  	   * the file is still returned.
	  	   */
	  	  File saveGPXFile(String xmlData){
		       
			  File file = new File(getLatchedActivity().getExternalCacheDir(), "recent.gpx");
		            FileOutputStream out = null;

		            try {
		                out = new FileOutputStream(file);
		                out.write(xmlData.getBytes());
		                out.flush();
		            } 
		            catch (Exception e){  
		                e.printStackTrace();  
		                return null;
		            } 
		            finally {
		            	
		                try {
		                	// The stream is null when the FileOutputStream constructor itself
		                	// threw, so close is skipped then.
		                	if (out!=null) {
		                    out.close();}
		                } catch (Exception e) {
		                    e.printStackTrace();
		                }
		            }
					return file;
		        }
	  
	  // Builds a GPX 1.1 document with one track segment holding all recorded points.
	  private StringBuilder returnStringBuilder(List<LocationRecord> list){


			// Each point becomes one trkpt string with elevation fixed at 0; coordinates use
			// Java's default string conversion of the getter values.
			List<String> trackPointListGPS = new ArrayList<String>();

			for(int i=0; i< list.size(); i++) 
			{
			
				// The attribute order is lon then lat, for example a point at longitude 2.5 and
				// latitude 48.1 gives <trkpt lon="2.5" lat="48.1">.
				trackPointListGPS.add("<trkpt lon=\"" + list.get(i).getLongitude()+"\" lat=\""+ list.get(i).getLatitude()+"\">"+"\n"+
						"        <ele>0</ele>"+"\n"+
						"        <time>"+timeFormatter(list.get(i).getDate())+".000Z</time>"+"\n"+
						"      </trkpt> "+"\n");

			}

			StringBuilder sb = new StringBuilder();

			// The header, then every point in list order, then the closing tags; all points share
			// a single trk and trkseg.
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
					"<gpx version=\"1.1\" creator=\"Gpx Creator\">\n"+
					"<trk>\n\n"+
					"  <trkseg> \n");

			for (int i = 0; i < trackPointListGPS.size() ; i++ ) {
				sb.append(trackPointListGPS.get(i));
			}

			sb.append("</trkseg>\n"+
					"</trk>\n"+
					"</gpx>");
			
			return sb; 
		
		
	  }
	  
	
	/**
	 * Draws the view at its current laid-out size; a view with zero width or height makes
	 * Bitmap.createBitmap throw IllegalArgumentException, which the click handler catches and
	 * logs.
	 */
	private Bitmap createBitmap(View v) {
		final Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas cgfx = new Canvas(bmp);
		v.draw(cgfx);
		return bmp;
	}

	/**
	 * The stream is opened before drawing so the finally block closes it even when drawing or
	 * compressing fails; the quality of 100 has no effect for lossless PNG.
	 */
	private File makeFileAttachment(final View v, final String name) throws IOException {
		File f = new File(getLatchedActivity().getExternalCacheDir(), name);
		final FileOutputStream fos = new FileOutputStream(f);
		try {
			final Bitmap bmp = createBitmap(v);
			if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
				throw new IOException("Bitmap.compress failed");
			}
		} finally {
			fos.close();
		}
		return f;
	}

	/**
	 * Returns this so it can be chained where the fragment is created.
	 */
	public ShareableFragment enableShareButton() {
		shareEnabled = true;
		return this;
	}

	public boolean isShareEnabled() {
		return shareEnabled;
	}

	/**
	 * ActivitySummary2 is tested before ActivitySummary, so an object matching both takes the
	 * first branch; any other type, null included, gives an empty string.
	 */
	private String getDateString(Object o) {
		if (o instanceof SleepSummary) {
			return getDateFromSecs(((SleepSummary)o).startDateGMT());
		} else if (o instanceof ActivitySummary2) {
			return getDateFromSecs(((ActivitySummary2)o).startDateGMT());
		} else if (o instanceof ActivitySummary) {
			return getDateFromSecs(((ActivitySummary)o).startDateGMT());
		}
		return "";
	}

	private String getDateFromSecs(long secs) {
		// Seconds are multiplied as a long, so large timestamps do not overflow; the result uses
		// the default locale and time zone.
		return DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(secs * 1000));
	}

	private String getTimeFromSecs(long secs) {
		// The lowercasing turns a localized time such as "3:45 PM" into "3:45 pm".
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(secs * 1000)).toLowerCase();
	}

	/**
	 * Picks the two largest units and drops the rest: 45 gives seconds only, 125 gives 2 minutes
	 * and 5 seconds, and 3725 gives 1 hour and 2 minutes with its 5 seconds discarded.
	 */
	private String getDurationString(int durationSecs) {
		if (durationSecs < 60) {
			return getResources().getQuantityString(R.plurals.seconds_duration, durationSecs, durationSecs);
		} else {
			// Integer division splits off whole minutes; the remainder left in durationSecs is
			// only used below one hour.
			int durationMins = durationSecs / 60;
			durationSecs -= durationMins * 60;
			if (durationMins < 60) {
				return getResources().getString(R.string.mins_secs, getResources().getQuantityString(R.plurals.minutes_duration, durationMins, durationMins), getResources().getQuantityString(R.plurals.seconds_duration, durationSecs, durationSecs));
			} else {
				int durationHours = durationMins / 60;
				durationMins -= durationHours * 60;
				return getResources().getString(R.string.mins_secs, getResources().getQuantityString(R.plurals.hours_duration, durationHours, durationHours), getResources().getQuantityString(R.plurals.minutes_duration, durationMins, durationMins));
			}
		}
	}

	/**
	 * Percentages are computed in float and truncated by the int cast, for example 5400 light
	 * seconds of 28800 total gives 18, not 19. Float division also means a zero total raises no
	 * ArithmeticException.
	 */
	private String getFacebookMessage(Object o) {
		if (o instanceof SleepSummary) {
			SleepSummary ss = (SleepSummary)o;
			return getResources().getString(R.string.fb_sleep_message, getDurationString(ss.totalSleepTimeSecs()), (int)(100f * ss.totalLightSleepTimeSecs() / ss.totalSleepTimeSecs()), (int)(100f * ss.totalDeepSleepTimeSecs() / ss.totalSleepTimeSecs()), getDateFromSecs(ss.startDateGMT()));
		} else if (o instanceof ActivitySummary2) {
			ActivitySummary2 sum = (ActivitySummary2)o;
			// Steps are expressed as a share of the goal's completion threshold, so the value
			// exceeds 100 when the goal is passed.
			return getResources().getString(R.string.fb_activity2_message, sum.totalSteps(), getDateString(o), (int)(100f * sum.totalSteps() / Database.database().userConfig().goal().completedThreshold()));
		} else if (o instanceof ActivitySummary) {
			ActivitySummary sum = (ActivitySummary)o;
			return getResources().getString(R.string.fb_activity_message, sum.steps(), getDurationString(sum.durationSecs()), getDateFromSecs(sum.startDateGMT()), getTimeFromSecs(sum.startDateGMT()));
		} else if (o instanceof SleepRecording) {
			SleepRecording s = (SleepRecording)o;
			// For a SleepRecording the total is derived as deep plus light seconds rather than
			// read from a stored total.
			final int deepSecs = s.sleepSlotSummary().totalSleepSecsDeep();
			final int lightSecs = s.sleepSlotSummary().totalSleepSecsLight();
			return getString(R.string.fb_sleep_message, getDurationString(deepSecs + lightSecs), (int)(100f * lightSecs / (deepSecs + lightSecs)), (int)(100f * deepSecs / (deepSecs + lightSecs)), getDateFromSecs(s.startDateGMT()));
		}
		return "";
	}

	/**
	 * Same per-type structure as getFacebookMessage but with the tw_ resources; the length limit
	 * is applied later by trimTweet and the dialog's filter.
	 */
	private String getTweetMessage(Object o) {
		if (o instanceof SleepSummary) {
			SleepSummary ss = (SleepSummary)o;
			return getResources().getString(R.string.tw_sleep_message, getDurationString(ss.totalSleepTimeSecs()), (int)(100f * ss.totalLightSleepTimeSecs() / ss.totalSleepTimeSecs()), (int)(100f * ss.totalDeepSleepTimeSecs() / ss.totalSleepTimeSecs()), getDateFromSecs(ss.startDateGMT()));
		} else if (o instanceof ActivitySummary2) {
			ActivitySummary2 sum = (ActivitySummary2)o;
			return getResources().getString(R.string.tw_activity2_message, sum.totalSteps(), getDateString(o), (int)(100f * sum.totalSteps() / Database.database().userConfig().goal().completedThreshold()));
		} else if (o instanceof ActivitySummary) {
			ActivitySummary sum = (ActivitySummary)o;
			return getResources().getString(R.string.tw_activity_message, sum.steps(), getDurationString(sum.durationSecs()), getDateFromSecs(sum.startDateGMT()), getTimeFromSecs(sum.startDateGMT()));
		} else if (o instanceof SleepRecording) {
			SleepRecording s = (SleepRecording)o;
			final int deepSecs = s.sleepSlotSummary().totalSleepSecsDeep();
			final int lightSecs = s.sleepSlotSummary().totalSleepSecsLight();
			return getString(R.string.tw_sleep_message, getDurationString(deepSecs + lightSecs), (int)(100f * lightSecs / (deepSecs + lightSecs)), (int)(100f * deepSecs / (deepSecs + lightSecs)), getDateFromSecs(s.startDateGMT()));
		}
		return "";
	}

	/**
	 * Both sleep types share one subject resource; the activity types each have their own, again
	 * testing ActivitySummary2 first.
	 */
	private String getEmailSubject(Object o) {
		if (o instanceof SleepSummary || o instanceof SleepRecording) {
			return getResources().getString(R.string.sleep_share_subject, getDateString(o));
		} else if (o instanceof ActivitySummary2) {
			return getResources().getString(R.string.activity_share_subject2, getDateString(o));
		} else if (o instanceof ActivitySummary) {
			return getResources().getString(R.string.activity_share_subject, getDateString(o));
		}
		return "";
	}

	/**
	 * Mirrors the message builders with the post body resources, so the same truncated percentages
	 * appear in the email.
	 */
	private String getEmailBody(Object o) {
		if (o instanceof SleepSummary) {
			SleepSummary ss = (SleepSummary)o;
			return getResources().getString(R.string.sleep_post_body, getDurationString(ss.totalSleepTimeSecs()), (int)(100f * ss.totalLightSleepTimeSecs() / ss.totalSleepTimeSecs()), (int)(100f * ss.totalDeepSleepTimeSecs() / ss.totalSleepTimeSecs()), getDateFromSecs(ss.startDateGMT()));
		} else if (o instanceof ActivitySummary2) {
			ActivitySummary2 sum = (ActivitySummary2)o;
			return getResources().getString(R.string.activity_post_body2, sum.totalSteps(), getDateString(o), (int)(100f * sum.totalSteps() / Database.database().userConfig().goal().completedThreshold()));
		} else if (o instanceof ActivitySummary) {
			ActivitySummary sum = (ActivitySummary)o;
			return getResources().getString(R.string.activity_post_body, sum.steps(), getDurationString(sum.durationSecs()), getDateFromSecs(sum.startDateGMT()), getTimeFromSecs(sum.startDateGMT()));
		} else if (o instanceof SleepRecording) {
			SleepRecording s = (SleepRecording)o;
			final int deepSecs = s.sleepSlotSummary().totalSleepSecsDeep();
			final int lightSecs = s.sleepSlotSummary().totalSleepSecsLight();
			return getString(R.string.sleep_post_body, getDurationString(deepSecs + lightSecs), (int)(100f * lightSecs / (deepSecs + lightSecs)), (int)(100f * deepSecs / (deepSecs + lightSecs)), getDateFromSecs(s.startDateGMT()));
		}
		return "";
	}

	private void showNothingToShareDialog() {
		newDialogBuilder()
		.setTitle(R.string.share)
		.setMessage(R.string.no_auto_logs_help)
		.setPositiveButton(R.string.ok, null)
		.show();
	}

	/**
	 * The recipient is the user's own address only for a NORMAL account type; otherwise an empty
	 * recipient is passed along.
	 */
	public void showShareDialog(final File fileToShare, final Object obj) {
		final String[] shareOptionsTxt = new String[ShareOption.values().length];
		for (int i = 0; i < shareOptionsTxt.length; i++) {
			shareOptionsTxt[i] = getResources().getString(ShareOption.values()[i].stringRedId);
		}
		newDialogBuilder()
		.setTitle(R.string.share)
		.setItems(shareOptionsTxt, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (ShareOption.values()[which]) {
				case TWITTER:
					twitterShare(fileToShare, getTweetMessage(obj));
					break;

				case EMAIL:
					android.util.Log.d("share", "file: " + fileToShare.toString());
					ChronometerUtils.emailFile(getLatchedActivity(), fileToShare, AppPreferences.getUserAccountType() == AppPreferences.AccountType.NORMAL ? AppPreferences.getUserEmail() : "", getEmailSubject(obj), getEmailBody(obj));
					break;
				}
			}
		})
		.setNegativeButton(R.string.cancel, null).show();
	}

	
	/**
	 * TWITTER and EMAIL attach the PNG, while WORKOUT hands only the GPX file to emailFileFromGPX,
	 * with the same subject and body.
	 */
	public void showWorkoutShareDialog(final File fileToShare, final File fileToShareGPX, final Object obj) {
		final String[] shareOptionsTxt = new String[WorkoutShareOption.values().length];
		for (int i = 0; i < shareOptionsTxt.length; i++) {
			shareOptionsTxt[i] = getResources().getString(WorkoutShareOption.values()[i].stringRedId);
		}
		newDialogBuilder()
		.setTitle(R.string.share)
		.setItems(shareOptionsTxt, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (WorkoutShareOption.values()[which]) {
				case TWITTER:
					android.util.Log.d("share", "TWITTER file: " + fileToShare.toString());
					twitterShare(fileToShare, getTweetMessage(obj));
					break;

				case EMAIL:
					android.util.Log.d("share", "EMAIL file: " + fileToShare.toString());
					ChronometerUtils.emailFile(getLatchedActivity(), fileToShare, AppPreferences.getUserAccountType() == AppPreferences.AccountType.NORMAL ? AppPreferences.getUserEmail() : "", getEmailSubject(obj), getEmailBody(obj));
					break;
					
				case WORKOUT:
					android.util.Log.d("share", "WORKOUT file: " + fileToShare.toString());
					ChronometerUtils.emailFileFromGPX(getLatchedActivity(), fileToShareGPX, AppPreferences.getUserAccountType() == AppPreferences.AccountType.NORMAL ? AppPreferences.getUserEmail() : "", getEmailSubject(obj), getEmailBody(obj));
					break;
				}
			}
		})
		.setNegativeButton(R.string.cancel, null).show();
	}


	/**
	 * The returned view must contain screenshot_button, share_button and preview_view, because
	 * onResume dereferences each lookup.
	 */
	protected abstract View getRoot();

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding the result lets a Facebook login that was started with this fragment as the
		// OpenRequest target complete and fire its callback.
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(getLatchedActivity(), requestCode, resultCode, data);
		} 
	}

	/**
	 * Cuts at a fixed count of UTF-16 chars, so a 130-character message keeps its first 117.
	 */
	private String trimTweet(String txt) {
		if (txt.length() <= MAX_TWEET_LENGTH) {
			return txt;
		}
		return txt.substring(0, MAX_TWEET_LENGTH);
	}

	private void twitterShare(final File f, final String txt) {
		// Without a stored token it authorizes first and then calls itself again with the same
		// arguments, now reaching the else branch; if authorization fails the continuation is
		// never posted.
		if (AppPreferences.getTwitterAccessToken () == null) {
			twitterAuthorize(new Runnable() {
				@Override
				public void run() {
					twitterShare(f, txt);
				}
			});
		} else {
			share(R.string.share_twitter, f, trimTweet(txt), new ShareTarget() {

				@Override
				public void canceled() {
				}

				@Override
				public int maxStatusLen() {
					return MAX_TWEET_LENGTH;
				}

				@Override
				public void share(final File file, final String text) {
					getThreadPool().submit(new Runnable() {

						@Override
						public void run() {
							// A fresh client is built for each share from the app's consumer
							// credentials and the stored user token. updateStatus uploads the
							// image and blocks, which is why this runs on the pool.
							final twitter4j.TwitterFactory twitter = new twitter4j.TwitterFactory(new twitter4j.conf.ConfigurationBuilder().setOAuthConsumerKey(AppConfig.getTwitterConsumerKey()).setOAuthConsumerSecret(AppConfig.getTwitterConsumerSecret()).setOAuthAccessToken(AppPreferences.getTwitterAccessToken()).setOAuthAccessTokenSecret(AppPreferences.getTwitterAccessTokenSecret()).build());
							try {
								twitter.getInstance().updateStatus(new twitter4j.StatusUpdate(text).media(file));
							} catch (twitter4j.TwitterException e) {
								e.printStackTrace();
								showErrorDialog(R.string.share_twitter_title, R.string.tw_error, e.getMessage());
							}
						}

					});
				}

			});
		}
	}

	// OAuth login: the web view is watched for the callback URL that carries oauth_verifier.
	private void twitterAuthorize(final Runnable onAuthorized) {
		// The request token is held in a one-element array so the background task can set it and
		// the WebView callback can read it later.
		final twitter4j.Twitter twitter = new twitter4j.TwitterFactory(new twitter4j.conf.ConfigurationBuilder().setOAuthConsumerKey(AppConfig.getTwitterConsumerKey()).setOAuthConsumerSecret(AppConfig.getTwitterConsumerSecret()).build()).getInstance();
		final twitter4j.auth.RequestToken[] requestToken = new twitter4j.auth.RequestToken[1];
		final WebView webView = new WebView(getLatchedActivity()) {
			@Override
			public boolean onCheckIsTextEditor() {
				return true;
			}
		};
		final AlertDialog dialog = newDialogBuilder()
				.setTitle(R.string.share_twitter_title)
				.setView(webView)
				.setNegativeButton(R.string.cancel, null)
				.create();

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, String url) {
				// Every navigation is inspected; only a URL carrying oauth_verifier ends the flow,
				// and returning true stops the web view from loading that callback URL.
				final String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				if (verifier != null) {
					dialog.dismiss();
					getThreadPool().submit(new Runnable() {

						@Override
						public void run() {
							twitter4j.auth.AccessToken accessToken = null;
							try {
								// Runs on the pool because the token exchange is a network call;
								// requestToken[0] was set before the login page loaded, so it is
								// present here.
								accessToken = twitter.getOAuthAccessToken(requestToken[0], verifier);
							} catch (twitter4j.TwitterException e) {
								e.printStackTrace();
								showErrorDialog(R.string.share_twitter_title, R.string.tw_error2, e.getMessage());
								return;
							}
							AppPreferences.setTwitterAccessToken(accessToken.getToken(), accessToken.getTokenSecret());
							// Posting through the fragment's view runs the continuation on the UI
							// thread, where share() builds its dialog.
							getView().post(onAuthorized);
						}
					});
					return true;
				}
				return false;
			}

		});
		dialog.show();
		// The dialog appears first and the request token is fetched in the background; only once
		// it arrives is the authorization URL loaded, posted back to the web view's thread.
		getThreadPool().submit(new Runnable() {

			@Override
			public void run() {
				try {
					requestToken[0] = twitter.getOAuthRequestToken();
				} catch (twitter4j.TwitterException e) {
					e.printStackTrace();
					dialog.dismiss();
					showErrorDialog(R.string.share_twitter_title, R.string.tw_error2, e.getMessage());
					return;
				}
				webView.post(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl(requestToken[0].getAuthorizationURL());
					}
				});
			}
		});
	}

	private void facebookShare(final File f, final String txt) {
		getFacebookSession(new Session.StatusCallback() {
			// The status callback can fire several times as the session changes state; the flag
			// limits posting to the first opened state.
			boolean sent = false;
			@Override
			public void call(final Session session, SessionState state, Exception exception) {
				if (!sent && state.isOpened()) {
					// The session is saved to preferences before posting, so a later call can
					// restore it without a new login.
					saveFacebookSession();
					sent = true;
					facebookShare(session, f, txt);
				}
				else if (state ==  SessionState.CLOSED_LOGIN_FAILED) {
					showErrorDialog(R.string.share_facebook_title, R.string.fb_error);
				}
			}
		});
	}

	/**
	 * Uploads the photo with the edited text as its message parameter; executeAsync returns at
	 * once, and the callback prefers the user-facing error message over the technical one.
	 */
	private void facebookShare(final Session session, final File f, String txt) {
		share(R.string.share_facebook, f, txt, new ShareTarget() {
			@Override
			public void canceled() {
			}

			@Override
			public int maxStatusLen() {
				return 256;
			}

			@Override
			public void share(File file, String text) {
				Request r = null;
				try {
					r = Request.newUploadPhotoRequest(session, file, new Request.Callback() {

						@Override
						public void onCompleted(Response response) {
							if (response.getError() != null) {
								String msg = response.getError().getErrorUserMessage();
								if (msg == null) {
									msg = response.getError().getErrorMessage();
								}
								showErrorDialog(R.string.share_facebook_title, R.string.fb_error2, msg);
							}
						}
					});
				} catch (IOException e) {
					showErrorDialog(R.string.share_facebook_title, R.string.fb_error2, e.getMessage());
					return;
				}
				r.getParameters().putString("message", text);
				r.executeAsync();
			}
		});
	}

	/**
	 * Returns the active session if it is open; otherwise it restores one from the tokens cached
	 * in shared preferences, and that session may be null or not yet opened.
	 */
	protected Session getFacebookSession() {
		Session session = Session.getActiveSession();


		if (session!=null &&session.isOpened()) {
			return session;
		}

		SharedPreferencesTokenCachingStrategy s = new SharedPreferencesTokenCachingStrategy(getLatchedActivity());
		session = Session.restoreSession(getLatchedActivity(), s, null, s.load());
		return session;
	}

	/**
	 * Tries an open active session, then the cached tokens, and only then opens a new session for
	 * publishing. Making it the active session lets onActivityResult route the login result back
	 * to cb.
	 */
	protected void getFacebookSession(Session.StatusCallback cb) {
		Session session = getFacebookSession();
		if (session != null && session.isOpened()) {
			cb.call(session, SessionState.OPENED, null);
			return;
		}

		SharedPreferencesTokenCachingStrategy s = new SharedPreferencesTokenCachingStrategy(getLatchedActivity());
		session = Session.restoreSession(getLatchedActivity(), s, null, s.load());
		if (session != null && session.isOpened()) {
			cb.call(session, SessionState.OPENED, null);
			return;
		}

		session = new Session(getLatchedActivity());
		Session.setActiveSession(session);
		session.openForPublish(new Session.OpenRequest(this)
		.setPermissions(FACEBOOK_PUBLISH_ACTIONS_PERMISSION)
		.setCallback(cb));
	}

	/**
	 * Serializes the active session into a Bundle and stores it through the token caching
	 * strategy, which getFacebookSession reads on restore.
	 */
	protected void saveFacebookSession() {
		Session session = Session.getActiveSession();
		if (session == null) {
			return;
		}
		Bundle bundle = new Bundle();
		Session.saveSession(session, bundle);
		new SharedPreferencesTokenCachingStrategy(getLatchedActivity()).save(bundle);
	}

	/**
	 * Clears both the in-memory active session and the cached tokens, so the next share requires a
	 * fresh login.
	 */
	protected void clearFacebookSession() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
			Session.setActiveSession(null);
		}
		new SharedPreferencesTokenCachingStrategy(getLatchedActivity()).clear();
	}

	/**
	 * Shows an editable copy of the text; the LengthFilter also applies to setText, so a longer
	 * initial text is cut to MAX_TWEET_LENGTH. Only the positive button passes the edited text to
	 * the target.
	 */
	private void share(final int dialogIdTxt, final File f, final String txt, final ShareTarget sharer) {
		final View v = getLatchedActivity().getLayoutInflater().inflate(R.layout.share_text, null);
		final TextView textView = (TextView)v.findViewById(R.id.text);

		textView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(MAX_TWEET_LENGTH)});
		textView.setText(txt);
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					sharer.share(f, textView.getText().toString());
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					sharer.canceled();
				}
			}
		};
		newDialogBuilder()
		.setTitle(dialogIdTxt)
		.setView(v)
		.setNegativeButton(R.string.cancel, listener)
		.setPositiveButton(R.string.share_send, listener)
		.show();
		// Focus is requested after show so the text box is ready for editing as soon as the dialog
		// opens.
		textView.requestFocus();
	}

	/**
	 * Posts to the UI thread because most callers run on the thread pool; formatArgs fill the
	 * placeholders of the msgId string.
	 */
	private void showErrorDialog(final int titleId, final int msgId, final Object... formatArgs) {
		getLatchedActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				newDialogBuilder()
				.setTitle(titleId)
				.setMessage(getResources().getString(msgId, formatArgs))
				.setNegativeButton(R.string.ok, null)
				.show();
			}
		});
	}
	
	/**
	 * A null result makes a click show the nothing-to-share dialog; the runtime type of the result
	 * selects the message and subject text.
	 */
	protected abstract Object getShareRecording();
	
	/**
	 * Returning null hides the GPX workout option; any list, even an empty one, enables it.
	 */
	protected abstract List<LocationRecord> getShareGPSRecoreding();
	
}
