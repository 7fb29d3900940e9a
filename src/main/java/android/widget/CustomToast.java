/*
 * Builds a centered toast whose view is inflated from a layout the caller chooses, which must
 * contain the ids text and container.
 */
package android.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.raltenix.drumsequencer.R;

public class CustomToast extends Toast {

    private CustomToast(Context context) {
        super(context);
    }

    /**
     * The message goes into text and the container gets the scale_in_short animation. Gravity is
     * center with no offset, and duration is passed through as given.
     */
    public static CustomToast makeText(Context context, CharSequence message, int duration, int resourceID) {
        CustomToast result = new CustomToast(context);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(resourceID, null);
        TextView text = (TextView) view.findViewById(R.id.text);
        text.setText(message);
        View container = view.findViewById(R.id.container);
        container.startAnimation(AnimationUtils.loadAnimation(context,
                R.anim.scale_in_short));
        result.setView(view);
        result.setDuration(duration);
        result.setGravity(Gravity.CENTER, 0, 0);
        return result;
    }
}
