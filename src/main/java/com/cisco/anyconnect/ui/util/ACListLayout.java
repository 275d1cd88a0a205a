/*
 * Builds a vertical list of rows inside a LinearLayout supplied by the caller. It inflates one row
 * view per item and puts a 1dp divider between rows. Each ACListItem holds the state for its row:
 * text, icon, enabled flag, an optional switch and an optional button. The item pushes that state
 * into its inflated view through populate, and every setter calls populate again, so changes show
 * at once. putItem inflates the item's layout, adds it to the container and then binds it with
 * setView, so an item must go through putItem before its setters are used. ACDoubleListItem adds a
 * second text line on a different layout.
 */
package com.cisco.anyconnect.ui.util;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;

import java.util.ArrayList;

/** Presents items as a list inside a LinearLayout */
public class ACListLayout 
{
    @SuppressWarnings("unused")
    private static final String ENTITY_NAME = "ACListLayout";
    
    /** An item that can be held in an ACListLayout */
    public static class ACListItem 
    {
        protected String mPrimaryText;
        protected boolean mEnabled;
        /**
         * Fixed at construction; it decides whether populate wires up the toggle or hides it.
         */
        protected final boolean mSwitch;
        /**
         * Layout resource that putItem inflates for this item; subclasses replace it in their
         * constructor.
         */
        protected int mLayoutID;
        /**
         * Row view bound by setView; it stays null until the item has been added through putItem.
         */
        protected View mView;
        /**
         * Switch state defaults to enabled, clickable and unchecked until setToggleState changes
         * it.
         */
        protected boolean mSwitchEnabled = true;
        protected boolean mSwitchClickable = true;
        protected boolean mSwitchValue = false;
        /**
         * Drawable resource id shown left of the text, or NO_ICON for none.
         */
        protected int mIcon;
        
        /**
         * Null hides the row's button; a non-null value shows the button with this text.
         */
        protected String mButtonText;
        protected OnClickListener mOnClickListenerForButton;
        
        /** @param [in] icon Icon displayed on the left hand side of the primary text */
        public ACListItem(String pText, int icon)
        {
            // Delegates first so this assignment replaces the NO_ICON default that the chained
            // constructor sets.
            this(pText);
            mIcon = icon;
        }

        public ACListItem(String pText)
        {
            this(pText, false);
        }
        public ACListItem(String pText, boolean enableSwitch)
        {
            mPrimaryText = pText;
            mEnabled = true;
            mSwitch = enableSwitch;
            // Single-text row layout; ACDoubleListItem swaps in its own layout after this runs.
            mLayoutID = R.layout.list_item_single;
            mView = null;
            mIcon = NO_ICON;
        }
        public String getPrimaryText() { return mPrimaryText; }
        public boolean isEnabled() { return mEnabled; }
        public int getLayoutID() { return mLayoutID; }
        /**
         * Each setter stores the value and re-runs populate on the bound view, so the row updates
         * immediately.
         */
        public void setPrimaryText(String pText)
        {
            this.mPrimaryText = pText;
            populate(mView);
        }
        public void setIcon(int icon)
        {
            this.mIcon = icon;
            populate(mView);
        }
        public void setEnabled(boolean enabled)
        {
            this.mEnabled = enabled;
            populate(mView);
        }
        /**
         * Called by putItem right after inflation; this is the first point at which populate has a
         * view to work on.
         */
        protected void setView(View view)
        {
            this.mView = view;
            populate(view);
        }
        
        /// Param listener called onClick for the button, if it is displayed.
        public void setButton(String buttonText, OnClickListener listener)
        {
            mButtonText = buttonText;
            mOnClickListenerForButton = listener;
            populate(mView);
        }
        
        public void setOnClickListener(OnClickListener listener)
        {
            mCustomClickListener = listener;
        }
        
        public void setOnCheckedChangeListener(final OnCheckedChangeListener listener)
        {
            mCustomCheckedChangeListener = listener;
        }
        
        public void setToggleState(final boolean enabled, final boolean checked)
        {
            // Clickability follows the enabled flag unless the three-argument form is used.
            setToggleState(enabled, checked, enabled);
        }
        
