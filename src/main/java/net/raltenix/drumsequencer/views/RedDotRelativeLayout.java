/*
 * A RelativeLayout that inflates a dot image and, on each touch-down, moves the dot to the touch
 * point and plays a one-second scale-out animation. init starts with the dot already in its
 * faded-out state and raises the view's elevation on Lollipop and later so it draws above other
 * views. onTouchEvent returns false for every event, so the view never consumes a touch.
 */
package net.raltenix.drumsequencer.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.raltenix.drumsequencer.R;

public class RedDotRelativeLayout extends RelativeLayout {

    private final LayoutInflater mInflater;
    private ImageView dotImageView;

    public RedDotRelativeLayout(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public RedDotRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public RedDotRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init();
    }

    private void init()
    {
        // attachToRoot true adds the inflated children to this layout, which is why findViewById
        // can locate the dot right after.
        mInflater.inflate(R.layout.red_dot_relative_layout, this, true);

        dotImageView = (ImageView)findViewById(R.id.dotImageView);

        // Set Z Translation
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A high elevation keeps the layout drawn above lower-elevation siblings.
            this.setElevation(1000f);
        }

        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_scale_out);
        // Zero duration with fill-after applies the animation's end state at once, so the dot
        // starts invisible.
        animation.setDuration(0);
        animation.setFillAfter(true);
        dotImageView.startAnimation(animation);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction() )
        {
            case MotionEvent.ACTION_DOWN:
                // The dot is laid out directly, centred on the touch point using its measured
                // size, instead of through layout params.
                dotImageView.layout(
                        (int) event.getX() - dotImageView.getMeasuredWidth() / 2,
                        (int) event.getY() - dotImageView.getMeasuredHeight() / 2,
                        (int) event.getX() + dotImageView.getMeasuredWidth() / 2,
                        (int) event.getY() + dotImageView.getMeasuredHeight() / 2);

                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.scale_out);
                // Fill-after keeps the dot in the animation's final state until the next touch
                // restarts it.
                animation.setDuration(1000);
                animation.setFillAfter(true);
                dotImageView.startAnimation(animation);

                break;

            case MotionEvent.ACTION_UP:
                performClick();
                break;

            default:
                break;
        }

        // False leaves the event unconsumed, so it can reach views beneath.
        return false;
    }

    @Override
    public boolean performClick() {
        // Calls the super implementation, which generates an AccessibilityEvent
        // and calls the onClick() listener on the view, if any
        super.performClick();

        // Reports the click as handled whatever the super call returned.
        return true;
    }
}
