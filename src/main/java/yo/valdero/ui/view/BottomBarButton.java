/*
 * Compound bottom-bar button: a vertical, centred LinearLayout that inflates an icon and a caption
 * into itself and exposes setters for them. Every constructor runs the same initialisation, so
 * both child views exist before any setter is called.
 */
package yo.valdero.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import yo.app.R;

public class BottomBarButton extends LinearLayout {
    private TextView caption;
    private ImageView imageView;

    public BottomBarButton(Context context) {
        super(context);
        initViews();
    }

    public BottomBarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BottomBarButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        setGravity(Gravity.CENTER);
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true as the last argument attaches the inflated children directly to this
        // layout, with no extra wrapper.
        inflater.inflate(R.layout.bottom_bar_button, this, true);

        imageView = (ImageView) findViewById(R.id.image);
        caption = (TextView) findViewById(R.id.caption);

        // Children may draw outside their own bounds instead of being clipped.
        setClipChildren(false);
    }

    /**
     * Loads the resource as a vector drawable using the current theme. The cast requires the
     * layout's image view to be an AppCompatImageView.
     */
    public void setButtonDrawable(int resourceID) {
        ((AppCompatImageView)imageView).setImageDrawable(VectorDrawableCompat.create(getContext().getResources(), resourceID, getContext().getTheme()));
    }

    public void setButtonDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    public void setCaption(String captionText)
    {
        caption.setText(captionText);
        // A null or empty caption hides the text view entirely, leaving only the icon.
        caption.setVisibility((captionText==null || TextUtils.isEmpty(captionText))? View.GONE : View.VISIBLE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The icon's enabled state follows the button, so state-dependent drawables change with
        // it.
        imageView.setEnabled(enabled);
    }
}
