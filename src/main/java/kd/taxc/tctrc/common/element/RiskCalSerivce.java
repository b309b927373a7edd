/*
 * Turns a risk indicator's space-separated formula into a flat, ordered list of Formula tokens,
 * then fills in each element's value for one org and date range. Each query method splits the text
 * into tokens. Operators and constants are kept as they are, and element codes are resolved
 * through the supplied code-to-element map. When the type is not "0", non-bottom elements are
 * expanded recursively into parenthesised sub-formulas. The finished list goes to
 * ElementSqlService.queryElementValues in one call, and the returned values are copied back onto
 * entries with the same code and formatted dates. calRisk picks a calculation service by risk
 * type, and small helpers convert range bounds and test expressions for division by zero.
 */
package kd.taxc.tctrc.common.element;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.cal.eval.Parser;
import kd.taxc.tctrc.common.cal.eval.tokenizer.ParseException;
import kd.taxc.tctrc.common.element.impl.ElementVerifyService;
import kd.taxc.tctrc.common.element.impl.NumberNewCalService;
import kd.taxc.tctrc.common.element.impl.SamplingService;
import kd.taxc.tctrc.common.enums.RiskTypeEnum;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.ElementUtil;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class RiskCalSerivce {

    private static Log logger = LogFactory.getLog(RiskCalSerivce.class);

    /**
     * 指标表达式计算主方法
     * 根据转入的type不同 执行不同的计算方法
     *
     * @param resultid
     * @param eleCode2InfoMap
     * @param risktype
     * @param orgid
     * @param riskCode
     * @param originalStartDate
     * @param startData
     * @param endData
     * @return
     */
    public static Map<String, String> calRisk(String resultid, Map<String, DynamicObject> eleCode2InfoMap, String risktype, String orgid, String riskCode, String originalStartDate, String startData, String endData) {
        // The service is chosen on each call from the risk type key. NUMBER goes to
        // NumberNewCalService and SAMPLING to SamplingService. Every other value, null included,
        // falls through to ElementVerifyService.
        IRiskCalService service;
        if (RiskTypeEnum.NUMBER.getKey().equals(risktype)) {
            service = new NumberNewCalService();
        } else if (RiskTypeEnum.SAMPLING.getKey().equals(risktype)) {
            service = new SamplingService();
        } else {
            service = new ElementVerifyService();
        }
        // calVerify takes the code map first and the result id second, so the arguments are passed
        // in a different order from calRisk's own parameter list.
        return service.calVerify(eleCode2InfoMap, resultid, orgid, riskCode, originalStartDate, startData, endData);
    }

    /**
     * Element tokens are handed to queryElement, which may add nothing for an unknown code, the
     * element itself, or a parenthesised expansion of it. The returned list can therefore be
     * longer or shorter than the number of tokens.
     */
    @Deprecated
    public static List<Formula> queryFormula(String json, String type, Date startdate, Date enddate, String orgid, Map<String, DynamicObject> code2EleInfoMap) {
        logger.info("queryFormula。查询底层或者非低层元素。type为0是非低层元素，1是低层元素。type值为：" + type);
        // 根据json_tag查询出底层元素
        List<Formula> list = new ArrayList<Formula>();
        String[] formulaArr = json.split(" ");
        for (String f : formulaArr) {
            // 移除括号后,为空直接走下一次循环
            f = ElementUtil.splitElementFormula(f);
            if (StringUtils.isEmpty(f)) {
                continue;
            }
            // 操作符处理
            if ("+-*/()<><=>=abs(".contains(f)) {
                Formula fvo = new Formula(Formula.TypeEnum.OPERATOR.getFormulaType());
                fvo.setName(f);
                fvo.setStartDate(startdate);
                fvo.setEndDate(enddate);
                list.add(fvo);

            } else {    //非操作符
                // 常数直接保存即可，不需要进行查询
                if (ElementUtil.isConstantNumber(f, code2EleInfoMap)) {
                    // Constants get only a name and the date range, with no code, and they are
                    // never looked up as elements.
                    Formula fvo = new Formula(Formula.TypeEnum.CONSTANT.getFormulaType());
                    fvo.setName(f);
                    fvo.setStartDate(startdate);
                    fvo.setEndDate(enddate);
                    list.add(fvo);
                } else {
                    // 挂接元素处理
                    Formula fvo = new Formula(Formula.TypeEnum.ELEMENT.getFormulaType());
                    fvo.setCode(f);
                    // 存在底层元素，则需要判断计算对象和依赖对象
                    queryElement(fvo, list, type, startdate, enddate, code2EleInfoMap);
                }

            }
        }

        // 具体查询各个元素的取值
        if (!CollectionUtils.isEmpty(list)) {
            // Values for the whole list are fetched in one batch and then matched back onto the
            // list entries, so operators and constants are passed to the query as well.
            List<Formula> formulas = ElementSqlService.queryElementValues(orgid, list, startdate, enddate);
            for (Formula formula : list) {
                for (Formula formula1 : formulas) {
                    // An entry gets a value only when the code and both formatted dates agree. The
                    // loop does not break, so if several returned rows match, the last one wins.
                    if (formula1.getCode().equals(formula.getCode())) {
                        if (DateUtils.format(formula1.getStartDate()).equals(DateUtils.format(formula.getStartDate()))
                                && DateUtils.format(formula1.getEndDate()).equals(DateUtils.format(formula.getEndDate()))) {
                            formula.setValue(formula1.getValue());
                            formula.setIsEmptyField(formula1.getIsEmptyField());
                            formula.setIsDenominatorZero(formula1.getIsDenominatorZero());
                        }

                    }
                }

            }
        }

        return list;
    }

    /**
     * Builds tokens for one element's own formula, using the run record's dates and org. Unlike
     * queryFormula, nested elements are not expanded, and the queried element name is also copied
     * back.
     */
    public static List<Formula> queryFormulaByeElement(DynamicObject result, DynamicObject element, Map<String, DynamicObject> ele2EleInfoMap) {
        if (null == element) {
            throw new KDBizException(ResManager.loadKDString("元素不能为空。","RiskCalSerivce_0","taxc-tctrc-common"));
        }
        if (null == result) {
            throw new KDBizException(ResManager.loadKDString("请选择“运行记录”。","RiskCalSerivce_1","taxc-tctrc-common"));
        }

        logger.info("queryFormula。查询元素表达式。");
        // 根据json_tag查询出底层元素
        List<Formula> list = new ArrayList<Formula>();
        boolean isBottom = element.getBoolean("bottom");
        //获取运行记录中的表达式
        String json = element.getString("formula");//;(CJ01*CJ06)/(CG01+CJ05)+120
        String[] tokens = json.split(" ");
        Date startdate = result.getDate("startdate");
        Date enddate = result.getDate("enddate");
        // The org id is read from the run record's runorg reference, so the record must carry one.
        String orgid = result.getDynamicObject("runorg").getString("id");

        // A bottom-level element is not broken down; in that case the else branch returns a new
        // empty list and no value query runs.
        if (!isBottom) {
            for (String f : tokens) {
                // 移除括号后,为空直接走下一次循环
                f = ElementUtil.splitElementFormula(f);
                if (StringUtils.isEmpty(f)) {
                    continue;
                }
                // 操作符处理
                if ("+-*/()<><=>=abs(".contains(f)) {
                    Formula fvo = new Formula(Formula.TypeEnum.OPERATOR.getFormulaType());
                    fvo.setName(f);
                    fvo.setStartDate(startdate);
                    fvo.setEndDate(enddate);
                    list.add(fvo);
                } else {    //非操作符
                    // 常数直接保存即可，不需要进行查询
                    if (ElementUtil.isConstantNumber(f, ele2EleInfoMap)) {
                        Formula fvo = new Formula(Formula.TypeEnum.CONSTANT.getFormulaType());
                        fvo.setName(f);
                        fvo.setStartDate(startdate);
                        fvo.setEndDate(enddate);
                        list.add(fvo);
                    } else {
                        // 挂接元素处理
                        Formula fvo = new Formula(Formula.TypeEnum.ELEMENT.getFormulaType());
                        // Referenced elements stay single tokens with code and name both set to
                        // the token text. The name is replaced by the queried name when a value
                        // row matches below.
                        fvo.setCode(f);
                        fvo.setName(f);
                        fvo.setStartDate(startdate);
                        fvo.setEndDate(enddate);
                        list.add(fvo);
                    }
                }
            }
            // 具体查询各个元素的取值
            if (!CollectionUtils.isEmpty(list)) {
                List<Formula> formulas = ElementSqlService.queryElementValues(orgid, list, startdate, enddate);
                for (Formula formula : list) {
                    for (Formula formula1 : formulas) {
                        if (formula1.getCode().equals(formula.getCode())) {
                            if (DateUtils.format(formula1.getStartDate()).equals(DateUtils.format(formula.getStartDate()))
                                    && DateUtils.format(formula1.getEndDate()).equals(DateUtils.format(formula.getEndDate()))) {
                                formula.setValue(formula1.getValue());
                                formula.setName(formula1.getName());
                                formula.setIsEmptyField(formula1.getIsEmptyField());
                            }

                        }
                    }

                }
            }
            return list;
        } else {
            return new ArrayList<Formula>();
        }
    }

    /**
     * type为0是查询非低层元素
     * type为1是查询低层元素
     *
     * @param fvo 当前元素
     * @param list 定义集合
     * @param type
     */
    private static void queryElementByBottom(Formula fvo, List<Formula> list, String type) {
        // Only the first matching tdm_element_group row is used. When type equals the ELEMENT
        // formula type, the element is added only if its bottom flag is "true"; for any other
        // type, only if it is not. No dates are set, and an unknown code adds nothing.
        QFilter org = new QFilter("number", "=", fvo.getCode());
        DynamicObjectCollection doc = QueryServiceHelper.query("tdm_element_group", " name,json_tag,bottom,describe ", new QFilter[]{org});
        if (doc.size() > 0) {
            String bottom=doc.get(0).getString("bottom") ;
            // 查询低层元素
            if (Formula.TypeEnum.ELEMENT.getFormulaType().equals(type)) {

                if ("true".equals(bottom)) {
                    fvo.setName(doc.get(0).getString("name"));
                    fvo.setDescribe(doc.get(0).getString("describe"));
                    list.add(fvo);
                }
            } else {    //查询非低层元素
                if (!"true".equals(bottom)) {
                    fvo.setName(doc.get(0).getString("name"));
                    fvo.setDescribe(doc.get(0).getString("describe"));
                    list.add(fvo);
                }
            }


        }
    }

    /**
     * type为0是查询非低层元素
     * type为1是查询低层元素
     *
     * @param fvo 当前元素
     * @param list 定义集合
     * @param type
     */
    private static void queryElement(Formula fvo, List<Formula> list, String type, Date startDate, Date endDate, Map<String, DynamicObject> code2EleInfoMap) {
        // A code missing from the map is dropped: nothing is added, not even a placeholder, so the
        // formula loses that operand.
        DynamicObject element = code2EleInfoMap.get(fvo.getCode());
        if (element == null) {
            return;
        }
        //在非低层元素取值时，如果此指标既为底层元素又依赖底层元素
        if ("0".equals(type)) {
            // With type "0", every known element is added as one operand whatever its bottom flag,
            // so this mode never expands anything.
            fvo.setName(element.getString("name"));
            fvo.setDescribe(element.getString("describe"));
            fvo.setStartDate(startDate);
            fvo.setEndDate(endDate);
            list.add(fvo);
        } else {
            String bottom = element.getString("bottom");
            // For any type other than "0", a bottom element is added as a leaf and every other
            // element is expanded below.
            if ("true".equals(bottom)) {
                fvo.setName(element.getString("name"));
                fvo.setDescribe(element.getString("describe"));
                fvo.setStartDate(startDate);
                fvo.setEndDate(endDate);
                list.add(fvo);
            } else {
                // 获取挂接元素的json_tag

                Formula left = new Formula(Formula.TypeEnum.OPERATOR.getFormulaType());
                left.setName("(");
                left.setStartDate(startDate);
                left.setEndDate(endDate);
                list.add(left);

                // json_tag is parsed as JSON into a Map, and its "formula" entry is used as the
                // space-separated expression to tokenize with the same rules as the caller.
                Map entity = SerializationUtils.fromJsonString(element.getString("json_tag"), Map.class);
                String json = (String) entity.get("formula");//;(CJ01*CJ06)/(CG01+CJ05)+120
                // 分割json数组
                String[] formula = json.split(" ");
                for (String f : formula) {
                    // 移除括号后,为空直接走下一次循环
                    f = ElementUtil.splitElementFormula(f);
                    Formula fvo2 = null;
                    if (StringUtils.isEmpty(f)) {
                        continue;
                    }
                    // 操作符处理
                    if ("+-*/()<><=>=abs(".contains(f)) {
                        fvo2 = new Formula(Formula.TypeEnum.OPERATOR.getFormulaType());
                        fvo2.setName(f);
                        fvo2.setStartDate(startDate);
                        fvo2.setEndDate(endDate);
                        list.add(fvo2);

                    } else {    //非操作符
                        // 常数直接保存即可，不需要进行查询
                        if (ElementUtil.isConstantNumber(f, code2EleInfoMap)) {
                            //指标表达式中的常数也要带入时间
                            fvo = new Formula(Formula.TypeEnum.CONSTANT.getFormulaType());
                            fvo.setName(f);
                            fvo.setStartDate(startDate);
                            fvo.setEndDate(endDate);
                            list.add(fvo);

                        } else {
                            // 挂接元素处理
                            fvo2 = new Formula(Formula.TypeEnum.ELEMENT.getFormulaType());
                            fvo2.setCode(f);
                            // Nested element tokens recurse with the same type, dates and map, so
                            // a chain of non-bottom elements produces nested parentheses.
                            queryElement(fvo2, list, type, startDate, endDate, code2EleInfoMap);
                        }
                    }
                }


                Formula right = new Formula(Formula.TypeEnum.OPERATOR.getFormulaType());
                right.setName(")");
                right.setStartDate(startDate);
                right.setEndDate(endDate);
                list.add(right);

            }
        }
    }


    /**
     * "-∞" and "+∞" map to Integer.MIN_VALUE (-2147483648) and Integer.MAX_VALUE (2147483647), so
     * an open end compares as those numbers. These checks come before the numeric test, which
     * would reject them. An empty range gives zero, a non-numeric one gives null, and for example
     * "12.5" gives 12.5.
     */
    public static BigDecimal getRangeBigDecimal(String range) {
        if ("-∞".equals(range)) {
            return BigDecimal.valueOf(Integer.MIN_VALUE);
        } else if ("+∞".equals(range)) {
            return BigDecimal.valueOf(Integer.MAX_VALUE);
        }
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(range)) {
            return BigDecimal.ZERO;
        }
        if (!NumberUtils.isNumber(range)) {
            return null;
        }
        return new BigDecimal(range);
    }

    public static String getRangeValueString(String range) {
        // Null stays null. Any other input goes through getRangeBigDecimal and String.valueOf, so
        // "" becomes "0", "+∞" becomes "2147483647", and a non-numeric range becomes the text
        // "null".
        if (range == null) {
            return null;
        }
        return String.valueOf(getRangeBigDecimal(range));
    }

    /**
     * 表达式的计算.返回除数是否为0
     *
     * @param formula
     * @return
     */
    public static boolean isDenominatorZero(String formula) {
        // The check evaluates the expression with Parser and throws the value away. The only
        // evaluation result that counts as division by zero is an ArithmeticException whose
        // message is exactly "/ by zero".
        logger.info("元素表达式的值为：" + formula);
        if (StringUtils.isEmpty(formula)) {
            return false;
        }
        // A formula ending in "/" with nothing after it, such as "10 /", is reported as division
        // by zero without being parsed.
        if (formula.trim().endsWith("/")) {
            return true;
        }

        try {
            Parser.parse(formula).evaluate();
        } catch (ParseException e) {
            logger.error("表达式解析出错。", e);
        } catch (ArithmeticException e) {
            // An ArithmeticException with any other message falls through to return false without
            // being logged.
            if ("/ by zero".equals(e.getMessage())) {
                return true;
            }
        } catch (Exception e) {
            logger.error("表达式解析出错。", e);
        }
        return false;
    }

    /**
     * Same up-front checks as isDenominatorZero, but nothing is caught. Parse failures and a
     * division by zero during evaluation reach the caller as exceptions, so true comes only from
     * an expression that ends in "/".
     */
    public static boolean isDenominatorZerothrows(String formula) throws Exception {
        logger.info("元素表达式的值为：" + formula);
        if (StringUtils.isEmpty(formula)) {
            return false;
        }
        if (formula.trim().endsWith("/")) {
            return true;
        }

        Parser.parse(formula).evaluate();

        return false;
    }

    /**
     * 解析formula为formula对象集合
     *
     * @param json
     * @param type
     * @param startdate
     * @param enddate
     * @param orgid
     * @param code2EleInfoMap
     * @return
     */
    public static List<Formula> queryFormulaByNewParseMethod(String json, String type, Date startdate, Date enddate, String orgid, Map<String, DynamicObject> code2EleInfoMap) {
        logger.info("queryFormulaByNewParseMethod。查询底层或者非低层元素。type为0是非低层元素，1是低层元素。type值为：" + type);
        // 根据json_tag查询出底层元素
        List<Formula> list = new ArrayList<Formula>();
        // Here the text is parsed by ElementUtil.getFormulaObject into typed Formula objects, so
        // each entry is classified by its type rather than by a substring test. Every entry that
        // is neither OPERATOR nor CONSTANT is treated as an element reference.
        List<Formula> formulaArr = ElementUtil.getFormulaObject(json);
        for (Formula fvo : formulaArr) {
            // 为空直接跳过
            if (EmptyCheckUtils.isNotEmpty(fvo)) {
                if (!Formula.TypeEnum.OPERATOR.getFormulaType().equals(fvo.getType()) && !Formula.TypeEnum.CONSTANT.getFormulaType().equals(fvo.getType())) {
                    queryElementByNewParseMethod(fvo, list, type, startdate, enddate, code2EleInfoMap);
                } else {
                    fvo.setStartDate(startdate);
                    fvo.setEndDate(enddate);
                    list.add(fvo);
                }
            }
        }

        // 具体查询各个元素的取值
        if (!CollectionUtils.isEmpty(list)) {
            // Uses the same batch lookup and code-plus-formatted-date matching as queryFormula,
            // copying the value, the empty flag and the divide-by-zero flag.
            List<Formula> formulas = ElementSqlService.queryElementValues(orgid, list, startdate, enddate);
            for (Formula formula : list) {
                for (Formula formula1 : formulas) {
                    if (formula1.getCode().equals(formula.getCode())) {
                        if (DateUtils.format(formula1.getStartDate()).equals(DateUtils.format(formula.getStartDate()))
                                && DateUtils.format(formula1.getEndDate()).equals(DateUtils.format(formula.getEndDate()))) {
                            formula.setValue(formula1.getValue());
                            formula.setIsEmptyField(formula1.getIsEmptyField());
                            formula.setIsDenominatorZero(formula1.getIsDenominatorZero());
                        }

                    }
                }

            }
        }

        return list;
    }


    private static void queryElementByNewParseMethod(Formula fvo, List<Formula> list, String type, Date startDate, Date endDate, Map<String, DynamicObject> code2EleInfoMap) {
        // Mirrors queryElement for typed Formula objects. Unknown codes are dropped, and type "0"
        // adds the element as one operand. Any other type expands a non-bottom element from its
        // json_tag formula between "(" and ")" tokens, recursing for nested elements.
        DynamicObject element = code2EleInfoMap.get(fvo.getCode());
        if (element == null) {
            return;
        }
        //在非低层元素取值时，如果此指标既为底层元素又依赖底层元素
        if ("0".equals(type)) {
            fvo.setName(element.getString("name"));
            fvo.setDescribe(element.getString("describe"));
            fvo.setStartDate(startDate);
            fvo.setEndDate(endDate);
            list.add(fvo);
        } else {
            String bottom = element.getString("bottom");
            if ("true".equals(bottom)) {
                fvo.setName(element.getString("name"));
                fvo.setDescribe(element.getString("describe"));
                fvo.setStartDate(startDate);
                fvo.setEndDate(endDate);
                list.add(fvo);
            } else {
                // 获取挂接元素的json_tag

                Formula left = new Formula(Formula.TypeEnum.OPERATOR.getFormulaType());
                left.setName("(");
                left.setStartDate(startDate);
                left.setEndDate(endDate);
                list.add(left);

                Map entity = SerializationUtils.fromJsonString(element.getString("json_tag"), Map.class);
                String json = (String) entity.get("formula");//;(CJ01*CJ06)/(CG01+CJ05)+120
                // 分割json数组
                List<Formula> formula = ElementUtil.getFormulaObject(json);
                for (Formula f : formula) {
                    // 为空直接走下一次循环
                    if (EmptyCheckUtils.isEmpty(f)) {
                        continue;
                    }
                    if (Formula.TypeEnum.OPERATOR.getFormulaType().equals(f.getType()) || Formula.TypeEnum.CONSTANT.getFormulaType().equals(f.getType())) {
                        f.setStartDate(startDate);
                        f.setEndDate(endDate);
                        list.add(f);
                    } else {
                        // 挂接元素处理
                        queryElementByNewParseMethod(f, list, type, startDate, endDate, code2EleInfoMap);
                    }
                }


                Formula right = new Formula(Formula.TypeEnum.OPERATOR.getFormulaType());
                right.setName(")");
                right.setStartDate(startDate);
                right.setEndDate(endDate);
                list.add(right);

            }
        }
    }
}