        public void setToggleState(final boolean enabled, final boolean checked, boolean clickable)
        {
            // The custom listener is detached while populate runs because populate calls
            // setChecked, and that would report this programmatic change to the listener. The
            // listener is restored afterwards so that later user taps still reach it.
            OnCheckedChangeListener listener = mCustomCheckedChangeListener;
            setOnCheckedChangeListener(null);
            mSwitchEnabled = enabled;
            mSwitchValue = checked;
            mSwitchClickable = clickable;
            populate(mView);
            setOnCheckedChangeListener(listener);
        }
        
        public void populate(View view)
        {
            
            // The root view always gets the internal forwarding listener, so a listener set later
            // through setOnClickListener takes effect without another populate.
            view.setOnClickListener(mClickListener);
            // Row clickability follows the switch clickable flag, which stays true unless
            // setToggleState changes it.
            view.setClickable(mSwitchClickable);
            view.setEnabled(mEnabled);
            if (mEnabled)
            {
                view.setBackgroundResource(android.R.drawable.list_selector_background);
            }
            else
            {
                // Disabled rows lose the selector background, so they show no press highlight;
                // resource 0 clears it.
                view.setBackgroundResource(0);
            }

            TextView label = (TextView)view.findViewById(R.id.generic_list_item_label_text);
            if (label != null)
            {
                label.setText(mPrimaryText);
                // NO_ICON (-1) means no icon. Otherwise the icon sits left of the text with a 10
                // px gap. The else branch clears any icon left over from an earlier populate.
                if(NO_ICON != mIcon)
                {
                    label.setCompoundDrawablePadding(10);
                    label.setCompoundDrawablesWithIntrinsicBounds(mIcon, 
                                                                  0,
                                                                  0,
                                                                  0);
                }
                else
                {
                    label.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                }
            }
            
            // Only layouts that contain this container show a toggle and a button. For other
            // layouts the switch and button state is kept but never displayed.
            final LinearLayout llSwitch = (LinearLayout)view.findViewById(R.id.ll_switch);
            if (llSwitch != null)
            {
                final CompoundButton vpnToggle = (CompoundButton)llSwitch.findViewById(R.id.cb_vpntoggle);
                if (mSwitch)
                {
                    // The forwarding listener is attached before setChecked, so the value set here
                    // reaches the custom listener unless it has been detached, as setToggleState
                    // does.
                    vpnToggle.setOnCheckedChangeListener(mCompoundButtonListener);
                    vpnToggle.setClickable(mSwitchClickable);
                    vpnToggle.setEnabled(mSwitchEnabled);
                    vpnToggle.setChecked(mSwitchValue);
                }
                else
                {
                    // mSwitch is final, so a row without a switch only ever needs hiding and never
                    // needs re-showing.
                    vpnToggle.setVisibility(View.GONE);
                }
                
                final Button b = (Button)llSwitch.findViewById(R.id.list_item_button);
                // The button is shown or hidden on every populate, so setting the text back to
                // null hides it again.
                if(null != mButtonText)
                {
                    b.setText(mButtonText);
                    b.setOnClickListener(this.mOnClickListenerForButton);
                    b.setVisibility(View.VISIBLE);
                }
                else
                {
                    b.setVisibility(View.GONE);
                }
            }
        }
        
        /**
         * Sentinel that populate checks before attaching an icon; 0 is what it passes to clear the
         * drawables.
         */
        public static final int NO_ICON = -1;
        
        protected OnClickListener mCustomClickListener;
        /**
         * Reads mCustomClickListener at click time, so a listener that is replaced or cleared
         * takes effect on the next tap.
         */
        private OnClickListener mClickListener = new OnClickListener() {
            public void onClick(View v) {
                if (mCustomClickListener != null) {
                    mCustomClickListener.onClick(v);
                }
            }
        };
        
