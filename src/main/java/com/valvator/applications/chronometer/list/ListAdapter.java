/*
 * Binds ListEntry rows to a RecyclerView, each row showing a title with either an icon or an
 * on/off switch, plus a time zone link on the world time row. Toggling a switch updates the
 * in-memory entry and the stored ListItem with the same position, then sends the ids of all
 * enabled rows, in list order, to the band through begin_config_ui. ItemMoveCallback reorders rows
 * through onItemMove with the first row pinned, and a touch-down on a title is reported through
 * DragStartListener to start a drag. The adapter works on the list object it is given, so reorders
 * and removals show in the caller's list.
 */
package com.valvator.applications.chronometer.list;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.telnonex.band.Band;
import com.telnonex.band.Database;
import com.valvator.applications.chronometer.WatchHelper;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.WorldTimeFragment;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected Band mDevice;
    private static final int TYPE_ITEM = 0;
    private List<ListEntry> mList;
    private final SharedPreferences mPrefs;
    private Context mContext;
    private final LayoutInflater mInflater;
    private final DragStartListener mDragStartListener;
    /**
     * Optional; onClick notifies it with the row position before handling the time zone link.
     */
    OnItemClickListener mItemClickListener;
    private Bundle mBundle;
    private FragmentActivity mFragmentActivity;
    private Realm mRealm;

    public  ListAdapter(Context context, List<ListEntry> itemList, DragStartListener mDragListener, SharedPreferences prefs, Band device, Bundle bundle, FragmentActivity fragmentActivity, Realm realm) {
        mList = itemList;
        mInflater = LayoutInflater.from(context);
        mDragStartListener = mDragListener;
        mContext = context;
        mPrefs = prefs;
        mDevice = device;
        mBundle = bundle;
        mFragmentActivity = fragmentActivity;
        mRealm = realm;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        final ItemViewHolder vhItem;
        if (viewType == TYPE_ITEM) {
            View v = mInflater.inflate(R.layout.list_item, parent, false);
            vhItem = new ItemViewHolder(v);
            // Attached once per holder; it reads the holder's current position on every change, so
            // it stays correct after the holder is rebound to another row.
            vhItem.mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Binding a recycled holder sets the switch to the state already stored for
                    // its row, which is not a user toggle.
                    if (mList.get(vhItem.getPosition()).isEnabled() == isChecked) {
                        return;
                    }
                    mList.get(vhItem.getPosition()).setEnabled(isChecked);
                    // The stored row is matched by its position field, not by id; when none
                    // matches, only the in-memory state changes.
                    ListItem item_realm = mRealm.where(ListItem.class).equalTo("position", vhItem.getPosition()).findFirst();
                    if(item_realm != null) {
                        mRealm.beginTransaction();
                        item_realm.setEnable(isChecked);
                        mRealm.commitTransaction();
                    }

                    /**Create final list*/
                    ArrayList<Integer> finalList = new ArrayList<Integer>();

                    // Ids are collected in list order, so reordering rows changes the order sent
                    // to the band; e.g. enabled rows with ids 0, 3 and 10 give [0, 3, 10] and a
                    // count of 3.
                    for(ListEntry item : mList) {
                        if (item.isEnabled() == true) {
                            finalList.add(item.getId());
                        }
                    }

                    Log.d("FinalArray", "ItemAdapter " + finalList + " size: " + finalList.size());

                    /**Reconfigure watch with final list*/
                    if(mDevice == null && mBundle != null) {
                        String value = mBundle.getString("serial");
                        Database database = Database.database();
                        mDevice = (Band) database.deviceForSerial(value);
                    }

                    mDevice = WatchHelper.whichWatchForMyWatch();
                    // The full enabled list and its length are sent on every toggle, not just the
                    // changed row.
                    mDevice.begin_config_ui(finalList, finalList.size());
                }
            });
            return vhItem;
        } else {
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
            itemViewHolder.title.setText(mList.get(position).getTitle());

            // Icon and switch are exclusive: a row with an icon hides its switch.
            if(mList.get(position).isShowIcon() ) {
                itemViewHolder.imageView.setVisibility(View.VISIBLE);
                itemViewHolder.mySwitch.setVisibility(View.GONE);
                if(mList.get(position).getTitle() == R.string.world_time && itemViewHolder.timeZone.getVisibility() == View.GONE) {
                    itemViewHolder.timeZone.setVisibility(View.VISIBLE);
                }
            } else {
                itemViewHolder.imageView.setVisibility(View.GONE);
                itemViewHolder.mySwitch.setVisibility(View.VISIBLE);
                if(mList.get(position).getTitle() == R.string.world_time && itemViewHolder.timeZone.getVisibility() == View.GONE) {
                    itemViewHolder.timeZone.setVisibility(View.VISIBLE);
                }
            }

            // Holders are recycled, so the time zone link is hidden for every other title;
            // otherwise a holder last used for the world time row would keep showing it.
            if(mList.get(position).getTitle() != R.string.world_time) {
                itemViewHolder.timeZone.setVisibility(View.GONE);
            }

            // setChecked fires the change listener, which returns early because the entry already
            // holds this state, so binding does not write to storage or the band.
            if(mList.get(position).isEnabled()) {
                itemViewHolder.mySwitch.setChecked(true);
            } else {
                itemViewHolder.mySwitch.setChecked(false);
            }

            itemViewHolder.mySwitch.setEnabled(mList.get(position).isEnableSwitch());

            itemViewHolder.title.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // A touch-down on the title starts a drag; returning false leaves the event
                    // unconsumed, so the row's click handling still runs.
                    if (MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_DOWN) {
                        mDragStartListener.onStartDrag(holder);
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public void setOnItemClickListener(OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    /**
     * Removes the row from the adapter's list and animates the removal; nothing is written to
     * Realm here.
     */
    public void onItemDismiss(int position) {
        mList.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Moves an entry; the first entry always stays in place.
     */
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Returning true lets ItemTouchHelper treat the gesture as accepted even though the list
        // is unchanged.
        if (toPosition == 0 || fromPosition == 0)
            return true;

        if (fromPosition < mList.size() && toPosition < mList.size()) {
            // Adjacent swaps carry the moved row one step at a time: moving 2 to 4 swaps (2,3)
            // then (3,4), so the row ends at 4 and the old rows 3 and 4 move up to 2 and 3,
            // matching what notifyItemMoved animates.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(mList, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(mList, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
        }
        return true;
    }

    /**
     * Replaces the list reference and redraws every row; later toggles and moves act on the new
     * list.
     */
    public void updateList(List<ListEntry>  _list){
        mList = _list;
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * Holds one row's views; clicks on the row and on the time zone text both go to onClick.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView imageView;
        private TextView title;
        private TextView timeZone;
        private Switch mySwitch;

        public ItemViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.icon);
            title = (TextView) itemView.findViewById(R.id.title);
            timeZone = (TextView) itemView.findViewById(R.id.timeZone);
            timeZone.setOnClickListener(this);
            mySwitch = (Switch) itemView.findViewById(R.id.switch_config);
            // On a device whose name matches this string, the switch width is set to 100 dp
            // converted to pixels, e.g. 400 px at density 4.0.
            if(getDeviceName().equals("Samsung SM-G935F")) {
                final DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
                final int dpWidth = (int) (displayMetrics.density * 100);
                mySwitch.setWidth(dpWidth);
            }
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(v, getPosition());
            }

            // The world time screen is added over R.id.container and put on the back stack, so
            // Back removes it and returns to the list underneath.
            if(v.getId() == R.id.timeZone) {
                WorldTimeFragment fragment2 = new WorldTimeFragment();
                FragmentTransaction transaction = mFragmentActivity.getSupportFragmentManager().beginTransaction();

                transaction.add(R.id.container, fragment2);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }

        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        public void onItemClear() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Omits the manufacturer when the model already starts with it (case-sensitive); e.g.
     * manufacturer samsung and model SM-G935F give Samsung SM-G935F.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases the first letter of each whitespace-separated word and leaves all other
     * characters as they are, so lg electronics becomes Lg Electronics; a null or empty string is
     * returned unchanged.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }
}
