/*
 * Static helpers for element rules and formulas. Rule JSON is parsed into lists of string maps,
 * and the rule for an organization (or the default rule) is picked. Data sources whose
 * month-aligned validity window meets the query period are then selected, and each chosen map is
 * annotated in place with query dates. Formula helpers scan ${name|code} placeholders to collect
 * their inner text, their character ranges or a token list of constants, operators and elements,
 * and they substitute computed values back. Result keys joining element id, org id and two
 * formatted dates with underscores are built and parsed here too.
 */
package kd.taxc.tctrc.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tctrc.common.element.Formula;
import kd.taxc.tctrc.common.entity.FilterElement;
import kd.taxc.tctrc.common.entity.calculate.ElementCalculateResultDo;
import kd.taxc.tctrc.common.entity.calculate.ElementDependencyElementDo;
import kd.taxc.tctrc.common.enums.BooleanEnum;

import org.apache.commons.lang3.math.NumberUtils;

public class ElementUtil {

	private final static Log LOGGER = LogFactory.getLog(ElementUtil.class);
	/**
	 * The prefix and suffix mark an element reference inside a formula string, as in ${name|code}.
	 */
	public final static String EXPRESSION_ELEMENT_PREFIX = "${";

	public final static String EXPRESSION_ELEMENT_SUFFIX = "}";

	/**
	 * This is a regular expression for a literal pipe, escaped because String.split treats its
	 * argument as a regex.
	 */
	public final static String EXPRESSION_ELEMENT_NAME_CODE_DELIMITER = "\\|";

	/**
	 * 保留json字段串下转成list
	 */

	public final static List<Map<String, String>> parseJson(String json) {
		// Input that is blank after trimming gives an empty list; json must be non-null because
		// trim() runs before the check.
		if (StringUtils.isEmpty(json.trim())) {
			return new ArrayList<Map<String, String>>(0);
		}
		StringJoiner logJoiner = new StringJoiner("\r\n");
		List<Map<String, String>> list = new ArrayList<>();
		try {
			// The input is tried as a JSON array first; if that throws, it is reparsed as a single
			// JSON object, which becomes a one-element list.
			List jsonList = SerializationUtils.fromJsonStringToList(json, Map.class);
			list.addAll(jsonList);
		} catch (Exception e) {
			// The first error is only collected; if the object parse below also throws, that
			// exception reaches the caller.
			logJoiner.add(e.getMessage());
			// 兼容数据格式
			Map<String, String> jsonMap = (Map<String, String>) SerializationUtils.fromJsonString(json, Map.class);
			list.add(jsonMap);
		}

		return list;
	}

	/**
	 * 获取首个算法
	 */
	public final static Map<String, String> findRule(String json, String orgid) {
		// With exactly one rule, that rule is returned whatever its orgs or default flag.
		// Otherwise the first non-default rule whose orgs string contains orgid (a substring test
		// with indexOf) is returned, and the last rule flagged isdefaultrule is the fallback. The
		// result is null when neither exists.
		List<Map<String, String>> ruleList = parseJson(json);
		if (1 == ruleList.size()) {
			return ruleList.get(0);
		}
		else {
			Map<String, String> defaultRule = null;
			for (Map<String, String> rule : ruleList) {
				if (BooleanEnum.YES.getCode().equalsIgnoreCase(rule.get("isdefaultrule"))) {
					defaultRule = rule;
					// A rule flagged as default skips the org test, so it is only reached through
					// the fallback.
					continue;
				}
				if (EmptyCheckUtils.isNotEmpty(rule.get("orgs"))
						&& rule.get("orgs").indexOf(orgid) > -1) {
					return rule;
				}
			}
			return defaultRule;
		}
	}

	/**
	 * 获取重叠算法
	 * 
	 * @param json_tag 规则配置
	 * @param orgid 组织
	 * @param startDate 成员开始时间
	 * @param endDate 成员结束时间
	 * @param dataSourceDate 当日
	 * @return 算法名称、数据源JSON、查询开始时间、查询结束时间
	 */