        protected OnCheckedChangeListener mCustomCheckedChangeListener;
        /**
         * Forwards toggle changes to the current custom listener, if any; setToggleState nulls it
         * temporarily to silence its own updates.
         */
        private OnCheckedChangeListener mCompoundButtonListener = new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton btn, boolean newState) {
                
                if (mCustomCheckedChangeListener != null) {
                    mCustomCheckedChangeListener.onCheckedChanged(btn, newState);
                }
            }
        };

    }
    
    public static class ACDoubleListItem extends ACListItem
    {
        private String mSubText;
        
        public ACDoubleListItem(String pText, String subText, int icon)
        {
            this(pText, subText, false);
            // The delegated constructor sets NO_ICON, which this line then replaces.
            mIcon = icon;
        }

        public ACDoubleListItem(String pText, String subText, boolean enableSwitch)
        {
            super(pText, enableSwitch);
            mSubText = subText;
            // Overrides the single-line layout set by the superclass constructor, so putItem
            // inflates the two-text row.
            mLayoutID = R.layout.list_item_double;
        }
        
        public String getSubText() { return mSubText; }
        
        public void setSubText(String text)
        {
            this.mSubText = text;
            populate(mView);
        }
        
        @Override
        public void populate(View view)
        {
            // The base binding runs first. The sub text is then set only if the layout has the
            // value text view.
            super.populate(view);
            
            TextView value = (TextView)view.findViewById(R.id.generic_list_item_value_text);
            if (value != null)
            {
                value.setText(mSubText);
            }
        }
    }
    
    /// A list of list items held in this view
    private ArrayList<ACListItem> mItems = new ArrayList<ACListItem>();
    /// Device specific view-inflater
    private LayoutInflater mInflater;
    /// Main (list) view held inside this view
    private LinearLayout mMainLLView;
    /**
     * Divider height in whole pixels: 1dp converted and truncated, so 2 at density 2.0 and 1 at
     * density 1.5.
     */
    private final int mSeparatorHeight;
    
    public ACListLayout(LayoutInflater inflater, LinearLayout llView)
    {
        this.mInflater = inflater;
        this.mMainLLView = llView;
        mSeparatorHeight = (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                1, llView.getResources().getDisplayMetrics());
        
    }
    
    /** Get an ACListItem by index
     * @param [in] index Index of item to be returned
     * @return ACListItem at specified index */
    public ACListItem getLAItem(int index)
    {
        return mItems.get(index);
    }
    
    /** Puts an item in the underlying list view and returns the ACListItem object that represents it
     */
    public ACListItem putItem(String item)
    {
        return putItem(new ACListItem(item));
    }

    public ACListItem putItem(String label, String item)
    {
        // The label becomes the primary text and the item becomes the sub text, with no icon.
        return putItem(new ACDoubleListItem(label, item, ACListItem.NO_ICON));
    }
    /// @param [in] icon Resource id of the icon to be displayed.
    public ACListItem putItem(String item, int icon)
    {
        return putItem(new ACListItem(item, icon));
    }
    /// @param [in] icon Resource id of the icon to be displayed.
    public ACListItem putItem(String label, String item, int icon)
    {
        return putItem(new ACDoubleListItem(label, item, icon));
    }

    public ACListItem putItem(ACListItem item)
    {
        // A divider goes before each item except the first, so n items give n-1 dividers. After
        // clearList the next item again gets no divider.
        if (mItems.size() > 0)
        {
            View separator = mInflater.inflate(R.layout.list_divider, null);
            mMainLLView.addView(separator);
            // Gives the divider the full width of the container and the computed pixel height.
            separator.setLayoutParams(new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            mSeparatorHeight));
        }
        View listItemLayout = mInflater.inflate(item.getLayoutID(), null);
        mMainLLView.addView(listItemLayout);
        
        // The view is already in the container when populate binds it; the item is recorded in
        // mItems only after binding.
        item.setView(listItemLayout); // Calls item.populate
        mItems.add(item);
        
        return item;
    }
    
    /** Clears the items held by this view. */
    public void clearList() 
    {
        // Removes the dividers as well as the rows, keeping the view in step with the emptied item
        // list.
        mMainLLView.removeAllViews();
        mItems.clear();
    }
    
    /** Checks whether the number of items held in this view is zero.
     * @return Boolean indicating whether the list is empty
     */
    public boolean isEmpty()
    {
        return mItems.size() <= 0;
    }
    
    public void setVisibility(int visibility)
    {
        mMainLLView.setVisibility(visibility);
    }
    
}
