/*
 * Binds each StringPair to a list row: the row title shows the pair's second value and the summary
 * shows its hint rendered as HTML. Recycled row views are reused instead of being inflated again.
 */
package yo.host.ui.location.properties;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import app.touch.StringPair;

import yo.app.R;

public class LocationListAdapter extends ArrayAdapter<StringPair> {
    private int layoutResource;
    private LayoutInflater inflater;

    public LocationListAdapter(Context context, int layoutResource, List<StringPair> items) {
        super(context, layoutResource, items);
        this.layoutResource = layoutResource;
        // The inflater is fetched once from the context and reused by every getView call.
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View v = view;
        // A null view means there is no recycled row, so one is inflated without attaching it,
        // because the ListView adds it itself.
        if (v == null) {
            v = inflater.inflate(layoutResource, parent, false);
        }
        StringPair item = getItem(position);
        ((TextView)v.findViewById(R.id.title)).setText(item.second);
        String hint = item.hint;
        // A null hint becomes an empty string, so Html.fromHtml gets a string and a reused row's
        // old summary is cleared.
        if (hint == null) hint = "";
        ((TextView)v.findViewById(R.id.summary)).setText(Html.fromHtml(hint));
        // The tag lets click handlers get the bound StringPair back from the row view.
        v.setTag(item);
        return v;
    }
}