	public static List<Map<String, String>> findNewRule(String json_tag, String orgid, Date startDate, Date endDate,
			Date dataSourceDate) {

		List<Map<String, String>> resList = new ArrayList<>(10);
		List<Map<String, String>> ruleList = parseJson(json_tag);
		// A non-null dataSourceDate selects single-date mode, in which only the first data source
		// covering that date is returned; otherwise every source overlapping startDate..endDate is
		// collected.
		boolean isSingleRule = null != dataSourceDate;
		// When there is only one rule, it is used without checking orgs.
		boolean isDefaultRule = ruleList.size() == 1;
		String defaultname = ResManager.loadKDString("默认规则", "ElementUtil_0", "taxc-tctrc-common");
		Map<String, String> defaultRuleMap = null;
		// The only rule, or the first rule whose orgs contain orgid, decides the result at once,
		// even if getMaps then returns null. The rule whose name equals the localized default name
		// is used only when no rule matches.
		for (Map<String, String> ruleMap : ruleList) {
			String rulename = ruleMap.get("rulename");
			if (defaultname.equalsIgnoreCase(rulename)) {
				defaultRuleMap = ruleMap;
			}
			String datasourcestr = ruleMap.get("datasoucejson");
			if (isDefaultRule
					|| (EmptyCheckUtils.isNotEmpty(ruleMap.get("orgs"))
							&& ruleMap.get("orgs").indexOf(orgid) > -1)) {
				return getMaps(startDate, endDate, dataSourceDate, resList, isSingleRule, rulename, datasourcestr);
			}

		}
		if (null != defaultRuleMap) {
			String datasourcestr = defaultRuleMap.get("datasoucejson");
			// The default rule is passed the localized default name instead of its own rulename;
			// the two differ at most in letter case.
			return getMaps(startDate, endDate, dataSourceDate, resList, isSingleRule, defaultname, datasourcestr);
		}

		// The result is null rather than an empty list when no rule matches and no default rule
		// exists.
		return null;
	}

	/**
	 * The rule's data source JSON is parsed, and qualifying sources are appended to the caller's
	 * resList, which is also the list returned. Each accepted map is modified by the check
	 * methods, and null replaces an empty result.
	 */
	protected static List<Map<String, String>> getMaps(Date startDate, Date endDate, Date dataSourceDate,
			List<Map<String, String>> resList, boolean isSingleRule, String rulename, String datasourcestr) {
		List<Map<String, String>> dataSourceMapList = parseJson(datasourcestr);
		for (Map<String, String> dataSourceMap : dataSourceMapList) {
			if (isSingleRule) {
				if (doFindNewRuleBySingleDate(dataSourceDate, rulename, dataSourceMap)) {
					resList.add(dataSourceMap);
					// Single-date mode stops at the first source whose window covers the date.
					return resList;
				}
			}
			else if (doFindNewRule(startDate, endDate, rulename, dataSourceMap)) {
				resList.add(dataSourceMap);
			}
		}

		return EmptyCheckUtils.isEmpty(resList) ? null : resList;
	}

