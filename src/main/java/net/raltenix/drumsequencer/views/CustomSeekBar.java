/*
 * A RelativeLayout that works as a one- or two-axis slider, with a draggable indicator view and,
 * when an orientation is set, a track line. The attribute constructor reads the orientation and
 * tag-encoded layout names first, because init uses them to build or inflate the children. Touches
 * turn the finger position into 0-100 values held in valueX and valueY, and the listener gets Y
 * flipped. The indicator's layout params are then re-set to request a layout, and onLayout places
 * the indicator from the stored values. setSelection writes the same fields from outside.
 */
package net.raltenix.drumsequencer.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class CustomSeekBar extends RelativeLayout    {

    private int mIndicatorInitWidth, mIndicatorInitHeight, mLineInitWidth, mLineInitHeight;
    /**
     * -1 means no track line is created. 0 pins the indicator at the vertical centre, so it moves
     * horizontally, and 1 pins it at the horizontal centre.
     */
    private int mOrientation = -1;
    private String mIndicatorLayoutName = null, mLineLayoutName = null;
    private OnChangeListener changeListener;
    /**
     * Measured from the top edge, so 0 is the top. Listeners receive 100 - valueY.
     */
    private int valueX = 0; // 0 - 100
    private int valueY = 0; // 0 - 100
    private View mIndicator = null, mLine = null;

    public CustomSeekBar(Context context) {
        super(context);
        Log.d("CustomSeekBar", "CustomSeekBar CustomSeekBar context");

        init();
    }


    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Check params
        int count = attrs.getAttributeCount();

        for (int i = 0; i < count; i++) {
            String name = attrs.getAttributeName(i);
            String value = attrs.getAttributeValue(i);

            if (name.equals("orientation")) {
                // Integer.parseInt throws NumberFormatException on any non-integer value.
                mOrientation = Integer.parseInt(value);
            }
            else if (name.equals("tag")) {
                // Expected form is "indicatorLayout:name|lineLayout:name". Entries that do not
                // split into exactly two parts on ':' are skipped.
                String[] values = value.split("\\|");
                for (String v : values) {
                    String[] keyValue = v.split(":");

                    if(keyValue.length != 2)
                        continue;

                    if (keyValue[0].equals("indicatorLayout")) {
                        mIndicatorLayoutName = keyValue[1];
                    }
                    if (keyValue[0].equals("lineLayout")) {
                        mLineLayoutName = keyValue[1];
                    }
                }
            }
        }

        init();
    }

    /**
     * This constructor does not read attrs, so the orientation stays -1 and the default indicator
     * is used with no line.
     */
    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater no children are created.
        if(inflater == null)
            return;

        // Orientation
        if(mOrientation >= 0) {
            // Line
            if (mLineLayoutName == null) {
                mLine = new View(getContext());
                mLine.setBackgroundColor(Color.parseColor("#44000000"));
                // Only the width and height of these params are read later. The line is positioned
                // by hand in onLayout.
                RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(10, 10);
                mLine.setLayoutParams(llp);
            } else {
                // The layout is looked up by name in the app package. attachToRoot is false so the
                // params are generated for this parent before addView.
                mLine = inflater.inflate(getResources().getIdentifier(
                        mLineLayoutName, "layout", getContext().getPackageName()), this, false);
            }
            // These sizes are kept because onLayout places the children itself from them.
            mLineInitWidth = mLine.getLayoutParams().width;
            mLineInitHeight = mLine.getLayoutParams().height;
            super.addView(mLine);
        }
        // Indicator
        if(mIndicatorLayoutName == null) {
            mIndicator = new View(getContext());
            mIndicator.setBackgroundColor(Color.parseColor("#44000000"));
            RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(100, 100);
            mIndicator.setLayoutParams(llp);
        }
        else {
            mIndicator = inflater.inflate(getResources().getIdentifier(
                    mIndicatorLayoutName, "layout", getContext().getPackageName()), this, false);
        }
        mIndicatorInitWidth = mIndicator.getLayoutParams().width;
        mIndicatorInitHeight = mIndicator.getLayoutParams().height;
        super.addView(mIndicator);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The indicator travels over the view size minus its own size. Example: width 500 and
        // indicator 100 give contentWidth 400, so valueX 25 puts its left edge at 100 px.
        int contentWidth = getMeasuredWidth() - mIndicatorInitWidth;
        int contentHeight = getMeasuredHeight() - mIndicatorInitHeight;
        int valueToPixelX = (int)((float)contentWidth / 100f * (float)valueX);
        int valueToPixelY = (int)((float)contentHeight / 100f * (float)valueY);
        // Orientation 0 ignores valueY and centres the indicator vertically.
        if(mOrientation == 0)
            valueToPixelY = contentHeight / 2;
        if(mOrientation == 1)
            valueToPixelX = contentWidth / 2;
        mIndicator.layout(valueToPixelX, valueToPixelY, valueToPixelX + mIndicatorInitWidth,
                valueToPixelY + mIndicatorInitHeight);

        if(mLine != null) {
            // The default, used for orientations other than 0, is a vertical line centred
            // horizontally. It runs from half the indicator height to the height minus half the
            // indicator height, so its ends meet the indicator's centre at both extremes.
            int top_ = mIndicatorInitHeight / 2;
            int left_ = getMeasuredWidth() / 2 - mLineInitWidth / 2;
            // Orientation 0 swaps to a horizontal line centred vertically, running from half the
            // indicator width to the width minus that half.
            if(mOrientation == 0) {
                left_ = mIndicatorInitWidth / 2;
                top_ = getMeasuredHeight() / 2 - mLineInitHeight / 2;
            }
            int right_ = left_ + mLineInitWidth;
            if(mOrientation == 0)
                right_ = getMeasuredWidth() - mIndicatorInitWidth / 2;
            int bottom_ = getMeasuredHeight() - mIndicatorInitHeight / 2;
            if(mOrientation == 0)
                bottom_ = top_ + mLineInitHeight;
            mLine.layout(left_, top_,right_,bottom_);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are taken as given whatever the mode. Children are not measured here.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event);

        // 0 - 100
        int contentWidth = getWidth() - mIndicatorInitWidth;
        int contentHeight = getHeight() - mIndicatorInitHeight;
        // Half the indicator size is subtracted so the finger sits at the indicator's centre.
        // Example: width 500, indicator 100, touch x 300 gives 250 / 400 = 0.625, stored as 62.
        float x = event.getX() - (float)mIndicatorInitWidth/2f;
        float y = event.getY() - (float)mIndicatorInitHeight/2f;

        float valueX = x / (float)contentWidth;
        float valueY = y / (float)contentHeight;

        // Check maximum
        if(valueX > 1) valueX = 1;
        if(valueY > 1) valueY = 1;

        // Check minimum
        if(valueY < 0) valueY = 0;
        if(valueX < 0) valueX = 0;

        // The cast truncates, so 0.999 becomes 99 and only an exact 1 gives 100.
        this.valueX = (int)(valueX * 100f);
        this.valueY = (int)(valueY * 100f);
        // The locked axis is zeroed, so for orientation 0 the listener always gets Y = 100.
        if(mOrientation == 0)
            this.valueY=0;
        if(mOrientation == 1)
            this.valueX=0;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true on down lets this view receive the following move and up events.
                result=true;
                if(changeListener != null)
                    changeListener.OnChange(this, this.valueX, 100 - this.valueY);
                break;
            case MotionEvent.ACTION_UP:
                // On release the final value goes to OnChange and then to OnChanged.
                result=false;
                performClick();
                if(changeListener != null) {
                    changeListener.OnChange(this, this.valueX, 100 - this.valueY);
                    changeListener.OnChanged(this, this.valueX, 100 - this.valueY);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                result=true;
                if(changeListener != null)
                    changeListener.OnChange(this, this.valueX, 100 - this.valueY);
                break;
            default:
                result=false;
                break;
        }

        // Setting the same params again requests a layout, and onLayout moves the indicator to the
        // new values.
        if(mIndicator != null) {
            // Refresh Layout
            RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) mIndicator.getLayoutParams();
            mIndicator.setLayoutParams(llp);
        }

        return result;
    }

    /**
     * valueY is taken with 0 at the bottom, as listeners receive it, and stored inverted. Neither
     * value is clamped to 0-100.
     */
    public void setSelection(int valueX, int valueY) {
        this.valueX = valueX;
        this.valueY = (100 - valueY);

        if(mIndicator != null) {
            // Refresh Layout
            RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) mIndicator.getLayoutParams();
            mIndicator.setLayoutParams(llp);
        }
    }

    @Override
    public boolean performClick() {
        // Calls the super implementation, which generates an AccessibilityEvent
        // and calls the onClick() listener on the view, if any
        super.performClick();

        // Reports the click as handled whatever the super call returned.
        return true;
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.changeListener = listener;
    }

    /**
     * OnChange fires on down, move and up, and OnChanged only on up.
     */
    public interface OnChangeListener {
        public void OnChange(CustomSeekBar sender, int valueX, int valueY);
        public void OnChanged(CustomSeekBar sender, int valueX, int valueY);
    }
}
