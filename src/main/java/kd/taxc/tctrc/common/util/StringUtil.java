/*
 * Extends commons-lang StringUtils with helpers that pull ${...} placeholder names out of text,
 * pad values to a fixed width on either side, hash case- and space-normalized text through
 * MD5.md5, and show numeric strings with thousands separators through
 * TemplateUtils.formatMicrometer.
 */
package kd.taxc.tctrc.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class StringUtil extends StringUtils {

	private static Pattern REGEX_PATTERN;
	
	static{
		// Group 1 captures everything between "${" and the next "}", so a name can't contain a
		// closing brace.
		REGEX_PATTERN = Pattern.compile("\\$\\{([^}]*)\\}");
	}
	
	
	/**
	 * Joins the placeholder names with commas, e.g. "a ${x} b ${y}" gives "x,y". Blank text, or
	 * text with no placeholder, comes back unchanged.
	 */
	public static String getMatchContent(String content) {
		if (StringUtils.isBlank(content)) {
			return content;
		}
		Matcher matcher = REGEX_PATTERN.matcher(content);
		StringBuilder info = new StringBuilder();
		while (matcher.find()) {
			info.append(matcher.group(1));
			info.append(',');
		}
		if (info.length() > 0){
			info.deleteCharAt(info.length()-1);
		} else {
			info.append(content);
		}
		return info.toString();
	}
	
	/**
	 * @Description 给字符串左边填充字符
	 * **/
	public static String fillCharAtLeft(Object obj, int length, char fillChar){
		return fillCharByPosition(obj, length, fillChar, "left");
	}
	
	/**
	 * @Description 给字符串右边填充字符
	 * **/
	public static String fillCharAtRight(Object obj, int length, char fillChar){
		return fillCharByPosition(obj, length, fillChar, "right");
	}
	
	public static String fillCharByPosition(Object obj, int length, char fillChar, String type){
		if (EmptyCheckUtils.isEmpty(obj)) {
			return String.valueOf(obj);
		}
		String str = String.valueOf(obj);
		// The width check uses the trimmed text, but the fill count uses the full length.
		if (str.trim().length() >= length) {
			return str;
		}
		StringBuilder sb = new StringBuilder();
		// E.g. "12" with length 5 and '0' gives three fill characters: "00012" for "left", and
		// "12000" for any other type.
		int fillLength = length - str.length();
		for(int i = 0;i < fillLength; i++) {
			sb.append(fillChar);
		}
		return "left".equalsIgnoreCase(type)?sb.append(str).toString():sb.insert(0, str).toString();
	}
	
	/**
	 * 获取字符串的md5值。
	 * 
	 * @param content 字符串
	 * @return {@link String} 字符串的md5值
	 */
	public static String getMd5(String content) {
		if (StringUtils.isBlank(content)) {
			content = "";
		}
		
		// Lower-casing and removing all whitespace makes texts that differ only in case or spacing
		// hash alike. Blank input hashes the empty string.
		content = content.toLowerCase().replaceAll("\\s*", "");
		
		return MD5.md5(content);
	}
    
    /**
     * Empty input gives "". Parsable numbers get grouping, e.g. "1234.5" gives "1,234.5". Anything
     * else is returned unchanged.
     */
    public static String formatValue(String resultValue){
        if (EmptyCheckUtils.isEmpty(resultValue)){
            return "";
        }
        if (NumberUtils.isParsable(resultValue)){
            return TemplateUtils.formatMicrometer(resultValue);
        }
        return resultValue;
    }
}