	/**
	 * 获取重叠算法
	 */
	private static boolean doFindNewRule(Date startDate, Date endDate, String rulename,
			Map<String, String> dataSourceMap) {
		// The rule window is widened to whole months: the start moves to the first day of its
		// month and the end to the last day of its month. A missing enddated is replaced by the
		// month end of a fixed date string.
		Date ruleStartDate = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(dataSourceMap.get("startdated")));
		Date ruleEndDate = EmptyCheckUtils.isEmpty(dataSourceMap.get("enddated"))
				? DateUtils.getLastDateOfMonth(DateUtils.stringToDate("2099-12-31"))
				: DateUtils.getLastDateOfMonth(DateUtils.stringToDate(dataSourceMap.get("enddated")));
		// rulename is written into the map before any test, so rejected sources carry it too.
		dataSourceMap.put("rulename", rulename);
		// 期间全包含关系
		if (DateUtils.isEffectiveDate(startDate, endDate, ruleStartDate, ruleEndDate)) {
			dataSourceMap.put("isNeedChangeQueryDate", "0");
			return true;
		}
		// 被期间包含关系
		else if (DateUtils.isEffectiveDate(ruleStartDate, ruleEndDate, startDate, endDate)) {
			dataSourceMap.put("isNeedChangeQueryDate", "1");
			dataSourceMap.put("querystartdate", DateUtils.format(ruleStartDate));
			dataSourceMap.put("queryenddate", DateUtils.format(ruleEndDate));
			return true;
		}
		// 期间开始存在关系
		else if (DateUtils.isEffectiveDate(startDate, ruleStartDate, ruleEndDate)) {
			dataSourceMap.put("isNeedChangeQueryDate", "1");
			dataSourceMap.put("querystartdate", DateUtils.format(startDate));
			dataSourceMap.put("queryenddate", DateUtils.format(ruleEndDate));
			return true;
		}
		// 期间结束存在关系
		else if (DateUtils.isEffectiveDate(endDate, ruleStartDate, ruleEndDate)) {
			dataSourceMap.put("isNeedChangeQueryDate", "1");
			dataSourceMap.put("querystartdate", DateUtils.format(ruleStartDate));
			dataSourceMap.put("queryenddate", DateUtils.format(endDate));
			return true;
		}
		return false;
	}

	/**
	 * 按单个日期判断数据源是否生效
	 */
	private static boolean doFindNewRuleBySingleDate(Date endDate, String rulename,
			Map<String, String> dataSourceMap) {
		// Months are widened as in the range check, and the given date alone is tested against the
		// window. On success the query dates stay unchanged, and rulename is written only in that
		// case.
		Date ruleStartDate = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(dataSourceMap.get("startdated")));
		Date ruleEndDate = EmptyCheckUtils.isEmpty(dataSourceMap.get("enddated"))
				? DateUtils.getLastDateOfMonth(DateUtils.stringToDate("2099-12-31"))
				: DateUtils.getLastDateOfMonth(DateUtils.stringToDate(dataSourceMap.get("enddated")));

		// 被期间包含关系
		if (DateUtils.isEffectiveDate(endDate, ruleStartDate, ruleEndDate)) {
			dataSourceMap.put("isNeedChangeQueryDate", "0");
			dataSourceMap.put("rulename", rulename);
			return true;
		}

		return false;
	}

	// 不是元素编码且为数字
	public static boolean isConstantNumber(String number, Map<String, DynamicObject> code2EleInfoMap) {
		// A token counts as a constant only if it is not an element code key and
		// NumberUtils.isNumber accepts it, so an element code that looks numeric is still treated
		// as an element.
		if (null == code2EleInfoMap.get(number) && NumberUtils.isNumber(number)) {
			return true;
		}
		return false;
	}

	/**
	 * The same test is made against a code mapping, such as the one built by getCodeNameMappings,
	 * whose keys include both bare codes and placeholders.
	 */
	public static boolean isConstantNumberNew(String content, Map<String, String> codeNameMappings) {
		if (null == codeNameMappings.get(content) && NumberUtils.isNumber(content)) {
			return true;
		}
		return false;

	}

	public static String getFormula(DynamicObject ele) {
		// A null element gives a null formula.
		return null == ele ? null : ele.getString("formula");
	}
	// 非数字符号 且不是常量数字的
	public static List<String> getUnBottomNextLevelEles(DynamicObject ele, Map<String, DynamicObject> code2InfoMap) {
		// A non-bottom element's formula is split on single spaces, and the tokens that are
		// neither operators nor constants are kept. The tokens must therefore be space-separated:
		// "a + b * 2 + a" gives [a, b] after de-duplication in first-seen order. Bottom elements
		// give an empty list.
		List<String> eleCodes = new ArrayList<String>(10);
		if (!ele.getBoolean("bottom")) {
			String formula = getFormula(ele);
			if (EmptyCheckUtils.isNotEmpty(formula)) {
				String[] formulas = formula.split(" ");
				for (String f : formulas) {
					// contains tests the token as a substring of the joined operator string, so
					// empty tokens from repeated spaces and fragments such as "bs" are dropped as
					// well.
					if (!"+-*/()<><=>=abs(".contains(f) && !isConstantNumber(f, code2InfoMap)) {
						eleCodes.add(f);
					}
				}
			}
		}
		return eleCodes.stream().distinct().collect(Collectors.toList());
	}

	/**
	 * ${值|编码}   ${营业收入|ele_code08}  ${ele_code08}
	 * 
	 * @param elementContent
	 * @return
	 */
	public static String splitElementFormula(String elementContent) {
		String result ="";
		if( EmptyCheckUtils.isNotEmpty(elementContent)) {
			// Every prefix and suffix is removed before splitting on the pipe. ${name|code} yields
			// code, while input without a pipe, such as ${code}, is returned unchanged with its
			// braces; null or empty input gives "".
			String[] split = elementContent.replace(EXPRESSION_ELEMENT_PREFIX,"").replace(EXPRESSION_ELEMENT_SUFFIX, "").split(EXPRESSION_ELEMENT_NAME_CODE_DELIMITER);
			if(split.length==1)
				result = elementContent;
			else
				result = split[1];
		}
		return result;
	}
	/**
	 * 取到 value,对应的key 中间是公式名称+code
	 * 
	 * @param eleCode2InfoMap
	 * @return
	 */
	public static Map<String, String> getCodeNameMappings(Map<String, DynamicObject> eleCode2InfoMap) {
		if(EmptyCheckUtils.isEmpty(eleCode2InfoMap)) {
			return new HashMap<>(1);
		}else {
			// Every element gets two keys mapped to its code: the full placeholder ${name|code}
			// and the bare code. For code c named n, the keys are "${n|c}" and "c".
			Map<String, String> mapping = eleCode2InfoMap.entrySet().stream()
					.collect(Collectors.toMap(k ->{return EXPRESSION_ELEMENT_PREFIX+ k.getValue().getString("name") + "|" + k.getKey() + ElementUtil.EXPRESSION_ELEMENT_SUFFIX;},Map.Entry::getKey));
			Map<String, String> numberMapings = eleCode2InfoMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,Map.Entry::getKey));
			mapping.putAll(numberMapings);
			return mapping;
		}
	}

	/**
	 * 从公式中取元素的公式编码名称
	 * 取 ${广宣费用支出合计数值|ele_code42},${ele_code110},...', 则返回默认的值 ，逗号隔开
	 */
	public static List<String> getFormulaElementInfo(String formula) {
		List<String> result = new ArrayList<>(16);
		parseFormulaElementInfo(formula, result);
		return result;
	}

	/**
	 * The text between the first ${ and the following } is taken, trimmed and added, and parsing
	 * recurses on the rest after that }. "${a|c1}+${c2}" gives ["a|c1", "c2"], and parsing stops
	 * at a ${ that has no later }.
	 */
	private static void parseFormulaElementInfo(String formula, List<String> elementList) {
		if (StringUtils.isEmpty(formula)) {
			return;
		}
		if (formula.indexOf(EXPRESSION_ELEMENT_PREFIX) < 0) {
			return;
		}
		formula = formula.substring(formula.indexOf(EXPRESSION_ELEMENT_PREFIX) + EXPRESSION_ELEMENT_PREFIX.length());
		int suffixIndex = formula.indexOf(EXPRESSION_ELEMENT_SUFFIX);
		if (suffixIndex < 0) {
			return;
		}
		String elementInfo = formula.substring(0, suffixIndex).trim();
		elementList.add(elementInfo);
		parseFormulaElementInfo(formula.substring(suffixIndex + EXPRESSION_ELEMENT_SUFFIX.length()), elementList);
	}

	/**
	 * 获取包含${}的完整字符串（且不嵌套）的index范围的索引
	 * 
	 * @param formula
	 * @return
	 */
	public static List<Integer[]> getFormulaElementIndexRange(String formula) {
		List<Integer[]> result = new ArrayList<>(16);
		parseFormulaElementIndex(formula, result, 0);
		return result;
	}

	/**
	 * Each range is [index of ${, index just past }] in the full string; startIndex carries the
	 * offset of the current substring through the recursion. For "x+${a|c1}*${c2}", the first
	 * range is [2, 9], and the call on "*${c2}" with offset 9 gives [10, 15]. The ranges assume
	 * that each ${ is closed by a later }.
	 */
	private static void parseFormulaElementIndex(String formula, List<Integer[]> elementIndexRange, int startIndex) {
		if (StringUtils.isEmpty(formula)) {
			return;
		}
		if (formula.indexOf(EXPRESSION_ELEMENT_PREFIX) < 0) {
			return;
		}
		Integer[] indexRange = new Integer[2];
		int prefixIndex = formula.indexOf(EXPRESSION_ELEMENT_PREFIX);
		indexRange[0] = prefixIndex + startIndex;
		formula = formula.substring(prefixIndex + EXPRESSION_ELEMENT_PREFIX.length());
		int suffixIndex = formula.indexOf(EXPRESSION_ELEMENT_SUFFIX);
		indexRange[1] = prefixIndex + EXPRESSION_ELEMENT_PREFIX.length() + suffixIndex
				+ EXPRESSION_ELEMENT_SUFFIX.length() + startIndex;
		elementIndexRange.add(indexRange);
		parseFormulaElementIndex(formula.substring(suffixIndex + EXPRESSION_ELEMENT_SUFFIX.length()), elementIndexRange,
				indexRange[1]);
	}

	/**
	 * 元素算法依赖元素
	 * 
	 * @param formula
	 * @param elementCodeKeyMap
	 * @return List<ElementDependencyElementDo>
	 */
	public static List<ElementDependencyElementDo> parseElementDependencyElement(String formula,
			Map<String, DynamicObject> elementCodeKeyMap) {
		// Each range is cut back to its inner text, and the code is taken after the pipe, so every
		// placeholder must hold name|code. A code missing from elementCodeKeyMap is recorded with
		// id 0.
		List<Integer[]> formulaElementIndexRanges = getFormulaElementIndexRange(formula);
		List<ElementDependencyElementDo> result = new ArrayList<>(formulaElementIndexRanges.size());
		for (Integer[] formulaElementIndexRange : formulaElementIndexRanges) {
			String elementInfo = formula.substring(formulaElementIndexRange[0] + EXPRESSION_ELEMENT_PREFIX.length(),
					formulaElementIndexRange[1] - EXPRESSION_ELEMENT_SUFFIX.length());
			String elementCode = elementInfo.split(EXPRESSION_ELEMENT_NAME_CODE_DELIMITER)[1];
			long elementId;
			if (elementCodeKeyMap.containsKey(elementCode)) {
				elementId = elementCodeKeyMap.get(elementCode).getLong("id");
			}
			else {
				elementId = 0;
			}
			result.add(new ElementDependencyElementDo(elementId, elementCode, formulaElementIndexRange[0],
					formulaElementIndexRange[1]));
		}
		return result;
	}
	
	/**
	 * 获取算法对象
	 * 
	 * @param formula 公式
	 * @return
	 */
	public static List<Formula> getFormulaObject(String formula){
		//用来匹配不同类型的数学表达式部分，包括运算符、数字、括号以及形如 ${...} 的元素。
		//\\+：匹配加号。
		//\\-：匹配减号。
		//\\*：匹配乘号。
		//\\/：匹配除号。
		//\\(：匹配左括号。
		//\\)：匹配右括号。
		//<=、>=、<>、<、>：匹配比较运算符（长的在前）。
		//abs：匹配字符串 "abs"。
		//\d+(\.\d+)?：匹配数字，包括小数。
		//\$\{[^{}]*\}：匹配形如 ${...} 的元素部分，包括名称和 Code。
		String regex = "(\\+|\\-|\\*|\\/|\\(|\\)|<=|>=|<>|<|>|abs|\\d+(\\.\\d+)?|\\$\\{[^{}]*\\})";
		// Characters the pattern does not match, such as spaces, are skipped. The type is CONSTANT
		// for a number, ELEMENT for an element and OPERATOR for an operator, parenthesis or abs.
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(formula);
		List<Formula> result = new ArrayList<>(16);
		while(matcher.find()) {
			String value = matcher.group();
			// Numbers are checked first. An element token has its ${ and } stripped and is split
			// on the pipe into a trimmed name and code, so it needs a pipe. "${a|c1} >= 2.5" gives
			// ELEMENT(a, c1), OPERATOR(>=) and CONSTANT(2.5).
			if(NumberUtils.isNumber(value)) {
				result.add(new Formula(Formula.TypeEnum.CONSTANT.getFormulaType(),value));
			}else
				if(value.startsWith(EXPRESSION_ELEMENT_PREFIX)) {
					value = value.substring(2, value.length()-1);
					//${值|编码}  拆分元素公式名称和编码
					String[] elementInfo = value.split(ElementUtil.EXPRESSION_ELEMENT_NAME_CODE_DELIMITER);
					result.add(new Formula(Formula.TypeEnum.ELEMENT.getFormulaType(),elementInfo[0].trim(),elementInfo[1].trim()));
				}else {
					result.add(new Formula(Formula.TypeEnum.OPERATOR.getFormulaType(),value));
				}
		}
		return result;
	}

	/**
	 * 将字符串中的指定算法内容替换为算法值
	 * 
	 * @param json  字符串
	 * @param formula 算法内容
	 * @return 替换后的字符串
	 */
	public static String replaceContentToValue(String json, Formula formula) {
		// Only the exact text ${name|code}, built from the formula's name and code, is replaced,
		// each occurrence with String.valueOf of the value.
		return json.replace(EXPRESSION_ELEMENT_PREFIX + formula.getName() + "|"
				+ formula.getCode() + EXPRESSION_ELEMENT_SUFFIX, String.valueOf(formula.getValue()));
	}

	/**
	 * 获取筛选器中所有的元素Id
	 * @param filterElements FilterElementDefine
	 * @return Set<Long>
	 */
	public static Set<Long> getFilterElementContainsElementId(List<FilterElement> filterElements){
		// Ids are gathered from each filter element and from its contrast value's element. Blank
		// ids, and the contrast id text "undefined", are skipped; any other id is parsed with
		// Long.parseLong.
		Set<Long> elementIdSet = new HashSet<>(16);
		for (FilterElement element: filterElements) {
			if(element.getElement()!=null
					&& StringUtils.isNotEmpty(element.getElement().getId()))
				elementIdSet.add(Long.parseLong(element.getElement().getId()));
			if(element.getContrastValue()!=null
					&& element.getContrastValue().getElement()!=null
					&& StringUtils.isNotEmpty(element.getContrastValue().getElement().getId())
					&& !"undefined".equalsIgnoreCase(element.getContrastValue().getElement().getId()))
				elementIdSet.add(Long.parseLong(element.getContrastValue().getElement().getId()));
		}
		return elementIdSet;
	}
	
	/**
	 * 拼接元素结果的key
	 * 元素(id)+"_"+组织id+"_"+开始日期+"_"+截止日期
	 * @param elementId 元素ID
	 * @param orgId 组织id
	 * @param startDate 开始日期
	 * @param endDate 截止时间
	 * @return String
	 */
	public static String getElementResultKey(Long elementId,String orgId, Date startDate,Date endDate) {
		// The key has the form elementId_orgId_start_end. parseElementResultKey reverses it by
		// splitting on underscores, so orgId and the formatted dates must contain none.
		return elementId+"_"+orgId+"_"+DateUtils.format(startDate)+"_"+DateUtils.format(endDate);
	}
	
	/**
	 * 从元素结果key中解析相关的信息
	 * @param elementResultKey
	 * @return ElementCalculateResultDo
	 */
	public static ElementCalculateResultDo parseElementResultKey(String elementResultKey) {
		// Only parts 0 to 3 are read, and the dates are parsed back with DateUtils.stringToDate
		// from the text written by DateUtils.format.
		String[] splits = elementResultKey.split("_");
		ElementCalculateResultDo elementCalculateResult = new ElementCalculateResultDo();
		elementCalculateResult.setElementId(Long.parseLong(splits[0]));
		elementCalculateResult.setOrgId(splits[1]);
		elementCalculateResult.setStartDate(DateUtils.stringToDate(splits[2]));
		elementCalculateResult.setEndDate(DateUtils.stringToDate(splits[3]));
		return elementCalculateResult;
	}
}
