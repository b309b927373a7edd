/*
 * Collects risk task type codes, form ids, field keys and small module codes, plus two fixed
 * ten-color palettes returned by static methods.
 */
package kd.taxc.tctrc.common.constant;

import java.util.Arrays;
import java.util.List;

public class RiskConstant {

    /**
     * 指标风险任务类型
     */
    public static final String NUMBER_TYPE="1";

    /**
     * 抽样风险任务类型
     */
    public static final String SAMPLING_TYPE="2";

    /**
     * 校验风险任务类型
     */
    public static final String VERIFY_TYPE="3";

    /**
     * 风险结果表单ID
     */
    public static final String RESULT_FORM_ID="tctrc_risk_run_result";


    /**
     * 风险结果-风险处理表单ID
     */
    public static final String RESULT_HANDLE_FORM_ID="tctrc_handle_list";


    /**
     * 获取颜色集合
     * @return 颜色集合
     */
    public static final List<String> getColors(){
        // Arrays.asList gives a new fixed-size list on each call, so callers may set entries but
        // add or remove throws. #F57582 appears at both index 1 and index 9.
        List<String> colors = Arrays.asList("#D5D5D5","#F57582","#FFA940","#5582F3","#73D13D","#45DAD1",
                "#40A9FF","#FFC53D","#F273B5","#F57582");
        return colors;

    }

    /**
     * 获取颜色集合
     * @return 颜色集合
     */
    public static final List<String> getColors1(){
        // A second ten-color palette with no repeated entry, built the same way on each call.
        List<String> colors = Arrays.asList("#F273B5","#6682F5","#9F69E2","#FFA940","#45DAD1","#40A9FF",
                "#73D13D","#FFC53D","#F57582","#8F8F8F");
        return colors;
    }

    /**
     * 风险评估校验集团-要素核实表
     */
    public static final String VERFIFY_DEF_ENTITY="tctrc_element_verify";

    /**
     * 组织
     */
    public static final String ORG="org";

    /**
     * id
     */
    public static final String ID="id";

    /**
     * 开始时间
     */
    public static final String STARTDATE="startdate";

    /**
     * 结束时间
     */
    public static final String ENDDATE="enddate";


    /**
     * 小模块风险等级
     */
    public static final String SMALL_RANK="1";


    /**
     * 小模块风险问题分析
     */
    public static final String SMALL_ANALYSIS="2";


    /**
     * 小模块风险金额分布
     */
    public static final String SMALL_DISTRIBUTE="3";


    /**
     * 小模块风险趋势图
     */
    public static final String SMALL_TREND="4";
}
