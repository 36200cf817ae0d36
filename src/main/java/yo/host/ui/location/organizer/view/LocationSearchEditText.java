/*
 * Lets an owner register one listener, replaced on each set call, that receives the field and its
 * current text. The listener is called from the pre-input-method key hook, before the input method
 * acts on the key.
 */
package yo.host.ui.location.organizer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Edit text that reports the back key released while the keyboard is shown.
 */
public class LocationSearchEditText extends AppCompatEditText {

    public static abstract class ImeBackListener {
        public abstract void onImeBack(LocationSearchEditText ctrl, String text);
    }

    /**
     * Null until a listener is set; while it is null, back releases are not reported.
     */
    private ImeBackListener imeBackListener;

    public LocationSearchEditText(Context context) {
        super(context);
    }

    public LocationSearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocationSearchEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release of the back key is reported, so a press-and-release pair calls the
        // listener once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (imeBackListener != null) {
                imeBackListener.onImeBack(this, getText().toString());
            }
        }
        // The listener cannot stop the key: in every case the event goes on to dispatchKeyEvent
        // and that result is returned.
        return super.dispatchKeyEvent(event);
    }

    public void setOnEditTextImeBackListener(ImeBackListener listener) {
        imeBackListener = listener;
    }
}
