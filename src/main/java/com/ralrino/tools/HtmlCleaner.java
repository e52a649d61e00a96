/*
 * Normalizes edited HTML and extracts plain text from it. fixHtml wraps each br-separated segment
 * in a div and entity-escapes every non-ASCII character, while getText turns br tags into
 * newlines.
 */
package com.ralrino.tools;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import org.apache.commons.lang.StringEscapeUtils;
import org.jsoup.Jsoup;

public class HtmlCleaner {
	
	private static CharsetEncoder ascii = Charset.forName("US-ASCII").newEncoder();
	private static final String TEMP_BREAK_ALIAS = "#break_tag#";
	private static final String BREAK_PATTERN = "<\\s*br\\s*/?\\s*>";	
	
	public static String fixHtml(String content) {
		if (content == null) return "";
		content = content.replace("class=\"Apple-style-span\"", "");
		// Only the exact <br> is normalized before the split, so "a<br>b" becomes
		// <div>a</div><div>b</div>.
		content = content.replace("<br>", "<br/>");
		String[] divs = content.split("<br/>");
		content = "";
		String result = "";
		for (String div : divs) {
			content += "<div>" + div + "</div>";
		}
		char[] chars = content.toCharArray();
		for (char ch : chars) {
			if (ascii.canEncode(ch)) {
				result += ch;
			} else {
				result += StringEscapeUtils.escapeHtml(ch + "");
			}
		}
		return result;
	}	
	
	/**
	 * Извлекает текст из HTML, заменяя теги br на \n.
	 */
	public static String getText(String text) {
		// The placeholder outlives the whitespace collapsing in Jsoup's text(), which would
		// otherwise reduce newlines to spaces.
		return Jsoup.parse(text.replaceAll(BREAK_PATTERN, TEMP_BREAK_ALIAS)).text().replaceAll(TEMP_BREAK_ALIAS, "\n");
	}
	
}
