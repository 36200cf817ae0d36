package app.ui.text;

import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ClickableTextKt {
    /**
     * Underlines the whole text, start 0 to its length, and makes the entire view clickable, not
     * just the span.
     */
    public static final void setClickableText(TextView textView, CharSequence value, Function1<? super View, Unit> listener) {
        SpannableString spannableString = new SpannableString(value);
        int start = 0;
        int end = spannableString.length();
        int flags = 0;
        UnderlineSpan span = new UnderlineSpan();
        // Flags 0 leaves span expansion at the platform default.
        spannableString.setSpan(span, start, end, flags);
        textView.setText(spannableString);
        textView.setOnClickListener(new ClickListener(listener));
    }
}
