/*
 * Turns a small tag markup into a tree of MarkupNode objects and renders that tree into a
 * SpannableStringBuilder. parse splits the string into text and tag nodes with regular
 * expressions. applySpans walks the nodes in order and appends their text. Each tag node gets a
 * copy of its parent's SpanStyle plus its own change, so nested tags combine. Tag names match
 * case-insensitively, and link nodes become LinkSpan objects that report their href to the given
 * LinkListener.
 */
package app.util;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class HtmlParser {
	/**
	 * Matches a tag, its optional attributes and a lazy body up to the closing tag of the same
	 * name. Nested tags with the same name end at the first closer. Unclosed tags stay as text.
	 */
	public static final Pattern TAG_PATTERN = Pattern.compile("<([a-zA-Z][a-zA-Z0-9]*)(?:\\s+([^>]*))?>([\\s\\S]*?)</\\1>", Pattern.DOTALL);
	/**
	 * Reads name=value pairs whose value is in single or double quotes and contains neither quote;
	 * unquoted values are skipped. Example: href='x' value="3" gives two entries.
	 */
	public static final Pattern ATTR_PATTERN = Pattern.compile("([a-zA-Z-]+)\\s*=\\s*[\"']([^\"']*)[\"']");
	public static final int RED_COLOR = Color.parseColor("#FFFF3B30");
	public static final int BLUE_COLOR = Color.parseColor("#FF0778FB");

	/**
	 * Splits text into text and tag nodes, parsing tag bodies recursively. Example: "a<b>x</b>c"
	 * gives "a", b["x"], "c". An empty string gives an empty list.
	 */
	public static ArrayList parse(String text) {
		ArrayList nodes = new ArrayList<>();
		int i = 0;
		while (i < text.length()) {
			// The matcher runs on the rest of the string, so its offsets are relative to i and are
			// shifted by i below.
			Matcher matcher = TAG_PATTERN.matcher(text.substring(i));
			if (matcher.find()) {
				if (matcher.start() > 0) {
					nodes.add(new MarkupNode(text.substring(i, matcher.start() + i)));
				}
				String tag = matcher.group(1);
				// Group 2 is null when nothing but the name sits inside the opening tag.
				String attributeText = matcher.group(2);
				HashMap attributes = new HashMap<>();
				if (!TextUtils.isEmpty(attributeText)) {
					Matcher attributeMatcher = ATTR_PATTERN.matcher(attributeText);
					while (attributeMatcher.find()) {
						attributes.put(attributeMatcher.group(1), attributeMatcher.group(2));
					}
				}
				nodes.add(new MarkupNode(tag, attributes, parse(matcher.group(3))));
				i += matcher.end();
			} else if (i < text.length()) {
				// With no further tag, the remaining text becomes one node and parsing ends.
				nodes.add(new MarkupNode(text.substring(i)));
				return nodes;
			} else {
				return nodes;
			}
		}
		return nodes;
	}

	/**
	 * Appends each node's text to builder and sets its spans over the range that node produced.
	 * parentStyle is never changed, since each node works on its own copy.
	 */
	public static void applySpans(List<MarkupNode> list, SpannableStringBuilder builder, SpanStyle parentStyle, LinkListener linkListener) {
		for (MarkupNode markupNode : list) {
			int start = builder.length();
			SpanStyle style = new SpanStyle(parentStyle);
			String tag = markupNode.tag;
			if (tag != null) {
				HashMap attributes = markupNode.attributes;
				// Unknown tags add no style and still render their children.
				switch (tag.toLowerCase()) {
					case "b":
						style.bold = true;
						break;
					case "i":
						style.italic = true;
						break;
					case "u":
						style.underline = true;
						break;
					case "red":
						style.color = RED_COLOR;
						break;
					case "blue":
						style.color = BLUE_COLOR;
						break;
					case "link":
						style.color = BLUE_COLOR;
						if (attributes != null && attributes.containsKey("href")) {
							style.url = (String) attributes.get("href");
						}
						break;
					case "size":
						if (attributes != null && attributes.containsKey("value")) {
							try {
								// The size goes to AbsoluteSizeSpan as pixels. A value that is not
								// an integer falls back to 14, and a missing value keeps the
								// inherited size.
								style.size = Integer.parseInt((String) attributes.get("value"));
							} catch (NumberFormatException unused) {
								style.size = 14;
							}
						}
						break;
					case "color":
						if (attributes != null && attributes.containsKey("value")) {
							try {
								// An unparsable color falls back to black, and a missing value
								// keeps the inherited color.
								style.color = Color.parseColor((String) attributes.get("value"));
							} catch (IllegalArgumentException unused) {
								style.color = Color.BLACK;
							}
						}
						break;
				}
			}
			String text = markupNode.text;
			if (text != null) {
				builder.append(text);
			} else {
				List<MarkupNode> children = markupNode.children;
				if (children != null) {
					applySpans(children, builder, style, linkListener);
				}
			}
			int end = builder.length();
			// A node that adds no text, such as <b></b>, gets no spans. A node's spans are set
			// after those of its children.
			if (start < end) {
				// SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at the edges is not styled.
				if (!TextUtils.isEmpty(style.url)) {
					builder.setSpan(new LinkSpan(linkListener, style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				if (style.bold) {
					builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				if (style.italic) {
					builder.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				if (style.underline) {
					builder.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				Integer color = style.color;
				if (color != null) {
					builder.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				if (style.size > 0) {
					builder.setSpan(new AbsoluteSizeSpan(style.size), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
	}
}
