package app.util;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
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
	 * name. Flag 32 is DOTALL. Nested tags with the same name end at the first closer. Unclosed
	 * tags stay as text.
	 */
	public static final Pattern TAG_PATTERN = Pattern.compile("<([a-zA-Z][a-zA-Z0-9]*)(?:\\s+([^>]*))?>([\\s\\S]*?)</\\1>", 32);
	/**
	 * Values may be single or double quoted but cannot contain either quote.
	 */
	public static final Pattern ATTR_PATTERN = Pattern.compile("([a-zA-Z-]+)\\s*=\\s*[\"']([^\"']*)[\"']");
	public static final int RED_COLOR = Color.parseColor("#FFFF3B30");
	public static final int BLUE_COLOR = Color.parseColor("#FF0778FB");

	/**
	 * Splits str into text and tag nodes, parsing tag bodies recursively. Example: "a<b>x</b>c"
	 * gives "a", b["x"], "c". An empty string gives an empty list.
	 */
	public static ArrayList parse(String str) {
		ArrayList arrayList = new ArrayList<>();
		int i = 0;
		while (i < str.length()) {
			Matcher matcher = TAG_PATTERN.matcher(str.substring(i));
			if (matcher.find()) {
				if (matcher.start() > 0) {
					// Match offsets are relative to the substring, so i is added back.
					arrayList.add(new MarkupNode(str.substring(i, matcher.start() + i)));
				}
				String group = matcher.group(1);
				String group2 = matcher.group(2);
				HashMap hashMap = new HashMap<>();
				if (!TextUtils.isEmpty(group2)) {
					Matcher matcher2 = ATTR_PATTERN.matcher(group2);
					while (matcher2.find()) {
						hashMap.put(matcher2.group(1), matcher2.group(2));
					}
				}
				arrayList.add(new MarkupNode(group, hashMap, parse(matcher.group(3))));
				i += matcher.end();
			} else if (i < str.length()) {
				arrayList.add(new MarkupNode(str.substring(i)));
				return arrayList;
			} else {
				return arrayList;
			}
		}
		return arrayList;
	}

	/**
	 * Each node gets a copy of the inherited style, changes it by tag, and appends its text or
	 * children. Spans are then set over the range it appended, so outer styles cover inner text.
	 */
	public static void applySpans(List<MarkupNode> list, SpannableStringBuilder spannableStringBuilder, SpanStyle spanStyle, LinkListener linkListener) {
		for (MarkupNode markupNode : list) {
			int length = spannableStringBuilder.length();
			SpanStyle spanStyle2 = new SpanStyle(spanStyle);
			String str = markupNode.tag;
			if (str != null) {
				HashMap hashMap = markupNode.attributes;
				String lowerCase = str.toLowerCase();
				char c = 65535;
				// A switch on hashCode with equals checks against collisions. Unknown tags keep c
				// at 65535, add no style, and still render their children.
				switch (lowerCase.hashCode()) {
					case 98:
						if (lowerCase.equals("b")) {
							c = 0;
							break;
						} else {
							break;
						}
					case 105:
						if (lowerCase.equals("i")) {
							c = 1;
							break;
						} else {
							break;
						}
					case 112785:
						if (lowerCase.equals("red")) {
							c = 3;
							break;
						} else {
							break;
						}
					case 117:
						if (lowerCase.equals("u")) {
							c = 2;
							break;
						} else {
							break;
						}
					case 3027034:
						if (lowerCase.equals("blue")) {
							c = 4;
							break;
						} else {
							break;
						}
					case 3321850:
						if (lowerCase.equals("link")) {
							c = 5;
							break;
						} else {
							break;
						}
					case 3530753:
						if (lowerCase.equals("size")) {
							c = 6;
							break;
						} else {
							break;
						}
					case 94842723:
						if (lowerCase.equals("color")) {
							c = 7;
							break;
						} else {
							break;
						}
				}
				switch (c) {
					case 0:
						spanStyle2.bold = true;
						break;
					case 1:
						spanStyle2.italic = true;
						break;
					case 2:
						spanStyle2.underline = true;
						break;
					case 3:
						spanStyle2.color = RED_COLOR;
						break;
					case 4:
						spanStyle2.color = BLUE_COLOR;
						break;
					case 5:
						spanStyle2.color = BLUE_COLOR;
						// A link without href is blue but not clickable.
						if (hashMap != null && hashMap.containsKey("href")) {
							spanStyle2.url = (String) hashMap.get("href");
						}
						break;
					case 6:
						if (hashMap != null && hashMap.containsKey("value")) {
							try {
								// The size is in pixels. An unparsable value gives 14, and a
								// missing value keeps the inherited size.
								spanStyle2.size = Integer.parseInt((String) hashMap.get("value"));
							} catch (NumberFormatException unused) {
								spanStyle2.size = 14;
							}
						}
						break;
					case 7:
						if (hashMap != null && hashMap.containsKey("value")) {
							try {
								spanStyle2.color = Color.parseColor((String) hashMap.get("value"));
							} catch (IllegalArgumentException unused2) {
								// -16777216 is opaque black.
								spanStyle2.color = -16777216;
							}
						}
						break;
				}
			}
			String str2 = markupNode.text;
			if (str2 != null) {
				spannableStringBuilder.append((CharSequence) str2);
			} else {
				List<MarkupNode> list2 = markupNode.children;
				if (list2 != null) {
					applySpans(list2, spannableStringBuilder, spanStyle2, linkListener);
				}
			}
			int length2 = spannableStringBuilder.length();
			// Nodes that appended nothing get no spans.
			if (length < length2) {
				if (!TextUtils.isEmpty(spanStyle2.url)) {
					// Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at the edges is not
					// styled.
					spannableStringBuilder.setSpan(new LinkSpan(linkListener, spanStyle2), length, length2, 33);
				}
				if (spanStyle2.bold) {
					spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), length, length2, 33);
				}
				if (spanStyle2.italic) {
					spannableStringBuilder.setSpan(new StyleSpan(Typeface.ITALIC), length, length2, 33);
				}
				if (spanStyle2.underline) {
					spannableStringBuilder.setSpan(new UnderlineSpan(), length, length2, 33);
				}
				Integer num = spanStyle2.color;
				if (num != null) {
					spannableStringBuilder.setSpan(new ForegroundColorSpan(num), length, length2, 33);
				}
				// A size of 0 means no size span, so the view's own text size applies.
				if (spanStyle2.size > 0) {
					spannableStringBuilder.setSpan(new AbsoluteSizeSpan(spanStyle2.size), length, length2, 33);
				}
			}
		}
	}
}
