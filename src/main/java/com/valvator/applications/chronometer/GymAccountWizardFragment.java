/*
 * Shows an account screen in the setup wizard with a claim button: it asks for an email address in
 * a dialog, sends it by Volley GET to a web service, and on a successful reply shows a thank-you
 * dialog. onClick builds the email dialog, Send passes the text to requestNewPassword, and the
 * Volley listener hands the body to respondNewPassword. onWizardNext and onWizardBack step between
 * an activity goal and a sleep goal through radioGroup, using settingSleepGoal to decide whether
 * Next leaves the screen and whether Back is handled here.
 */
package com.valvator.applications.chronometer;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.SleepConfig;
import com.telnonex.band.UserSettings;

public class GymAccountWizardFragment extends WizardScreen implements View.OnClickListener, BandEventListener
{
	private static final int SLEEP_GOAL_MAX = 60 * 60 * 12;
	private static final int SLEEP_GOAL_INCREMENT = 60 * 30;
	private static final int STEPS_GOAL_MAX = 20000;
	private static final int STEPS_GOAL_INCREMENT = 500;


	private View root;
	private ViewGroup containerSleep;
	private TextView sleepText;
	private Dial sleepRing;
	private ViewGroup containerActivity;
	private TextView stepsText;
	private Dial stepsRing;
	private boolean settingSleepGoal;
	private RadioGroup radioGroup;
	private UserSettings userRec;
	private SleepConfig goalRec;
	private String m_Text = "";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		root = inflater.inflate(R.layout.fragment_gym_account, container, false );

		// Only the claim button is wired; onClick ignores any other view.
		root.findViewById(R.id.claim_account).setOnClickListener(this);

		return root;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// As a wizard child the title is not set here; only a standalone account screen sets it.
		if ( !isWizardChild() )

			setTitle( getString( R.string.account ) );

	}

	@Override
	public void onPause()
	{
		super.onPause();

	}

	@Override
	public void onClick(View v)
	{
		if ( v.getId() == R.id.claim_account )
		{

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setMessage("Please enter your email address to receive informations to activate your free GYM account");

			// The email field is built in code and placed in the dialog; Send reads its text as
			// typed, with no trimming, and passes it on.
			final EditText input = new EditText(getActivity());
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			input.setHint("Email...");


			builder.setView(input);

			builder.setPositiveButton("Send", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int arg1)
				{
					String value = input.getText().toString();
					requestNewPassword(value);
				}
			});
			builder.setNegativeButton("Cancel", null);
			builder.setTitle("Info");
			builder.create();
			builder.show();


		}
	}

	public void requestNewPassword(String text)
	{
		Log.d("ReqNewPass", text);
		// A new request queue is made for each send.
		RequestQueue queue = Volley.newRequestQueue(getActivity());

		String APP_DOWNLOAD_URL = AppConfig.cloudUrl("https://service.example/webservice/gym.php?email=") + Uri.encode(text);
		StringRequest reqQuest = new StringRequest(
				Request.Method.GET,
				APP_DOWNLOAD_URL,
				new Response.Listener<String>()
				{

					// Volley delivers this on the main thread, which is why respondNewPassword can
					// build and show a dialog directly.
					public void onResponse(String response)
					{

						try
						{
							respondNewPassword(response);
						}
						catch (XmlPullParserException e)
						{
						}
					}
				}, new Response.ErrorListener()
		{

			@Override
			public void onErrorResponse(VolleyError error)
			{
			}
		}
		);
		queue.add(reqQuest);

	}

	/**
	 * The dialog is shown for any reply body: the parser is only given the response, never read,
	 * so the thank-you appears unless creating the parser or setInput throws
	 * XmlPullParserException, which stops the method before the dialog.
	 */
	public void respondNewPassword(String response) throws XmlPullParserException
	{

		XmlPullParser parser;
		Boolean setEmail = false;

		parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new StringReader(response));


		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage("En email with your voucher has ben sent.");
		builder.setTitle("Thank you!");
		builder.setPositiveButton("Ok",null);
		builder.show();

	}

	private void install_app()
	{
		Uri uri = Uri.parse("market://details?id=digifit.android.virtuagym.pro.swissconnect");
		Intent MyScreenIntent = new Intent(Intent.ACTION_VIEW, uri);
		MyScreenIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		MyScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		MyScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

		try
		{
			startActivity(MyScreenIntent);
		}
		catch (ActivityNotFoundException anfe)  //if google play not installed
		{
			Uri uriWeb = Uri.parse("http://play.google.com/store/apps/details?id=digifit.android.virtuagym.pro.swissconnect");
			Intent i = new Intent(Intent.ACTION_VIEW, uriWeb);
			startActivity(i);

		}
	}


	private int interpretProgress( float f, int max, int increment )
	{
		int rv = ( (int) (f * max + increment / 2) );
		rv -= rv % increment;
		if ( rv == 0 )
		{
			rv = max;
		}
		return rv;
	}

	@Override
	public void bandEvent( BandEvent event )
	{
	}

	@Override
	public void onWizardNext()
	{

		// The activity goal comes first and the sleep goal second. Next only leaves this screen
		// once the sleep goal is showing, or at once when there is no goal selector.
		if ( settingSleepGoal || radioGroup == null )
		{
			// StartFragment.skipAccount chooses the next screen: the terms screen when set,
			// otherwise account signup.
			if(StartFragment.skipAccount)
			{
				showScreen(new WizardTermsFragment());
			}
			else
			{
				showScreen( new AccountSignupFragment() );
			}
		}
		else
		{
			// Otherwise Next stays on this screen and only selects the sleep goal option.
			radioGroup.check(R.id.goal_sleep);
		}
	}

	@Override
	public boolean onWizardBack()
	{
		// false reports the back press as not handled here; true means it was used to return to
		// the activity goal.
		if ( !settingSleepGoal )
		{
			return false;
		}
		else
		{
			radioGroup.check( R.id.goal_activity );
			return true;
		}
	}



	public void updateAll()
	{
	}

}
