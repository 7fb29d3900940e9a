/*
 * Binds a list of ArrayAdapterColorData rows to views inflated from one layout resource, which
 * must hold the ids text1 and color, plus colorLabel for drop-down rows. The closed view shows the
 * label and a swatch tinted with the row's color string, and each drop-down row also shows the
 * color label. Both view methods reuse convertView when one is given and read the datas list by
 * position.
 */
package android.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;

import com.raltenix.drumsequencer.R;

import java.util.ArrayList;

/**
 * Adapter showing a label with a color swatch, and the color label in the drop down list.
 */
public class ArrayAdapterColor extends ArrayAdapter<ArrayAdapterColorData> {

    /**
     * Activity whose layout inflater builds new rows in both view methods.
     */
    private Activity context;
    private int resource;
    private ArrayList<ArrayAdapterColorData> datas;

    public ArrayAdapterColor(Activity context, int resource, ArrayList<ArrayAdapterColorData> datas) {
        super(context, resource, R.id.text1, datas);
        this.context = context;
        this.resource = resource;
        this.datas = datas;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = context.getLayoutInflater().inflate(resource, parent, false);
        }
        ArrayAdapterColorData item = datas.get(position);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse; for
        // example, "#FF0000" tints the swatch red.
        view.findViewById(R.id.color).getBackground().setColorFilter(Color.parseColor(item.getColor()), PorterDuff.Mode.SRC);
        ((TextView) view.findViewById(R.id.text1)).setText(item.getLabel());
        ((TextView) view.findViewById(R.id.colorLabel)).setText(item.getColorLabel());
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ArrayAdapterColorData item = datas.get(position);
        View view = convertView;
        if (view == null) {
            view = context.getLayoutInflater().inflate(resource, parent, false);
        }
        ((TextView) view.findViewById(R.id.text1)).setText(item.getLabel());
        view.findViewById(R.id.color).getBackground().setColorFilter(Color.parseColor(item.getColor()), PorterDuff.Mode.SRC);
        return view;
    }
}
