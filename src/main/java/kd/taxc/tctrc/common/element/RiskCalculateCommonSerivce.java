/*
 * Runs an immediate risk calculation for each tctrc_risk_run_list record matching an org and
 * template type, plus draft purpose and tax category when a model id is given. calculate builds
 * the id list with getRunIdList and passes it to task. task loads the records and skips orgs by a
 * per-org license result. It then shifts the tax period dates by each risk's offset rules and
 * calls RiskService.cal one record at a time inside a single transaction.
 */
package kd.taxc.tctrc.common.element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.helper.LicenseCheckServiceHelper;
import kd.taxc.tctrc.common.task.RiskService;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

/**
 * 抽象常用的计算
 */
@Deprecated
public class RiskCalculateCommonSerivce {
    private static final String RISK_RUN_LIST = "tctrc_risk_run_list";
    private static Log logger = LogFactory.getLog(RiskCalculateCommonSerivce.class);

    /**
     * params must contain skssqq, because toString is called on it directly; skssqz defaults to an
     * empty string.
     */
    public static void calculate(Map<String, Object> params){
        logger.info("RiskCalculateCommonSerivce calculate params:"+ SerializationUtils.toJsonString(params));
        // 解析参数，获取RunListIdList、日期范围
        // 执行逻辑
        task(getRunIdList(params),params.get("skssqq").toString(),params.getOrDefault("skssqz","").toString());

    }

    /**
     * 定时风险计算
     */
    private static void task(List<Long> list,String skssqq,String skssqz) {
        logger.info("开始执行即时计算任务.." + Arrays.toString(list.toArray()));
        if (EmptyCheckUtils.isEmpty(list)) {
            return;
        }
        //获取所有的元素
        Map<String, DynamicObject> eleCode2InfoMap = ElementSqlService.queryAllEnableEleInfoMap();

        // One required transaction covers all records. Any exception in the loop, such as an id
        // missing from the loaded map, is logged, the whole transaction is marked for rollback,
        // and the run ends.
        TXHandle txHandle = TX.required();
        try {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(RISK_RUN_LIST);
            List<Long> hasRightOrgIds = new ArrayList<Long>(10);
            List<Long> noRightOrgIds = new ArrayList<Long>(10);
            long count = 0;
            // Records are loaded in one batch and keyed by id, so the loop can follow the order of
            // the id list.
            Map<Long, DynamicObject> dataMap = Arrays.stream(BusinessDataServiceHelper.load(list.toArray(new Object[list.size()]), type)).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
            for (Long id : list) {
                DynamicObject objArray = dataMap.get(id);
                Long orgid = objArray.getLong("runorg.id");
                // License results are cached per org in the two lists so the check runs once per
                // org. A true result from licenseCheck puts the org in noRightOrgIds and skips all
                // of its records.
                if (noRightOrgIds.contains(orgid)) {
                    continue;
                }
                if (!hasRightOrgIds.contains(orgid)) {
                    if (licenseCheck(objArray)) {
                        noRightOrgIds.add(orgid);
                        continue;
                    }
                    hasRightOrgIds.add(orgid);
                }
                //风险指标入参
                List<DynamicObject> resultList = new ArrayList<>(10);
                //根据日历指标偏离的规则获取计算的开始时间和结束时间
                DynamicObject risk = objArray.getDynamicObject("risk");
                String caltype = risk.getString("caltype");
                // An empty deviatedcount means an offset of 0. Both period ends are shifted with
                // the same count and the risk's caltype, then parsed back to dates.
                int deviatedcount = EmptyCheckUtils.isEmpty(risk.getString("deviatedcount")) ? 0 : Integer.parseInt(risk.getString("deviatedcount"));
                Date calStartDate = DateUtils.stringToDate(TimeDeviatedEnum.getDeviatedDate(skssqq, "-", deviatedcount, caltype));
                Date calEndDate = DateUtils.stringToDate(TimeDeviatedEnum.getDeviatedDate(skssqz, "-", deviatedcount, caltype));

                //风险指标重新计算(即时计算方式)
                RiskService.cal(null, resultList, new DynamicObject[]{objArray}, calStartDate, calEndDate, ResManager.loadKDString("定时计算运行", "RiskCalTask_0", "taxc-tctrc-business"), Boolean.TRUE, eleCode2InfoMap);

                count++;
            }
            // The skipped count is the list size minus count; for example, 10 ids with 3 skipped
            // by license log 7 run and 3 skipped.
            logger.info("任务执行成功 : 一共执行【" + count + "】条,跳过【" + (list.size() - count) + "】条。共计【" + list.size() + "】条");
            logger.info("结束");
        } catch (Exception e) {
            logger.error("任务失败，失败原因：" + e);
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }

    }
    private static boolean licenseCheck(DynamicObject object){
        // Returns exactly the result of LicenseCheckServiceHelper.check for the record's org and
        // the "tctrc" app.
        boolean flag = LicenseCheckServiceHelper.check(object.getString("runorg.id"),null,"tctrc");
        if (flag){
            return true;
        }
        return false;
    }
    private static List<Long> getRunIdList(Map<String,Object> params){
        // The org and template type filters are always applied. Draft purpose and tax category
        // filters are added only when modelid is non-empty, with a missing taxcategory read as 0.
        // Primary keys are converted to Long through their string form.
        List<QFilter> qFilterList = new ArrayList<>();
        QFilter orgFilter = new QFilter("runorg","=",params.getOrDefault("orgid",""));
        QFilter templateTypeFilter = new QFilter("risk.sbbtype.fbasedataid","=",params.getOrDefault("templatetype",""));
        qFilterList.add(orgFilter);
        qFilterList.add(templateTypeFilter);
        if (EmptyCheckUtils.isNotEmpty(params.get("modelid"))){

            QFilter draftPurposeFilter = new QFilter("risk.draftpurpose","=",params.getOrDefault("draftpurpose",""));
            QFilter taxtypeFilter = new QFilter("risk.taxtypemul.fbasedataid","=",Long.parseLong(params.getOrDefault("taxcategory","0").toString()));
            qFilterList.add(draftPurposeFilter);
            qFilterList.add(taxtypeFilter);
        }
        List<Object> list =  QueryServiceHelper.queryPrimaryKeys(RISK_RUN_LIST,qFilterList.toArray(new QFilter[0]),null,-1);
        return list.stream().map(v-> Long.parseLong(v.toString())).collect(Collectors.toList());
    }

}
