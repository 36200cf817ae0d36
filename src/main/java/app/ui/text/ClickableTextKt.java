/*
 * Makes a TextView look and act like a link. The given text is wrapped in a span that underlines
 * its full length and is shown in the view, and clicks anywhere on the view are routed to the
 * Kotlin listener through ClickListener.
 */
package app.ui.text;

import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ClickableTextKt {
    public static final void setClickableText(TextView textView, CharSequence value, Function1<? super View, Unit> listener) {
        SpannableString spannableString = new SpannableString(value);
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        textView.setText(spannableString);
        textView.setOnClickListener(new ClickListener(listener));
    }
}
