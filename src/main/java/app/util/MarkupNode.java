package app.util;

import java.util.HashMap;
import java.util.List;

/**
 * A node is either text (text set, everything else null) or a tag (text null). Consumers test text
 * first.
 */
public final class MarkupNode {
    /* Tag name for tag nodes */
    public final String tag;
    /* Plain text for text nodes */
    public final String text;
    /* Attributes for tag nodes */
    public final HashMap attributes;
    /* Children for tag nodes */
    public final List children;

    public MarkupNode(String text) {
        this.tag = null;
        this.text = text;
        this.attributes = null;
        this.children = null;
    }

    public MarkupNode(String tag, HashMap attributes, List children) {
        this.tag = tag;
        this.text = null;
        this.attributes = attributes;
        this.children = children;
    }
}
