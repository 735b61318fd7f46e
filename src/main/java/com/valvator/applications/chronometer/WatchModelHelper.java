/*
 * Static helpers that turn watch brand and model indexes into resources: hardware byte tables,
 * model images, model number, motor and platform strings, theme names and brand logos. A brand
 * index picks a name from the "brands" string array, and that name is appended to a table prefix
 * to find an array resource by reflection on R.array; the model index then selects an entry in
 * that table. The fill methods combine these lookups with default drawables and a generated "AX-"
 * label and push the results into views. They also store the motor string in a static field that
 * getVariable returns, so that value reflects whichever fill call ran last.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class WatchModelHelper {

    /**
     * One hardware entry: brand and model are the positions it was found at, and data holds the
     * table's integers narrowed to bytes.
     */
    public static class ModelData {
        public int brand;
        public int model;
        public byte[] data;
    }

    /**
     * Walks every brand in the order of the "brands" array, and every slot of that brand's table,
     * building one ModelData per non-empty slot.
     */
    public static ArrayList<ModelData> fetchHwPersonalities(Context context) {
        ArrayList<ModelData> result = new ArrayList<ModelData>();
        try {
            Resources res = context.getResources();
            String[] brands = res.getStringArray(R.array.brands);
            int brandIdx = 0;
            for (String brand : brands) {
                // Per-brand tables are looked up by field name in the array resources.
                int resId = R.array.class.getDeclaredField("model_date_position_lookup_table_" + brand).getInt(null);
                TypedArray modelArray = res.obtainTypedArray(resId);
                int modelIdx = 0;
                for (int i = 0; i < modelArray.length(); ++i) {
                    int moduleId = modelArray.getResourceId(i, 0);
                    // A slot with no nested array reads as id 0 and is skipped, but modelIdx still
                    // advances, so model stays equal to the slot position; slots [A, 0, B] give
                    // models 0 and 2.
                    if (moduleId != 0) {
                        TypedArray hwArray = res.obtainTypedArray(moduleId);
                        int byteCount = hwArray.length();
                        ModelData data = new ModelData();
                        data.brand = brandIdx;
                        data.model = modelIdx;
                        data.data = new byte[byteCount];
                        for (int byteIdx = 0; byteIdx < byteCount; ++byteIdx) {
                            // Each integer keeps only its low 8 bits, so 255 becomes -1 and 300
                            // becomes 44; a missing value reads as 0.
                            data.data[byteIdx] = (byte)hwArray.getInt(byteIdx, 0);
                        }
                        result.add(data);
                    }
                    ++modelIdx;
                }
                ++brandIdx;
            }
        } catch (NoSuchFieldException e) {
            // A listed brand without a matching table field aborts the whole scan instead of
            // returning a partial list.
            throw new AssertionError(e);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }

        return result;
    }

    /**
     * Motor string from the most recent fill call; null before any fill call and after one with a
     * negative brand or model.
     */
    private static String modelMotor = null;

    public static String getVariable(){
        return modelMotor;
    }

    /**
     * Returns null when no image resource is found (index past the end, missing table or a 0
     * entry); the fill methods then substitute a default drawable.
     */
    public static Drawable drawableForBrandAndModel(Context context, int brand, int model) {
        Resources res = context.getResources();
        int resId = resourceForBrandAndModel(context, brand, model);
        if (resId == 0) {
            return null;
        } else {
            return res.getDrawable(resId);
        }
    }
    // Returns R.drawable.* for brand and model.
    private static int resourceForBrandAndModel(Context context, int brand, int model) {
        // Only too-large indexes are checked and only reflection failures are caught, so brand
        // must be non-negative; both checked cases return 0.
        try {
            Resources res = context.getResources();
            String[] brands = res.getStringArray(R.array.brands);
            if (brands == null || brands.length <= brand) {
                return 0;
            }
            String currentBrand = brands[brand];
            int resId = R.array.class.getDeclaredField("model_image_lookup_table_" + currentBrand).getInt(null);
            TypedArray ids = res.obtainTypedArray(resId);
            // A model past the end of the table returns 0, the same value getResourceId gives for
            // an empty entry, so callers see a single not-found value.
            if (ids == null || ids.length() <= model) {
                return 0;
            }
            return ids.getResourceId(model, 0);
        } catch (NoSuchFieldException e) {
            Log.d("BKC DEBUG", "Got NSFE:", e);
            return 0;
        } catch (IllegalAccessException e) {
            Log.d("BKC DEBUG", "Got IAE:", e);
            return 0;
        }
    }

    /**
     * Looks up the entry in model_number_lookup_table_<brand name>. Any failure, including a
     * missing table or a negative index, is logged and becomes an empty string.
     */
    public static String modelNumberForBrandAndModel(Context context, int brand, int model) {
        try {
            Resources res = context.getResources();
            String[] brands = res.getStringArray(R.array.brands);
            if (brands == null || brands.length <= brand) {
                return "";
            }
            String currentBrand = brands[brand];
            int resId = R.array.class.getDeclaredField("model_number_lookup_table_" + currentBrand).getInt(null);
            String[] ids = res.getStringArray(resId);

            if (ids == null || ids.length <= model) {
                return "";
            }
            return ids[model];
        } catch (Exception e) {
            Log.d("BKC DEBUG", "Got Ex:", e);
            return "";
        }
    }

    /**
     * Same lookup against the motor table; the fill methods store this result in modelMotor.
     */
    public static String modelMotorForBrandAndModel(Context context, int brand, int model) {
        try {
            Resources res = context.getResources();
            String[] brands = res.getStringArray(R.array.brands);
            if (brands == null || brands.length <= brand) {
                return "";
            }
            String currentBrand = brands[brand];
            int resId = R.array.class.getDeclaredField("model_motor_lookup_table_" + currentBrand).getInt(null);
            String[] ids = res.getStringArray(resId);

            if (ids == null || ids.length <= model) {
                return "";
            }
            return ids[model];
        } catch (Exception e) {
            Log.d("BKC DEBUG", "Got Ex:", e);
            return "";
        }
    }

    /**
     * Same lookup against the platform table, also returning an empty string on any failure.
     */
    public static String modelPlatformForBrandAndModel(Context context, int brand, int model) {
        try {
            Resources res = context.getResources();
            String[] brands = res.getStringArray(R.array.brands);
            if (brands == null || brands.length <= brand) {
                return "";
            }
            String currentBrand = brands[brand];
            int resId = R.array.class.getDeclaredField("model_platform_lookup_table_" + currentBrand).getInt(null);
            String[] ids = res.getStringArray(resId);

            if (ids == null || ids.length <= model) {
                return "";
            }
            return ids[model];
        } catch (Exception e) {
            Log.d("BKC DEBUG", "Got Ex:", e);
            return "";
        }
    }

    public static String themeForBrandAndModel(Context context, int brand, int model) {
        if ("newFc".equals("alpinerX")) {
            return "AlpinerX";
        }
        // The theme name depends on brand alone; the model argument is not read, and brands
        // outside 0 to 5 give null.
        switch(brand) {
            case 0:
                return "FC";
            case 1:
                return "Alpina";
            case 2:
                return "Mondaine";
            case 3:
                return "Movado";
            case 4:
                return "Ferragamo";
            case 5:
                return "Herbelin";
            default:
                return null;
        }

    }

    /**
     * Resolves the logo through the context's current theme, so the same brand can give different
     * drawables under different themes; brands outside 0 to 5 return null.
     */
    public static Drawable brandLogoForBrandAndModel(Context context, int brand, int model) {
        Resources res = context.getResources();
        TypedArray ta;
        switch(brand) {
            case 0:
                ta = context.obtainStyledAttributes(new int[] { R.attr.brand_logo_fc });
                break;
            case 1:
                ta = context.obtainStyledAttributes(new int[] { R.attr.brand_logo_alpina });
                break;
            case 2:
                ta = context.obtainStyledAttributes(new int[] { R.attr.brand_logo_mondaine });
                break;
            case 3:
                ta = context.obtainStyledAttributes(new int[] { R.attr.brand_logo_movado });
                break;
            case 4:
                ta = context.obtainStyledAttributes(new int[] { R.attr.brand_logo_ferragamo });
                break;
            case 5:
                ta = context.obtainStyledAttributes(new int[] { R.attr.brand_logo_herbelin });
                break;
            default:
                return null;
        }
        if (ta == null) {
            // something bad happened
            throw new AssertionError();
        }

        // Index 0 is the only attribute requested; getDrawable gives null if the theme leaves it
        // unset, and the array is recycled right after the read because styled attribute arrays
        // are pooled.
        Drawable result = ta.getDrawable(0);
        ta.recycle();
        return result;
    }
    /**
     * Theme-based variant covering brands 0 to 7; brands 2 and 3 reuse the same attributes as
     * brandLogoForBrandAndModel.
     */
    public static Drawable brandLogoForBrandAndModelNew(Context context, int brand, int model) {
        Resources res = context.getResources();
        TypedArray ta;
        switch(brand) {
            case 0:
                ta = context.obtainStyledAttributes(new int[] { R.attr.brand_logo_fc_new });
                break;
            case 1:
                ta = context.obtainStyledAttributes(new int[] { R.attr.brand_logo_alpina_new });
                break;
            case 2:
                ta = context.obtainStyledAttributes(new int[] { R.attr.brand_logo_mondaine });
                break;
            case 3:
                ta = context.obtainStyledAttributes(new int[] { R.attr.brand_logo_movado });
                break;
            case 4:
                ta = context.obtainStyledAttributes(new int[] { R.attr.brand_logo_ferragamo_new });
                break;
            case 5:
                ta = context.obtainStyledAttributes(new int[] { R.attr.brand_logo_herbelin_new });
                break;
            case 6:
                ta = context.obtainStyledAttributes(new int[] { R.attr.brand_logo_other_new });
                break;
            case 7:
                ta = context.obtainStyledAttributes(new int[] { R.attr.brand_logo_plain_new });
                break;
            default:
                return null;
        }
        if (ta == null) {
            // something bad happened
            throw new AssertionError();
        }

        Drawable result = ta.getDrawable(0);
        ta.recycle();
        return result;
    }

    /**
     * Bottom-logo variant covering brands 0 to 6; any other brand gives null.
     */
    public static Drawable brandLogoForBrandAndModelNew_bottom(Context context, int brand, int model) {
        Resources res = context.getResources();
        TypedArray ta;
        switch(brand) {
            case 0:
                ta = context.obtainStyledAttributes(new int[] { R.attr.brand_logo_fc_bottom });
                break;
            case 1:
                ta = context.obtainStyledAttributes(new int[] { R.attr.brand_logo_alpina_bottom });
                break;
            case 2:
                ta = context.obtainStyledAttributes(new int[] { R.attr.brand_logo_mondaine_bottom });
                break;
            case 3:
                ta = context.obtainStyledAttributes(new int[] { R.attr.brand_logo_movado_bottom });
                break;
            case 4:
                ta = context.obtainStyledAttributes(new int[] { R.attr.brand_logo_ferragamo_bottom });
                break;
            case 5:
                ta = context.obtainStyledAttributes(new int[] { R.attr.brand_logo_herbelin_bottom });
                break;
            case 6:
                ta = context.obtainStyledAttributes(new int[] { R.attr.brand_logo_other_bottom });
                break;
            default:
                return null;
        }
        if (ta == null) {
            // something bad happened
            throw new AssertionError();
        }

        Drawable result = ta.getDrawable(0);
        ta.recycle();
        return result;
    }

    /**
     * Loads fixed drawables straight from resources, ignoring the theme, for brands 0 to 5.
     */
    public static Drawable brandLogoForBrandAndModelForceDarkTheme(Context context, int brand, int model) {
        Resources res = context.getResources();
        switch(brand) {
            case 0:
                return res.getDrawable(R.drawable.logo_fc_dark);
            case 1:
                return res.getDrawable(R.drawable.logo_alpina_dark);
            case 2:
                return res.getDrawable(R.drawable.logo_mondaine_dark);
            case 3:
                return res.getDrawable(R.drawable.logo_movado_dark);
            case 4:
                return res.getDrawable(R.drawable.logo_ferragamo_dark);
            case 5:
                return res.getDrawable(R.drawable.logo_herbelin_dark);
            default:
                return null;
        }
    }

    /**
     * Fills the brand logo and model label, resolving each through the lookups above and falling
     * back to defaults.
     */
    public static void fillBrandImageViewAndModelTextView(final Context context, int brand, int model,
                                                          ImageView brandImageView,
                                                          TextView modelTextView) {
        Drawable modelDrawable, brandDrawable;
        String modelNumber;

        // Both indexes must be non-negative for any lookup. Otherwise every value, including the
        // shared modelMotor, is cleared and the defaults below apply.
        if (brand >= 0 && model >= 0) {
            modelNumber = modelNumberForBrandAndModel(context, brand, model);
            modelMotor = modelMotorForBrandAndModel(context, brand, model);
            modelDrawable = drawableForBrandAndModel(context, brand, model);
            brandDrawable = brandLogoForBrandAndModel(context, brand, model);

        } else {
            modelMotor = null;
            modelDrawable = null;
            brandDrawable = null;
            modelNumber = null;
        }

        // A missing model image falls back to watch_model_default.
        if (modelDrawable == null) {
            modelDrawable = context.getResources().getDrawable(R.drawable.watch_model_default);
        }
        if (brandDrawable == null) {
            brandDrawable = context.getResources().getDrawable(R.drawable.brand_logo_default);
        }
        if (modelNumber == null) {
            // Normally reached through the negative-index branch, since the lookup reports failure
            // with an empty string. The mask shows a negative index as its low 16 bits: brand -1
            // with model 3 gives "AX-65535.3".
            modelNumber = String.format("AX-%d.%d", brand & 0x0000FFFF, model & 0x0000FFFF);
        }

        if(modelNumber.contains("AX-6") && "newFc".equals("alpinerX")) {
            modelDrawable = context.getResources().getDrawable(R.drawable.watch_model_alpinerx);
            brandDrawable = context.getResources().getDrawable(R.drawable.brand_logo_alpinerx);
        }

        // Either view may be null, in which case that part is left untouched.
        if (modelNumber != null && modelTextView != null) {
            modelTextView.setText(modelNumber);
        }

        if (brandDrawable != null && brandImageView != null) {
            brandImageView.setImageDrawable(brandDrawable);
        }
    }

    /**
     * Same resolution and fallbacks as fillBrandImageViewAndModelTextView, also setting the model
     * image.
     */
    public static void fillViewsForBrandAndModel(final Context context, int brand, int model,
                                                 ImageView modelImageView,
                                                 ImageView brandImageView,
                                                 TextView modelTextView) {
        Drawable modelDrawable, brandDrawable;
        String modelNumber;

        if (brand >= 0 && model >= 0) {
            modelNumber = modelNumberForBrandAndModel(context, brand, model);
            modelMotor = modelMotorForBrandAndModel(context, brand, model);
            modelPlatformForBrandAndModel(context, brand, model);
            modelDrawable = drawableForBrandAndModel(context, brand, model);
            brandDrawable = brandLogoForBrandAndModel(context, brand, model);

        } else {
            modelMotor = null;
            modelDrawable = null;
            brandDrawable = null;
            modelNumber = null;
        }

        if (modelDrawable == null) {
            modelDrawable = context.getResources().getDrawable(R.drawable.watch_model_default);
        }
        if (brandDrawable == null) {
            brandDrawable = context.getResources().getDrawable(R.drawable.brand_logo_default);
        }
        if (modelNumber == null) {
            // With brand 2 and model -1 the label becomes "AX-2.65535".
            modelNumber = String.format("AX-%d.%d", brand & 0x0000FFFF, model & 0x0000FFFF);
        }

        if(modelNumber.contains("AX-6") && "newFc".equals("alpinerX")) {
            modelDrawable = context.getResources().getDrawable(R.drawable.watch_model_alpinerx);
            brandDrawable = context.getResources().getDrawable(R.drawable.brand_logo_alpinerx);
        }

        if (modelNumber != null && modelTextView != null) {
            modelTextView.setText(modelNumber);
        }

        // Each target view is optional; a null view is skipped and the others are still filled.
        if (modelDrawable != null && modelImageView != null) {
            modelImageView.setImageDrawable(modelDrawable);
        }

        if (brandDrawable != null && brandImageView != null) {
            brandImageView.setImageDrawable(brandDrawable);
        }
    }


    /**
     * Image-only variant that still runs every lookup, so calling it also overwrites the shared
     * modelMotor value read by getVariable.
     */
    public static void fillViewsForBrandAndModelOnlyImage(final Context context, int brand, int model,
                                                 ImageView modelImageView) {
        Drawable modelDrawable, brandDrawable;
        String modelNumber;

        if (brand >= 0 && model >= 0) {
            modelNumber = modelNumberForBrandAndModel(context, brand, model);
            modelMotor = modelMotorForBrandAndModel(context, brand, model);
            modelPlatformForBrandAndModel(context, brand, model);
            modelDrawable = drawableForBrandAndModel(context, brand, model);
            brandDrawable = brandLogoForBrandAndModel(context, brand, model);

        } else {
            modelMotor = null;
            modelDrawable = null;
            brandDrawable = null;
            modelNumber = null;
        }

        // With the default fallback, a non-null view always receives a drawable, even for negative
        // or unknown indexes.
        if (modelDrawable == null) {
            modelDrawable = context.getResources().getDrawable(R.drawable.watch_model_default);
        }
        if (brandDrawable == null) {
            brandDrawable = context.getResources().getDrawable(R.drawable.brand_logo_default);
        }
        if (modelNumber == null) {
            modelNumber = String.format("AX-%d.%d", brand & 0x0000FFFF, model & 0x0000FFFF);
        }

        if(modelNumber.contains("AX-6") && "newFc".equals("alpinerX")) {
            modelDrawable = context.getResources().getDrawable(R.drawable.watch_model_alpinerx);
        }
        if (modelDrawable != null && modelImageView != null) {
            modelImageView.setImageDrawable(modelDrawable);
        }
    }
}
