/*
 * Formatting helpers for template output. They build a DecimalFormat pattern from an entity
 * field's scale, strip brackets, parentheses, quotes and slashes from field names, and render
 * numeric text with thousands separators, choosing the decimal pattern from how many decimals the
 * text already has.
 */
package kd.taxc.tctrc.common.util;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tctrc.common.entity.EntityField;

public class TemplateUtils {
	private static final Log LOGGER = LogFactory.getLog(TemplateUtils.class);
	public static final Pattern FIELDNAME_Pattern = Pattern.compile("[\\[\\]()（）\"“”/]");
	public static final String DECIMAL_INIT_FORMAT = "#####0";

	/**
	 * 根据实体上的元数据主属性长度对应的小数位数获取转换的decimalFormat
	 * 
	 * @param fieldType
	 * @return {@link String} 小数格式
	 */
	public static String getDecimalFormatByMetadataScale (EntityField fieldType, String initFormat, String defaultDecimalFormat) {
		// Appends a point and then one zero per unit of scale, e.g. "#####0" with scale 2 gives
		// "#####0.00". A scale of 0 or less returns initFormat unchanged, and a null field returns
		// the default.
		if (null != fieldType) {
			StringBuilder format = new StringBuilder(initFormat);
			int scale = fieldType.getScale();
			for (int i = 0; i < scale; i++) {
				if (i == 0) {
					format.append('.');
				}
				format.append('0');
			}
			return format.toString();
		}
		return defaultDecimalFormat;
	}

	public static String getFieldName(String fieldName){
		if (fieldName == null){
			return fieldName;
		}
		Matcher matcher = FIELDNAME_Pattern.matcher(fieldName);
		// Removes ASCII and full-width brackets and parentheses, straight and curly double quotes
		// and slashes, then trims, e.g. " (a)/b " gives "ab".
		return matcher.replaceAll("").trim();
	}
	
	/**
	 * Keeps 0, 1 or 4 decimals as written and rounds any other count to 2: "1234.567" gives
	 * "1,234.57", and ".5" gives "0.5". Unparsable text is logged and shown as 0.
	 */
	public static String formatMicrometer(String text) {
		DecimalFormat df = null;

		// The pattern depends on how many characters follow the first point, so "12.5" uses one
		// decimal and "12.345" rounds to two.
		if (text.indexOf('.') >= 0) {
			if (text.length() - text.indexOf('.') - 1 == 0) {
				df = new DecimalFormat("###,##0.");
			} else if (text.length() - text.indexOf('.') - 1 == 1) {
				df = new DecimalFormat("###,##0.0");
			} else if (text.length() - text.indexOf('.') - 1 == 4) {
				df = new DecimalFormat("###,##0.0000");
			} else {
				df = new DecimalFormat("###,##0.00");
			}
		} else {
			df = new DecimalFormat("###,##0");
		}
		double number = 0.0;
		try {
			// Parsing happens after the pattern is chosen, so text that Double rejects prints as
			// zero in that pattern, e.g. "1.2x" gives "0.00".
			number = Double.parseDouble(text);
		} catch (Exception e) {
			LOGGER.error("===kd.taxc.tctrc.common.util.TemplateUtils.formatMicrometer===error:{}", e.getMessage(), e);
			number = 0.0;
		}

		return df.format(number);
	}
}
