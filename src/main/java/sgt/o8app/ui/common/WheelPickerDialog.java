/*
 * Runs a full-screen picker with up to three wheels (left, center, right) and three buttons,
 * reporting every wheel change and tap to a WheelListener. newInstance places only the scale and
 * the button flag in the arguments bundle; context, mode and the show listener are plain fields.
 * The wheels are filled after the view exists, through setWheelData for number ranges,
 * setLeftWheel for a string list, or setCascadeData for a left list whose selection picks the
 * right wheel's list. In mode 0 the wheels act as year, month and day, and updateDays keeps the
 * month and day ranges valid for the selected year and month.
 */
package sgt.o8app.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.sgt.apk.R;

import app.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelPickerDialog extends DialogFragment {
    private Context context;
    private DialogInterface.OnShowListener showListener;
    /**
     * Layout and behaviour switch: the code checks for values 0, 1, 2 and 4; any other value
     * leaves the wheels as the layout defines them.
     */
    private int mode;
    private double scale;

    private RelativeLayout closeLayout;
    private LinearLayout buttonLayout;
    private CustomButton leftButton, centerButton, rightButton;
    private WheelView leftWheel, centerWheel, rightWheel;
    private ImageView lineImage;

    private WheelListener listener;
    /**
     * minValue and maxValue are the left wheel's range from setWheelData(0, ...). currentMonth (1
     * to 12) and currentDay hold today's date, captured at that same call.
     */
    private int maxValue, minValue, currentDay, currentMonth;
    /**
     * Holds one list of right-wheel strings per left-wheel position; it is replaced by
     * setCascadeData and read by populateRightWheel.
     */
    private List<List<String>> dataList = new ArrayList<>();

    /**
     * The wheel and button setters use views that exist only after onCreateView, so they must be
     * called after the dialog's view is created.
     */
    public static WheelPickerDialog newInstance(Context context, double scale, boolean isShowButtonLayout, int mode, DialogInterface.OnShowListener onShowListener) {
        WheelPickerDialog dialog = new WheelPickerDialog();
        dialog.setShowListener(onShowListener);
        dialog.setContext(context);
        dialog.setMode(mode);

        Bundle args = new Bundle();
        args.putDouble("scale", scale);
        args.putBoolean("isShowButtonLayout", isShowButtonLayout);
        dialog.setArguments(args);

        return dialog;
    }

    public interface WheelListener {
        void onWheelChanged(int whichWheel, int value);

        void onButtonClicked(int which);

        void onClose();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onClose();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(showListener);
        // The window is stretched to full screen so that the close area behind the wheels covers
        // the whole display.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCancelable(true);
        // setStyle only takes effect if it runs before onCreateDialog, which onCreate does.
        setStyle(STYLE_NO_FRAME, R.style.wheelDialogStyle);
        // A picker the system restores has lost its listener, context and mode: it closes, and is opened again.
        if (savedInstanceState != null)
            dismissAllowingStateLoss();

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        scale = getArguments().getDouble("scale");
        boolean isShowButtonLayout = getArguments().getBoolean("isShowButtonLayout");
        View view = inflater.inflate(R.layout.dialog_wheel, container, false);

        closeLayout = view.findViewById(R.id.wheel_rl_closeLayout);
        buttonLayout = view.findViewById(R.id.wheel_ll_btnLayout);
        leftButton = view.findViewById(R.id.wheel_btn_left);
        centerButton = view.findViewById(R.id.wheel_btn_center);
        rightButton = view.findViewById(R.id.wheel_btn_right);
        leftWheel = view.findViewById(R.id.wheel_wv_left);
        centerWheel = view.findViewById(R.id.wheel_wv_center);
        rightWheel = view.findViewById(R.id.wheel_wv_right);
        lineImage = view.findViewById(R.id.wheel_iv_line);

        // The button row is made visible only when requested; mode 4 below hides it again whatever
        // the flag says.
        if (isShowButtonLayout)
            buttonLayout.setVisibility(View.VISIBLE);

        // mode 0: three wheels, 4: right wheel and buttons hidden, 2: left wheel hidden
        if (mode == 0) {
            // Only mode 0 makes the center wheel and the divider line visible.
            centerWheel.setVisibility(View.VISIBLE);
            lineImage.setVisibility(View.VISIBLE);

        } else if(mode == 4){
        	
        	rightWheel.setVisibility(View.GONE);
        	buttonLayout.setVisibility(View.GONE);

        } else if(mode == 2){
        	
        	leftWheel.setVisibility(View.GONE);
        }

        // Each wheel gets the same setup: transparent background and foreground, no shadows and
        // three visible rows.
        leftWheel.setWheelBackground(android.R.color.transparent);
        leftWheel.setWheelForeground(android.R.color.transparent);
        leftWheel.setDrawShadows(false);
        leftWheel.setVisibleItems(3);

        centerWheel.setWheelBackground(android.R.color.transparent);
        centerWheel.setWheelForeground(android.R.color.transparent);
        centerWheel.setDrawShadows(false);
        centerWheel.setVisibleItems(3);

        rightWheel.setWheelBackground(android.R.color.transparent);
        rightWheel.setWheelForeground(android.R.color.transparent);
        rightWheel.setDrawShadows(false);
        rightWheel.setVisibleItems(3);

        // A single listener serves the close area and all three buttons and tells them apart by
        // view id.
        closeLayout.setOnClickListener(clickListener);
        leftButton.setOnClickListener(clickListener);
        centerButton.setOnClickListener(clickListener);
        rightButton.setOnClickListener(clickListener);

        leftWheel.addChangingListener(wheelListener);
        centerWheel.addChangingListener(wheelListener);
        rightWheel.addChangingListener(wheelListener);
        
        // Scaling runs after every child view has been found, so the entire inflated tree is
        // resized in one pass.
        ViewScaler.scaleViewHierarchy(view, scale);

        return view;
    }

    /**
     * Buttons report 0, 1 and 2 from left to right. A tap on the close area reports onClose
     * without dismissing, so closing is left to the listener.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
              
            if (id == R.id.wheel_btn_left) {
                listener.onButtonClicked(0);

            } else if (id == R.id.wheel_btn_center) {
                listener.onButtonClicked(1);

            } else if (id == R.id.wheel_btn_right) {
                listener.onButtonClicked(2);

            } else if (id == R.id.wheel_rl_closeLayout) {
                listener.onClose();
            }
        }
    };

    private OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            int id = wheel.getId();

            // updateDays runs before the listener is called, so by then the month and day wheels
            // already hold their new ranges. The value reported is the wheel position, not the
            // number shown: with minValue 1950, picking 1990 reports 40.
            if(mode == 0 && (id == R.id.wheel_wv_left || id == R.id.wheel_wv_center)) {
            	updateDays();
            }
            
            if (id == R.id.wheel_wv_left) {
                listener.onWheelChanged(0, newValue);
                
                // mode 1: the right wheel follows the left wheel's selection
            	if(mode == 1){
            		// The right wheel gets the list for the new left position and jumps back to
            		// its first item.
            		populateRightWheel(newValue);
            	}

            } else if (id == R.id.wheel_wv_center)
                listener.onWheelChanged(1, newValue);

            else if (id == R.id.wheel_wv_right)
                listener.onWheelChanged(2, newValue);
        }
    };
    
    private void populateRightWheel(int position){
    	
        // position indexes dataList, so dataList needs an entry for every left-wheel position.
        AbstractWheelTextAdapter adapter = new ArrayWheelAdapter<>(context, dataList.get(position).toArray(new String[dataList.get(position).size()]));
        adapter.setItemResource(R.layout.wheel_item);
        adapter.setItemTextResource(R.id.wheel_item);
        rightWheel.setViewAdapter(adapter);
        rightWheel.setCurrentItem(0);
    } 

    /**
     * Values other than 0, 1 and 2 are ignored.
     */
    public void setButtonText(int whichButton, String text) {

        switch (whichButton) {
            case 0:
                leftButton.setText(text);
                break;

            case 1:
                centerButton.setText(text);
                break;

            case 2:
                rightButton.setText(text);
                break;
        }
    }

    public void setWheelData(int whichWheel, int defaultValue, int maxValue, int minValue) {

        AbstractWheelTextAdapter adapter = new NumericWheelAdapter(context, minValue, maxValue);
        adapter.setItemResource(R.layout.wheel_item);
        adapter.setItemTextResource(R.id.wheel_item);

        // Positions count from minValue, for example min 1950 and default 1990 give position 40.
        int defaultPosition = defaultValue - minValue;

        switch (whichWheel) {
            case 0:
                // Only the left wheel records the range and today's date that updateDays reads, so
                // wheel 0 should be set before the others.
                this.minValue = minValue;
            	this.maxValue = maxValue;
                
                Calendar c = Calendar.getInstance();
                currentMonth = c.get(Calendar.MONTH) + 1;
                currentDay = c.get(Calendar.DAY_OF_MONTH);
                leftWheel.setViewAdapter(adapter);
                leftWheel.setCurrentItem(defaultPosition);
                break;

            case 1:
                centerWheel.setViewAdapter(adapter);
                centerWheel.setCurrentItem(defaultPosition);
                break;

            case 2:
                rightWheel.setViewAdapter(adapter);
                rightWheel.setCurrentItem(defaultPosition);
                break;
        }

        // Runs after every call, in any mode, and replaces the center adapter with months and the
        // right adapter with days.
        updateDays();
    }
    
    public void setLeftWheel(List<String> data, int defaultPosition){

    	// A plain string list for the left wheel; dataList is left untouched.
    	WheelPickerDialog.ListWheelAdapter adapter = new WheelPickerDialog.ListWheelAdapter(context, data);
        leftWheel.setViewAdapter(adapter);
        leftWheel.setCurrentItem(defaultPosition);
    }

    public void setCascadeData(List<List<String>> data, List<String> leftWheelData, int leftWheelPosition, int rightWheelPosition){

        // The entries of data are matched to leftWheelData by index.
        dataList = data;

        WheelPickerDialog.TextListWheelAdapter adapterLeft = new WheelPickerDialog.TextListWheelAdapter(context, leftWheelData);
        leftWheel.setViewAdapter(adapterLeft);

        AbstractWheelTextAdapter adapterRight = new ArrayWheelAdapter<>(context, dataList.get(leftWheelPosition).toArray(new String[dataList.get(leftWheelPosition).size()]));
        adapterRight.setItemResource(R.layout.wheel_item);
        adapterRight.setItemTextResource(R.id.wheel_item);

        // Both adapters are installed before the positions are set, so each position applies to
        // the new items.
        rightWheel.setViewAdapter(adapterRight);

        leftWheel.setCurrentItem(leftWheelPosition);
        rightWheel.setCurrentItem(rightWheelPosition);
    }
    
    public void setCurrentItems(int whichWheel, int currentPosition) {
    	
    	// Scrolling is stopped on all three wheels before one of them is moved.
    	leftWheel.stopScrolling();
    	centerWheel.stopScrolling();
    	rightWheel.stopScrolling();
    	
        switch (whichWheel) {
            case 0:
                leftWheel.setCurrentItem(currentPosition);
                break;

            case 1:
                centerWheel.setCurrentItem(currentPosition);
                break;

            case 2:
                rightWheel.setCurrentItem(currentPosition);
                break;
        }
    }
    
    /**
     * Treats the left wheel as year (minValue + position), the center as month position 0 to 11
     * and the right as day position. Every position that falls outside the new range is clamped to
     * the last valid one.
     */
    void updateDays() {
    	
        Calendar calendar = Calendar.getInstance();
        
        // True only when the newest year, maxValue, is selected; months and days then stop at
        // today.
        if(maxValue == minValue + leftWheel.getCurrentItem()){
        	AbstractWheelTextAdapter monthAdapter = new NumericWheelAdapter(context, 1, currentMonth);
            monthAdapter.setItemResource(R.layout.wheel_item);
            monthAdapter.setItemTextResource(R.id.wheel_item);
            centerWheel.setViewAdapter(monthAdapter);
            
            int currentCenterWheelPosition = centerWheel.getCurrentItem();
            // Month positions are zero-based, so currentMonth 5 allows positions 0 to 4.
            int maxCenterWheel = currentMonth-1;

            int smallerCenterWheel = Math.min(maxCenterWheel, currentCenterWheelPosition);
            // A position already inside the range is set again with animation; one at or past the
            // last month is placed there directly.
            if(smallerCenterWheel != maxCenterWheel)
            	centerWheel.setCurrentItem(smallerCenterWheel, true);
            else
            	centerWheel.setCurrentItem(smallerCenterWheel);

            // Uses the month position after clamping, so choosing the newest year while a later
            // month is selected lands on the current month and limits its days.
            if(currentMonth == centerWheel.getCurrentItem()+1){
            	
            	int currentRightWheelPosition = rightWheel.getCurrentItem();
                // For example, with currentDay 10 and right position 20 the day clamps to position
                // 9, which is day 10.
                int maxRightWheel = currentDay-1;

                int smallerRightWheel = Math.min(maxRightWheel, currentRightWheelPosition);
                
                Logger.debug("CurrentDay : "+smallerRightWheel+" MaxDay : "+currentDay+" Right : "+rightWheel.getCurrentItem());
                
            	AbstractWheelTextAdapter dayAdapter = new NumericWheelAdapter(context, 1, currentDay);
                dayAdapter.setItemResource(R.layout.wheel_item);
                dayAdapter.setItemTextResource(R.id.wheel_item);
                rightWheel.setViewAdapter(dayAdapter);
                
                if(smallerRightWheel != maxRightWheel){
                	rightWheel.stopScrolling();
                	rightWheel.setCurrentItem(smallerRightWheel, true);
                }
                else{
                	rightWheel.setCurrentItem(smallerRightWheel);
                }
            }else{
            	// Calendar.MONTH is zero-based like the center position, so the position is used
            	// as it is.
            	calendar.set(Calendar.YEAR, minValue + leftWheel.getCurrentItem());
                calendar.set(Calendar.MONTH, centerWheel.getCurrentItem());
                // Day 1 keeps the calendar inside the chosen month; if today's 31st were kept,
                // February would roll over into March before the maximum is read.
                calendar.set(Calendar.DAY_OF_MONTH, 1);

                rightWheel.stopScrolling();

                // For example, February 2023 gives 28, so a right position of 30 clamps to 27,
                // which is day 28.
                int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

                int currentPosition = rightWheel.getCurrentItem();
                int max = maxDays-1;

                int smaller = Math.min(max, currentPosition);

                Logger.debug("CurrentDay : "+smaller+" MaxDay : "+maxDays+" Right : "+rightWheel.getCurrentItem());

                AbstractWheelTextAdapter Adapter = new NumericWheelAdapter(context, 1, maxDays);
                Adapter.setItemResource(R.layout.wheel_item);
                Adapter.setItemTextResource(R.id.wheel_item);
                rightWheel.setViewAdapter(Adapter);

                rightWheel.setCurrentItem(smaller, true);
            }
            
        }else{

            // Any other year allows every month, so the day count comes from the selected year and
            // month alone.
            calendar.set(Calendar.YEAR, minValue + leftWheel.getCurrentItem());
            calendar.set(Calendar.MONTH, centerWheel.getCurrentItem());
            calendar.set(Calendar.DAY_OF_MONTH, 1);

            rightWheel.stopScrolling();

            int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

            int currentPosition = rightWheel.getCurrentItem();
            int max = maxDays-1;

            int smaller = Math.min(max, currentPosition);

            Logger.debug("CurrentDay : "+smaller+" MaxDay : "+maxDays+" Right : "+rightWheel.getCurrentItem());

            AbstractWheelTextAdapter adapter = new NumericWheelAdapter(context, 1, maxDays);
            adapter.setItemResource(R.layout.wheel_item);
            adapter.setItemTextResource(R.id.wheel_item);
            rightWheel.setViewAdapter(adapter);

            rightWheel.setCurrentItem(smaller, true);
            
            // The month adapter is reset after the days are computed; the center position read
            // above stays valid because 1 to 12 covers every month.
            AbstractWheelTextAdapter monthAdapter = new NumericWheelAdapter(context, 1, 12);
            monthAdapter.setItemResource(R.layout.wheel_item);
            monthAdapter.setItemTextResource(R.id.wheel_item);
            centerWheel.setViewAdapter(monthAdapter);
        }
    }

    /**
     * Wraps the library's numeric adapter so that each newly inflated item view is scaled by the
     * dialog's scale; recycled views are reused as they are, and an index out of range yields
     * null.
     */
    private class NumericWheelAdapter extends kankan.wheel.widget.adapters.NumericWheelAdapter {

        public NumericWheelAdapter(Context context, int minValue, int maxValue) {
            super(context, minValue, maxValue);
        }

        @Override
        public View getItem(int index, View view, ViewGroup parent) {

            if (index >= 0 && index < getItemsCount()) {

                if (view == null) {
                    view = inflater.inflate(R.layout.wheel_item, parent, false);
                    ViewScaler.scaleViewHierarchy(view, scale);
                }

                TextView textView = view.findViewById(R.id.wheel_item);

                if (textView != null) {
                    CharSequence text = getItemText(index);
                    textView.setText(text == null ? "" : text);

                    // configureTextView, which sets sans-serif below, runs only when no item
                    // layout resource id is set.
                    if (itemResourceId == -1) {
                        configureTextView(textView);
                    }

                }

                return view;
            }
            return null;
        }

        @Override
        protected void configureTextView(TextView view) {
            super.configureTextView(view);

            view.setTypeface(Typeface.SANS_SERIF);
        }

    }

    /**
     * The same scaled item rendering as the numeric adapter, applied to an array; it is used for
     * the right wheel in cascade mode.
     */
    private class ArrayWheelAdapter<T> extends kankan.wheel.widget.adapters.ArrayWheelAdapter<T> {
        public ArrayWheelAdapter(Context context, T[] items) {
            super(context, items);
        }

        @Override
        public View getItem(int index, View view, ViewGroup parent) {

            if (index >= 0 && index < getItemsCount()) {

                if (view == null) {
                    view = inflater.inflate(R.layout.wheel_item, parent, false);
                    ViewScaler.scaleViewHierarchy(view, scale);
                }

                TextView textView = view.findViewById(R.id.wheel_item);

                if (textView != null) {
                    CharSequence text = getItemText(index);
                    textView.setText(text == null ? "" : text);

                    if (itemResourceId == -1) {
                        configureTextView(textView);
                    }
                }

                return view;
            }
            return null;
        }
    }

    /**
     * Shows a List<String> with scaled item views; setLeftWheel installs it.
     */
    private class ListWheelAdapter extends AbstractWheelTextAdapter {
        // Items
        private List<String> items;

        /**
         * Constructor
         */
        protected ListWheelAdapter(Context context, List<String> items) {
            super(context, R.layout.wheel_item, 0);
            setItemTextResource(R.id.wheel_item);
            this.items = items;
        }

        @Override
        public View getItem(int index, View view, ViewGroup parent) {

        	if (index >= 0 && index < getItemsCount()){ 

                if (view == null) {
                    view = inflater.inflate(R.layout.wheel_item, parent, false);
                    ViewScaler.scaleViewHierarchy(view, scale);
                }

                TextView textView = view.findViewById(R.id.wheel_item);

                if (textView != null) {
                    CharSequence text = getItemText(index);
                    textView.setText(text == null ? "" : text);

                    if (itemResourceId == -1) {
                        configureTextView(textView);
                    }

                }
                return view;

            }

            return null;
        }

        @Override
        public int getItemsCount() {
            return items.size();
        }

        protected CharSequence getItemText(int index) {
            return items.get(index);
        }
    }

    /**
     * Built like ListWheelAdapter; setCascadeData installs it for the left wheel.
     */
    private class TextListWheelAdapter extends AbstractWheelTextAdapter {
        // Items
        private List<String> items;

        /**
         * Constructor
         */
        protected TextListWheelAdapter(Context context, List<String> items) {
            super(context, R.layout.wheel_item, 0);
            setItemTextResource(R.id.wheel_item);
            this.items = items;
        }

        @Override
        public View getItem(int index, View view, ViewGroup parent) {

            if (index >= 0 && index < getItemsCount()){

                if (view == null) {
                    view = inflater.inflate(R.layout.wheel_item, parent, false);
                    ViewScaler.scaleViewHierarchy(view, scale);
                }

                TextView textView = view.findViewById(R.id.wheel_item);

                if (textView != null) {
                    CharSequence text = getItemText(index);
                    textView.setText(text == null ? "" : text);

                    if (itemResourceId == -1) {
                        configureTextView(textView);
                    }

                }
                return view;

            }
            return null;
        }

        @Override
        public int getItemsCount() {
            return items.size();
        }

        protected CharSequence getItemText(int index) {
            return items.get(index);
        }
    }

    /**
     * The three private setters are called only from newInstance.
     */
    private void setContext(Context context) {
        this.context = context;
    }

    private void setShowListener(DialogInterface.OnShowListener listener) {
        this.showListener = listener;
    }

    private void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Must be called before any tap, wheel change or cancel, since each of those calls the
     * listener without a null check.
     */
    public void setListener(WheelListener listener) {
        this.listener = listener;
    }
}
