/*
 * Holds string keys for risk forms, fields, workflow placeholders and data source codes, plus a
 * batch limit of 50; it has no behavior.
 */
package kd.taxc.tctrc.common.constant;

public class Constant {

    /**
     * RISK_NUMBER, RISK_TYPE_NUMBER and NUMBER all hold number, so they compare equal wherever
     * they are used as keys.
     */
    public final static String RISK_NUMBER = "number";
    /**
     * 风险名称
     */
    public final static String RISK_NAME = "name";
    /**
     * 检查结果ID
     */
    public final static String RESULT_ID = "resultid";
    //按钮标识
    //确定
    public static final String BTH_OK = "btnok";
    //删除
    public static final String BTH_DELETE = "delete";
    /**
     * These three entity ids share the tctrc_handle prefix.
     */
    public static final String ENTITY_RISK_HISTORY= "tctrc_handle_history";
    public static final String ENTITY_RISK_HANDLE= "tctrc_handle_entity";
    public static final String ENTITY_RISK_HANDLE_DIALOG="tctrc_handle_riskresult";
    //风险检查处理列表
    public static final String RESULT_HANDLE_FORM_ID="tctrc_handle_list";
    //单条流程实体
    public static final String RISK_HANDLE_SINGLE_WORKFLOW_ENTITY = "tctrc_riskresult_handle";
    //工作流占位符
    public static final String KEY_RISK_TIME = "time";

    public static final String KEY_RISK_SUGGESTION="suggestion";

    public static final String KEY_RISK_RESULT="result";

    public static final String KEY_RISK_HANDLER="handler";
    //转派占位符
    public static final String KEY_RISK_TRANSMIT="transmit";

    public static final String NUMBER_RISK_RESULT_TYPE="numriskresulttype";

    /**
     * Same value as RESULT_HANDLE_FORM_ID here and in RiskConstant, so any of the three names the
     * same list form.
     */
    public static final String RISK_HANDLE_LIST="tctrc_handle_list";
    /**
     * 指标风险检查类型：指标风险检查
     */
    public static final String RISK_TYPE_NUMBER = "number";
    /**
     * 风险类型：校验风险
     */
    public static final String RISK_TYPE_CHECK = "check";

    /**
     * 风险类型：根据定义公式计算的风险
     */
    public static final String RISK_TYPE_VERIFY = "verify";

    /**
     * 风险定义表单
     */
    public static final String ENTITY_RISK_DEFINITION = "tctrc_risk_definition";

    /**
     * 风险目录
     */
    public static final String ENTITY_RISK_RUN_LIST = "tctrc_risk_run_list";

    /**
     * 风险结果
     */
    public static final String ENTITY_RISK_RUN_RESULT = "tctrc_risk_run_result";

    /**
     * 付税评估表单
     */
    public static final String ENTITY_RISK_EVALUTION = "tctrc_risk_evaluation";


    /**
     * 付税评估框架表单
     */
    public static final String TCTRC_EVALUATION_FRAME = "tctrc_evaluation_frame";
    public static final String TCTRC_RISK_GUIDE = "tctrc_risk_guide";

    /**
     * From EVALUATION through RISKRESULTFID, each value is the constant's name in lower case, so
     * the spelling, feeback included, must match the field key exactly.
     */
    public static final String EVALUATION="evaluation";

    public static final String USER="user";

    public static final String NUMBER="number";

    public static final String DATASOURCE="datasource";

    public static final String RISKNAME="riskname";

    public static final String ORGID="orgid";

    public static final String CREATOR="creator";

    public static final String FEEBACK="feeback";

    public static final String RISKCODE="riskcode";

    public static final String MODIFYTIME="modifytime";

    public static final String RISKRESULTFID="riskresultfid";

    /**
     * 并表抵消风险
     */
    public static final String DATASOURCE_RISKRESULT="0";
    /**
     * 风险处理结果
     */
    public static final String DATASOURCE_RISKHANDLER="1";
    /**
     * 新版付税评估
     */
    public static final String DATASOURCE_NEWEVALUTION="2";
    /**
     * 评估结果
     */
    public static final String DATASOURCE_RUNRESULT="3";
    /**
     * 风险定义-定义类型为校验风险
     */
    public static final String DATASOURCE_RISKDEFINE="4";

    /**
    * 计算上限50次
    */
    public static final int BATCH_CAL_COUNT = 50;

    /**
     * 新版付税评估列表
     */
    public static final String ENTITY_RISK_EVALUTION_NEW = "tctrc_evaluation_process";

    /**
     * Like the field keys above, each of these three values is its constant name in lower case.
     */
    public static final String IDS="ids";

    public static final String PROCESSSTATE="processstate";

    public static final String PROCESSRESULT="processresult";
}
