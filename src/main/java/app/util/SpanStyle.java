/*
 * Style state for HtmlParser nodes. The copy constructor copies every field except url, so a
 * node's children start with no link.
 */
package app.util;

/* Holds style information for span */
public final class SpanStyle {
	public boolean bold = false;
	public boolean italic = false;
	public boolean underline = false;
	public Integer color = null;
	public int size = 0;
	public String url = null;

	public SpanStyle() {
	}

	public SpanStyle(SpanStyle spanStyle) {
		this.bold = spanStyle.bold;
		this.italic = spanStyle.italic;
		this.underline = spanStyle.underline;
		this.color = spanStyle.color;
		this.size = spanStyle.size;
	}
}
