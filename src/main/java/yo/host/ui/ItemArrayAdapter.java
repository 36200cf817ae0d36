/*
 * Array adapter over label and value pairs, built from an array or a list, with a chosen layout
 * and text view id.
 */
package yo.host.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class ItemArrayAdapter extends ArrayAdapter<ItemArrayAdapter.Item> {

    public ItemArrayAdapter (Context context, int resource, int textViewResourceId, Item[] items) {
        super(context, resource, textViewResourceId, items);
    }

    public ItemArrayAdapter(Context context, int resource, int textViewResourceId, List<Item> items) {
        super(context, resource, textViewResourceId, items);
    }

    public static class Item{
        public String label;
        public String value;
        public Item(String label, String value){
            this.label = label;
            this.value = value;
        }

        /**
         * ArrayAdapter sets each row's text from toString, so the label is shown while value stays
         * available to the caller.
         */
        @Override
        public String toString(){
            return label;
        }

    }
}
