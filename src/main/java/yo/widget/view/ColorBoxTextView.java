/*
 * Horizontal row showing a color swatch next to a label. Every constructor inflates the same
 * layout, so the swatch color and the text can be set once construction completes.
 */
package yo.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import yo.app.R;

public class ColorBoxTextView extends LinearLayout {
    private ColorBoxView colorBox;
    private TextView textView;

    public ColorBoxTextView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Inflates with attachToRoot true, so the layout's children become children of this
     * LinearLayout. Both lookups depend on that layout having the color_box and text_view ids.
     */
    private void initViews() {
        setOrientation(HORIZONTAL);
        LayoutInflater inFlater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inFlater.inflate(R.layout.color_text_view, this, true);
        colorBox = (ColorBoxView) findViewById(R.id.color_box);
        textView = (TextView) findViewById(R.id.text_view);
    }

    public void setBoxColor(int color) {
        colorBox.setColor(color);
    }

    public void setText(String value) {
        textView.setText(value);
    }

    public ColorBoxTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ColorBoxTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }
}
