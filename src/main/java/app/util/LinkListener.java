package app.util;

/* Link click listener interface */
public interface LinkListener {
    /**
     * Called by LinkSpan with the href of a link tag.
     */
    void onLinkClick(String url);
}
