/*
 * Maps the app's data-binding layouts to their binding classes. A layout resource id is first
 * turned into a small local code through INTERNAL_LAYOUT_ID_LOOKUP. getDataBinder then checks the
 * view's tag against that layout and builds the matching binding, and it throws when the tag is
 * missing or belongs to a different layout. getLayoutId goes the other way, from a tag string to a
 * resource id, and collectDependencies adds the base adapters mapper to the lookup.
 */
package com.valvator.applications.chronometer;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import com.valvator.applications.chronometer.binding.Bg10LinearBindingImpl;
import com.valvator.applications.chronometer.binding.Bg13LinearBindingImpl;
import com.valvator.applications.chronometer.binding.Bg3LinearBindingImpl;
import com.valvator.applications.chronometer.binding.Bg4RelativeBindingImpl;
import com.valvator.applications.chronometer.binding.Bg6LinearBindingImpl;
import com.valvator.applications.chronometer.binding.Bg7LinearBindingImpl;
import com.valvator.applications.chronometer.binding.Bg9LinearBindingImpl;
import com.valvator.applications.chronometer.binding.BgLinearBindingImpl;
import com.valvator.applications.chronometer.binding.BgLinearEightBindingImpl;
import com.valvator.applications.chronometer.binding.BgLinearElevenBindingImpl;
import com.valvator.applications.chronometer.binding.BgRelativeBindingImpl;
import com.valvator.applications.chronometer.binding.BgRelativeBindingImpl2;
import com.valvator.applications.chronometer.binding.ButtonBarBindingImpl;
import com.valvator.applications.chronometer.binding.RecordingsBase;
import com.valvator.applications.chronometer.binding.TutorialBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local codes run from 1 to 15, one per layout. They start at 1 because SparseIntArray.get
   * returns 0 for a missing key, so 0 means the layout is not handled here.
   */
  private static final int LAYOUT_FRAGMENTSCENE = 1;

  private static final int LAYOUT_FRAGMENTSCENEEIGHT = 2;

  private static final int LAYOUT_FRAGMENTSCENEELEVEN = 3;

  private static final int LAYOUT_FRAGMENTSCENEFIVE = 4;

  private static final int LAYOUT_FRAGMENTSCENEFOUR = 5;

  private static final int LAYOUT_FRAGMENTSCENENINE = 6;

  private static final int LAYOUT_FRAGMENTSCENEONE = 7;

  private static final int LAYOUT_FRAGMENTSCENESEVEN = 8;

  private static final int LAYOUT_FRAGMENTSCENESIX = 9;

  private static final int LAYOUT_FRAGMENTSCENETEN = 10;

  private static final int LAYOUT_FRAGMENTSCENETHIRTEEN = 11;

  private static final int LAYOUT_FRAGMENTSCENETHREE = 12;

  private static final int LAYOUT_FRAGMENTSCENETWELVE = 13;

  private static final int LAYOUT_FRAGMENTSCENETWO = 14;

  private static final int LAYOUT_INTRO = 15;

  /**
   * Resource id to local code, filled once in the static block below with the 15 layouts.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(15);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.valvator.applications.chronometer.R.layout.fragment_scene, LAYOUT_FRAGMENTSCENE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.valvator.applications.chronometer.R.layout.fragment_scene_eight, LAYOUT_FRAGMENTSCENEEIGHT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.valvator.applications.chronometer.R.layout.fragment_scene_eleven, LAYOUT_FRAGMENTSCENEELEVEN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.valvator.applications.chronometer.R.layout.fragment_scene_five, LAYOUT_FRAGMENTSCENEFIVE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.valvator.applications.chronometer.R.layout.fragment_scene_four, LAYOUT_FRAGMENTSCENEFOUR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.valvator.applications.chronometer.R.layout.fragment_scene_nine, LAYOUT_FRAGMENTSCENENINE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.valvator.applications.chronometer.R.layout.fragment_scene_one, LAYOUT_FRAGMENTSCENEONE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.valvator.applications.chronometer.R.layout.fragment_scene_seven, LAYOUT_FRAGMENTSCENESEVEN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.valvator.applications.chronometer.R.layout.fragment_scene_six, LAYOUT_FRAGMENTSCENESIX);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.valvator.applications.chronometer.R.layout.fragment_scene_ten, LAYOUT_FRAGMENTSCENETEN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.valvator.applications.chronometer.R.layout.fragment_scene_thirteen, LAYOUT_FRAGMENTSCENETHIRTEEN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.valvator.applications.chronometer.R.layout.fragment_scene_three, LAYOUT_FRAGMENTSCENETHREE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.valvator.applications.chronometer.R.layout.fragment_scene_twelve, LAYOUT_FRAGMENTSCENETWELVE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.valvator.applications.chronometer.R.layout.fragment_scene_two, LAYOUT_FRAGMENTSCENETWO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.valvator.applications.chronometer.R.layout.intro, LAYOUT_INTRO);
  }

  /**
   * An unknown layoutId looks up as 0, and the method returns null without touching the view. For
   * a known layout the tag must be the layout name prefixed with layout/ and suffixed with _0. For
   * example, fragment_scene_four with the tag layout/fragment_scene_four_0 gives
   * Bg4RelativeBindingImpl. A null tag throws RuntimeException, and any other tag throws
   * IllegalArgumentException.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // The binding class does not follow the layout name. For example, fragment_scene_five yields
      // ButtonBarBindingImpl, fragment_scene_twelve yields RecordingsBase and intro yields
      // TutorialBindingImpl, so look up a layout's class here rather than by its name.
      switch(localizedLayoutId) {
        // Plain fragment_scene yields BgLinearBindingImpl, which has no number in its name.
        case  LAYOUT_FRAGMENTSCENE: {
          if ("layout/fragment_scene_0".equals(tag)) {
            return new BgLinearBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_scene is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSCENEEIGHT: {
          if ("layout/fragment_scene_eight_0".equals(tag)) {
            return new BgLinearEightBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_scene_eight is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSCENEELEVEN: {
          if ("layout/fragment_scene_eleven_0".equals(tag)) {
            return new BgLinearElevenBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_scene_eleven is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSCENEFIVE: {
          if ("layout/fragment_scene_five_0".equals(tag)) {
            return new ButtonBarBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_scene_five is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSCENEFOUR: {
          if ("layout/fragment_scene_four_0".equals(tag)) {
            return new Bg4RelativeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_scene_four is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSCENENINE: {
          if ("layout/fragment_scene_nine_0".equals(tag)) {
            return new Bg9LinearBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_scene_nine is invalid. Received: " + tag);
        }
        // fragment_scene_one yields BgRelativeBindingImpl2, while fragment_scene_two yields
        // BgRelativeBindingImpl.
        case  LAYOUT_FRAGMENTSCENEONE: {
          if ("layout/fragment_scene_one_0".equals(tag)) {
            return new BgRelativeBindingImpl2(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_scene_one is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSCENESEVEN: {
          if ("layout/fragment_scene_seven_0".equals(tag)) {
            return new Bg7LinearBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_scene_seven is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSCENESIX: {
          if ("layout/fragment_scene_six_0".equals(tag)) {
            return new Bg6LinearBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_scene_six is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSCENETEN: {
          if ("layout/fragment_scene_ten_0".equals(tag)) {
            return new Bg10LinearBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_scene_ten is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSCENETHIRTEEN: {
          if ("layout/fragment_scene_thirteen_0".equals(tag)) {
            return new Bg13LinearBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_scene_thirteen is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSCENETHREE: {
          if ("layout/fragment_scene_three_0".equals(tag)) {
            return new Bg3LinearBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_scene_three is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSCENETWELVE: {
          if ("layout/fragment_scene_twelve_0".equals(tag)) {
            return new RecordingsBase(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_scene_twelve is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSCENETWO: {
          if ("layout/fragment_scene_two_0".equals(tag)) {
            return new BgRelativeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_scene_two is invalid. Received: " + tag);
        }
        case  LAYOUT_INTRO: {
          if ("layout/intro_0".equals(tag)) {
            return new TutorialBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for intro is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for layouts missing from the table, since every case above either returns or
    // throws.
    return null;
  }

  /**
   * Checks the array and the first view's tag, but the switch has no cases. As a result it returns
   * null for a null or empty array and for an unknown layout, and throws RuntimeException when a
   * known layout's first view has no tag.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * As a nested holder, its static table is built on first access rather than when the outer class
   * loads.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      sKeys.put(0, "_all");
    }
  }

  /**
   * Tag to resource id, keyed by the same tag strings that getDataBinder accepts; a layout added
   * to the switch needs an entry here as well for getLayoutId to find it.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(15);

    static {
      sKeys.put("layout/fragment_scene_0", com.valvator.applications.chronometer.R.layout.fragment_scene);
      sKeys.put("layout/fragment_scene_eight_0", com.valvator.applications.chronometer.R.layout.fragment_scene_eight);
      sKeys.put("layout/fragment_scene_eleven_0", com.valvator.applications.chronometer.R.layout.fragment_scene_eleven);
      sKeys.put("layout/fragment_scene_five_0", com.valvator.applications.chronometer.R.layout.fragment_scene_five);
      sKeys.put("layout/fragment_scene_four_0", com.valvator.applications.chronometer.R.layout.fragment_scene_four);
      sKeys.put("layout/fragment_scene_nine_0", com.valvator.applications.chronometer.R.layout.fragment_scene_nine);
      sKeys.put("layout/fragment_scene_one_0", com.valvator.applications.chronometer.R.layout.fragment_scene_one);
      sKeys.put("layout/fragment_scene_seven_0", com.valvator.applications.chronometer.R.layout.fragment_scene_seven);
      sKeys.put("layout/fragment_scene_six_0", com.valvator.applications.chronometer.R.layout.fragment_scene_six);
      sKeys.put("layout/fragment_scene_ten_0", com.valvator.applications.chronometer.R.layout.fragment_scene_ten);
      sKeys.put("layout/fragment_scene_thirteen_0", com.valvator.applications.chronometer.R.layout.fragment_scene_thirteen);
      sKeys.put("layout/fragment_scene_three_0", com.valvator.applications.chronometer.R.layout.fragment_scene_three);
      sKeys.put("layout/fragment_scene_twelve_0", com.valvator.applications.chronometer.R.layout.fragment_scene_twelve);
      sKeys.put("layout/fragment_scene_two_0", com.valvator.applications.chronometer.R.layout.fragment_scene_two);
      sKeys.put("layout/intro_0", com.valvator.applications.chronometer.R.layout.intro);
    }
  }
}
