/*
 * A ClickableSpan that passes the url of its SpanStyle to the listener on click; with a null
 * listener a click does nothing.
 */
package app.util;

import android.text.style.ClickableSpan;
import android.view.View;

/* Custom ClickableSpan for link handling */
public final class LinkSpan extends ClickableSpan {
    public final LinkListener listener;
    public final SpanStyle style;

    public LinkSpan(LinkListener listener, SpanStyle style) {
        this.listener = listener;
        this.style = style;
    }

    @Override
    public final void onClick(View view) {
        if (this.listener != null) {
            this.listener.onLinkClick(this.style.url);
        }
    }
}
