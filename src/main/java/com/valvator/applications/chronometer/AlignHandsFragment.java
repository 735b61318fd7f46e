/*
 * Drives a band's hand-alignment mode: resuming the screen puts the device into alignment, the
 * buttons move a hand one step per click or 30 degrees per long press, and leaving the screen or
 * pressing OK saves the alignment. The device is looked up by the serial argument, and its
 * hardware version decides which buttons, hand selector and picture are shown. The lifecycle,
 * click and band-event paths share inAlignMode, so onPause does not repeat a save already made by
 * OK and skips the save after a disconnect. Band events are received only while the screen is
 * resumed.
 */
package com.valvator.applications.chronometer;

import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telnonex.band.Band;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.Database;
import com.telnonex.band.SummaryInterval;

public class AlignHandsFragment extends BaseScreen implements View.OnClickListener, View.OnLongClickListener,
                                                                  RadioGroup.OnCheckedChangeListener, BandEventListener
{


  private View root;

  protected Button bt_cw;
  protected Button bt_ccw;
  protected Button bt_cw_hybrid;
  protected ImageView imgAlignHands;
  protected ImageView img_top;
  protected ImageView img_bottom;
  /**
   * Hand moved by the CW and CCW buttons; it starts as the hour hand and changes only through the
   * radio groups.
   */
  private SummaryInterval selectedHand = SummaryInterval.HOUR;
  private boolean inAlignMode;
  private Band device;
  /**
   * Holds the message argument; a non-null value makes OK close the whole activity instead of just
   * this screen.
   */
  private String fromWhereIsCalled;

  TextView p1_text;


  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    root = inflater.inflate(R.layout.screen_new_align_hands, container, false);

    Bundle args = getArguments();
    String serial = args.getString("serial");
    fromWhereIsCalled = args.getString("message");
    Log.d("ScreenNewAlighHands", "fromWhereIsCalled: " + fromWhereIsCalled);
    // Arguments must be present here; the looked-up device is cast to Band and used by the
    // hardware checks just below.
    device = (Band)Database.database().deviceForSerial(serial);

    // listener for click and repeat-click events
    final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
    // The same listener serves all three step buttons; its timing values come from the system
    // long-press timeout, e.g. 500 ms gives 500 and 750.
    View.OnTouchListener repeatTouchListener = new RepeatTouchListener(false, longPressTimeout, longPressTimeout * 3 / 2);

    View v;

    v = root.findViewById(R.id.btnCCW);
    v.setOnClickListener(this);
    v.setOnLongClickListener(this);
    v.setOnTouchListener(repeatTouchListener);

    v = root.findViewById(R.id.btnCW);
    v.setOnClickListener(this);
    v.setOnLongClickListener(this);
    v.setOnTouchListener(repeatTouchListener);

    v = root.findViewById(R.id.btnCW_hybrid);
    v.setOnClickListener(this);
    v.setOnLongClickListener(this);
    v.setOnTouchListener(repeatTouchListener);

    root.findViewById(R.id.btnAlignHandsOk).setOnClickListener(this);

    p1_text = (TextView) root.findViewById(R.id.p1_text);
    bt_cw = (Button) root.findViewById(R.id.btnCW);
    bt_ccw = (Button) root.findViewById(R.id.btnCCW);
    bt_cw_hybrid = (Button) root.findViewById(R.id.btnCW_hybrid);

    imgAlignHands = (ImageView) root.findViewById(R.id.imgAlignHands);
    img_top = (ImageView) root.findViewById(R.id.img_top);
    img_bottom = (ImageView) root.findViewById(R.id.img_bottom);
    // Align hands screen configuration based on hardware version
    Log.d("ScreenNewAlignHands","hardware=" + device.hardwareVersion());
    // Versions 30, 34 and any other use the CW/CCW pair with a hand selector; 33 shows only the
    // hybrid button, which always moves the progress hand, with both selectors hidden. The last
    // branch wires the other radio group and leaves the step text as the layout has it.
    if(device.hardwareVersion() == 30){
      RadioGroup radioGrp = (RadioGroup) root.findViewById(R.id.rgpHands);
      radioGrp.setOnCheckedChangeListener(this);
      RadioGroup radioGrpOLED = (RadioGroup) root.findViewById(R.id.radioGroup1);
      radioGrpOLED.setVisibility(View.INVISIBLE);
      imgAlignHands.setImageResource(returnImageResource(R.attr.bg_align_oled));
      img_top.setVisibility(View.VISIBLE);
      img_bottom.setVisibility(View.VISIBLE);
      bt_cw.setVisibility(View.VISIBLE);
      bt_ccw.setVisibility(View.VISIBLE);
      bt_cw_hybrid.setVisibility(View.GONE);

      p1_text.setText(getString(R.string.align_hands_step_1));
    } else if (device.hardwareVersion() == 33){
      RadioGroup radioGrpOLED = (RadioGroup) root.findViewById(R.id.radioGroup1);
      radioGrpOLED.setVisibility(View.INVISIBLE);
      RadioGroup radioGrp = (RadioGroup) root.findViewById(R.id.rgpHands);
      radioGrp.setVisibility(View.INVISIBLE);
      imgAlignHands.setImageResource(returnImageResource(R.attr.bg_band_v3hy));
      img_top.setVisibility(View.INVISIBLE);
      img_bottom.setVisibility(View.INVISIBLE);
      bt_cw.setVisibility(View.INVISIBLE);
      bt_ccw.setVisibility(View.INVISIBLE);
      bt_cw_hybrid.setVisibility(View.VISIBLE);

      p1_text.setText(getString(R.string.align_hands_step_2));
    } else if (device.hardwareVersion() == 34){
      RadioGroup radioGrp = (RadioGroup) root.findViewById(R.id.rgpHands);
      radioGrp.setOnCheckedChangeListener(this);
      RadioGroup radioGrpOLED = (RadioGroup) root.findViewById(R.id.radioGroup1);
      radioGrpOLED.setVisibility(View.INVISIBLE);
      imgAlignHands.setImageResource(returnImageResource(R.attr.bg_band_v4));
      img_top.setVisibility(View.INVISIBLE);
      img_bottom.setVisibility(View.INVISIBLE);
      bt_cw.setVisibility(View.VISIBLE);
      bt_ccw.setVisibility(View.VISIBLE);
      bt_cw_hybrid.setVisibility(View.GONE);

      p1_text.setText(getString(R.string.align_hands_step_1));


    } else{
      RadioGroup radioGrp = (RadioGroup) root.findViewById(R.id.rgpHands);
      radioGrp.setVisibility(View.INVISIBLE);
      RadioGroup radioGrpOLED = (RadioGroup) root.findViewById(R.id.radioGroup1);
      radioGrpOLED.setOnCheckedChangeListener(this);
      imgAlignHands.setImageResource(returnImageResource(R.attr.bg_align_hands));
      img_top.setVisibility(View.VISIBLE);
      img_bottom.setVisibility(View.VISIBLE);
      bt_cw.setVisibility(View.VISIBLE);
      bt_ccw.setVisibility(View.VISIBLE);
      bt_cw_hybrid.setVisibility(View.GONE);
    }




    return root;
  }


  @Override
  public void onStart()
  {
    super.onStart();
    Bundle args = getArguments();

    // Looks the device up again only when it is missing and arguments exist.
    if (this.device == null && args != null)
    {
      String serial = args.getString("serial");
      device = (Band) Database.database().deviceForSerial(serial);
    }
  }

  private void updateAll()
  {


  }


  @Override
  public void onResume()
  {
    super.onResume();

    // Registering here and removing in onPause limits band events to the time the screen is in
    // front.
    BandEventDispatcher.addBandEventListener(this);

    setTitle(getString(R.string.title_align_hands));

    // Entering alignment on every resume pairs with the save in onPause.
    device.beginHandAlignment();
    inAlignMode = true;

    updateAll();
  }

  @Override
  public void onPause()
  {
    super.onPause();

    BandEventDispatcher.removeBandEventListener(this);

    // Skipped when OK has already saved or the band disconnected, since both clear inAlignMode
    // first.
    if (inAlignMode)
    {
      inAlignMode = false;
      device.saveHandAlignment();
    }
  }


  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.btnCW:
        // One step clockwise for the selected hand; the hybrid button always steps the progress
        // hand instead.
        device.adjustHandAlignmentBySteps(selectedHand, (byte) 1);
        break;
      case R.id.btnCW_hybrid:
        device.adjustHandAlignmentBySteps(SummaryInterval.PROGRESS, (byte) 1);
        break;
      case R.id.btnCCW:
        device.adjustHandAlignmentBySteps(selectedHand, (byte) -1);
        break;
      case R.id.btnAlignHandsOk:
        inAlignMode = false;
        device.saveHandAlignment();

       // Callers that pass a message get their whole activity finished; otherwise the screen's own
       // finish() is used.
       if(fromWhereIsCalled != null){
         getActivity().finish();
       }else{
         finish();
       }
        break;
    }
  }


  /**
   * Returning true marks the long press as handled, so Android does not also deliver a click for
   * it; other views return false.
   */
  public boolean onLongClick(View v)
  {
    switch (v.getId())
    {
      case R.id.btnCW:
        device.adjustHandAlignmentByDegrees(selectedHand, 30);
        break;
      case R.id.btnCW_hybrid:
        device.adjustHandAlignmentByDegrees(SummaryInterval.PROGRESS, 30);
        break;
      case R.id.btnCCW:
        device.adjustHandAlignmentByDegrees(selectedHand, -30);
        break;
      default:
        return false;
    }
    return true;
  }


  /**
   * Maps the checked id from either radio group to a hand; ids not listed leave selectedHand
   * unchanged.
   */
  public void onCheckedChanged(RadioGroup group, int checkedId)
  {
    switch (checkedId)
    {
      case R.id.rbHour:
        selectedHand = SummaryInterval.HOUR;
        break;
      case R.id.rbMin:
        selectedHand = SummaryInterval.MINUTE;
        break;
      case R.id.rgpHandsDay:
        selectedHand = SummaryInterval.DAY;
        break;
      case R.id.rgpHybridHand:
        selectedHand = SummaryInterval.PROGRESS;
        break;
    }
  }


  /**
   * A disconnect clears inAlignMode before closing, so the onPause that follows does not try to
   * save to the band.
   */
  public void bandEvent(BandEvent e)
  {
    switch (e.event)
    {
      case DISCONNECTED:
        inAlignMode = false;
        finish();
        break;
      default:
        break;
    }
  }

  /**
   * Return the image resource by its theme attribute id
   * @param attrId theme attribute to resolve
   * @return the resource id the attribute points to
   */
  private int returnImageResource(int attrId){
    TypedValue typedValue = new TypedValue();
    // Passing true follows attribute references, so resourceId is the final drawable and not
    // another attribute.
    getActivity().getTheme().resolveAttribute(attrId, typedValue, true);
    return typedValue.resourceId;
  }
}
