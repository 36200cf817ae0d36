/*
 * A SwitchCompat subclass that adds no behaviour; its two constructors let it be created in code
 * and inflated from layout XML.
 */
package yo.lib.android.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * The app's on/off switch with a label, used in settings and configuration screens.
 */
public class YoSwitch extends SwitchCompat {

    public YoSwitch(Context context) {
        super(context);
    }

    public YoSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
