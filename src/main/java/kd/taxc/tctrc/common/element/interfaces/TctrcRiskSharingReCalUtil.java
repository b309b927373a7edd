/*
 * Rebuilds the run-list rows that belong to one risk-sharing document. Existing rows for the
 * sharing id are loaded and keyed by risk, run org and plan. For each plan, the target orgs are
 * the listed orgs plus the orgs matched by org attribute, both limited to the usable subordinates
 * of the document's org. Keys that already exist are updated, missing keys become new rows, and
 * existing keys not produced this time are deleted. Each new row is saved separately under a
 * mutex, after re-querying the same four ids.
 */
package kd.taxc.tctrc.common.element.interfaces;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.FunctionMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.tctrc.common.helper.LicenseCheckServiceHelper;
import kd.taxc.tctrc.common.helper.TaxcMainServiceHelper;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.OrgUtils;

public class TctrcRiskSharingReCalUtil {
    private static Log logger = LogFactory.getLog(TctrcRiskSharingReCalUtil.class);
    /**
     *  传入当前登录组织，查询可用的所有下级组织
     * @param orgid
     * @return
     */
    private static List<Long> getSubOrgIds(Long orgid){
        //只包含当前组织的列表
        List<Long> orgList = Collections.singletonList( orgid);
        //1.查询当前登录组织和其所有下级组织
        List<Long> subOrgList =  OrgUnitServiceHelper.getAllSubordinateOrgs( OrgUtils.getLocalDefaultViewId(),orgList,true);
        // When subordinates are found, the result keeps only the tax main org ids whose tctrc
        // license check returned Boolean.FALSE. If the check map is null or empty, an empty list
        // is returned.
        if(EmptyCheckUtils.isNotEmpty( subOrgList)) {
            //需要过滤启用风险检测的主体
            List<Long> subOrgResList = new ArrayList<>( 10);
            Map<Long, Boolean> map = LicenseCheckServiceHelper.checkBatch( subOrgList,  "tctrc");
            if (null != map && map.size() > 0) {
                //主数据接口中查找主体范围
                List<Long> finalSubOrgResList = new ArrayList<>( 16);
                map.forEach( (k,z) ->{
                    if(z.equals(Boolean.FALSE)){
                        finalSubOrgResList.add(k);
                    }
                });
                subOrgResList = TaxcMainServiceHelper.queryTaxcMainOrgIds();
                // The intersection follows the order of the main-org list.
                subOrgResList.retainAll(finalSubOrgResList);
            }
            return subOrgResList;
        }
        // A null or empty subordinate list is returned unchanged.
        return subOrgList;
    }

    /**
     *  查找某些组织属性，代表的组织
     * @param attrids
     * @return
     */
    private static List<Long> getOrgsByOrgAttrAndParentOrg(List<Long> attrids, List<Long> subOrgIds){
        // Matching is by attribute only, because an empty org list is passed. The result is then
        // narrowed to subOrgIds, and an empty subOrgIds gives an empty list.
        List<Long> attrMatchedOrgIds = TaxcMainServiceHelper.queryTaxcMainOrgIdsByOrgIdsAndOrgAttrIds(new ArrayList<>(), attrids);
        if(EmptyCheckUtils.isEmpty( subOrgIds) ){
            return new ArrayList<>();
        }
        return attrMatchedOrgIds.stream().filter(v -> subOrgIds.contains(v)).collect(Collectors.toList());
    }
    public static final void riskSharingReCal(DynamicObject riskSharingDy) {
        Long riskSharingPkid = riskSharingDy.getLong("id");
        logger.info("into riskSharingReCal, riskSharingPkid : " + riskSharingPkid);
        //1 单据关联的主体就是top主体
        Long riskSharingCreateOrgId =riskSharingDy.getDynamicObject("org").getLong("id");
        //2 先过滤当前风险共享单生成的partial数据,将runList表加载到到内存里面
        QFilter filter = new QFilter("sharingid", "=", riskSharingPkid);
        // Only rows created for this sharing document are loaded, so rows of other documents are
        // never updated or deleted here.
        DynamicObject[] existingRunList = BusinessDataServiceHelper.load("tctrc_risk_run_list", "id,risk,runorg,planid,plannumber,month,day,runtime", new QFilter[]{filter});
        Map<String, DynamicObject> originalMap = new HashMap<>( existingRunList.length );
        List<DynamicObject> updates = new ArrayList<>();
        for (DynamicObject dynamicObject : existingRunList) {
            String risk = dynamicObject.getString("risk.id");
            String runorg = dynamicObject.getString("runorg.id");
            String planid = dynamicObject.getString("planid");
            //key:本地指标-运行组织-运行计划id
            originalMap.put(risk + "-" + runorg + "-" + planid, dynamicObject);
        }
        //3 遍历方案里面的组织,运行计划],然后加载indicatorList初始运行结果,放到到内存里面
        DynamicObjectCollection planentity = riskSharingDy.getDynamicObjectCollection("planentity");
        // Every key generated in this run is collected here. Stored keys missing from the set are
        // deleted afterwards.
        Set<String> currents = new HashSet<>();
        List<DynamicObject> riskRunList = new ArrayList<>();
        //获取可用到主体
        List<Long> subOrgs = getSubOrgIds(riskSharingCreateOrgId);
        logger.info("into riskSharingReCal, subOrgs : " + subOrgs);
        //查询所有的风险口径ids,从数据库里面加载出来
        Set<Long> riskIds = planentity.stream().flatMap(v -> v.getDynamicObjectCollection("riskentity").stream().map(z -> z.getLong("riskid.id"))).collect( Collectors.toSet());
        // Definitions are keyed by id as a string so they can be looked up with
        // riskid.getString("id"). They supply the month and day copied into each run row.
        Map<String, DynamicObject> riskDataMap = QueryServiceHelper.query("tctrc_risk_definition", "id,risktype,month,day", new QFilter[]{new QFilter("id", "in", riskIds)}).stream().collect(Collectors.toMap(k -> k.getString("id"), v -> v));
        for (DynamicObject plan : planentity) {
            //定期,日常 加载组织.
            DynamicObjectCollection subentryentity = plan.getDynamicObjectCollection("subentryentity");
            // A plan with no org entry produces no keys, so its earlier rows are deleted.
            if(EmptyCheckUtils.isEmpty( subentryentity)){
                //没有组织或组织属性时跳过
                continue;
            }
            //这个集合只有1个条目，是一个动态列表类型，包含有组织列表和组织属性列表
            DynamicObjectCollection orgentity = subentryentity.get( 0).getDynamicObjectCollection("mulsharingorg");
            //attrentity
            DynamicObjectCollection orgAttrentity = subentryentity.get( 0).getDynamicObjectCollection("mulsharingorgattr");
            List<Long> attrids = orgAttrentity.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            List<Long> orgentityids = orgentity.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            // Listed orgs outside the usable subordinates are ignored.
            List<Long> listedOrgIds = orgentityids.stream().filter(subOrgs::contains).collect(Collectors.toList());

            List<Long> attrOrgIds = getOrgsByOrgAttrAndParentOrg(attrids, subOrgs);
            // An org matched both by attribute and by listing gives only one key per risk.
            List<Long> orgids = Stream.concat(attrOrgIds.stream(), listedOrgIds.stream()).distinct().collect(Collectors.toList());
            DynamicObjectCollection riskentity = plan.getDynamicObjectCollection("riskentity");
            for (Long orgid : orgids) {
                //跑计划
                for (DynamicObject risk : riskentity) {
                    //创建
                    DynamicObject riskRun = BusinessDataServiceHelper.newDynamicObject( "tctrc_risk_run_list");
                    DynamicObject riskDynamicObject = risk.getDynamicObject("riskid");
                    String riskid = riskDynamicObject.getString("id");
                    String planid = plan.getString("id");
                    //key:风险id-运行组织-运行计划id
                    String key = riskid + "-" + orgid + "-" + planid;
                    //记录当前生成的数据
                    currents.add( key);
                    DynamicObject riskDefinition = riskDataMap.get( riskid);
                    //看看有没有,如果有,请重算
                    DynamicObject update = originalMap.get( key);
                    // An existing row keeps its id and has its plan name and schedule refreshed.
                    // For example, month "3" and day "15" give runtime "3,15". If the definition
                    // is missing, the old schedule is left as it was.
                    if(null != update){
                        //如果找到,直接修改更新强制重算
                        update.set( "plannumber",plan.getString("name"));
                        if(riskDefinition != null ){
                            String month = riskDefinition.getString("month");
                            update.set(  "month",month);
                            String day = riskDefinition.getString("day");
                            update.set( "day",day);
                            update.set( "runtime", month +","+day );
                        }
                        updates.add( update);
                    }else {
                        // A new row also records sharingid, so the next rebuild loads it, and it
                        // records assignorg, which the duplicate check below filters on.
                        riskRun.set( "risk",riskid);
                        //运行单据关联上风险共享单的主体
                        riskRun.set( "assignorg", riskSharingCreateOrgId);
                        riskRun.set( "runorg",orgid);
                        riskRun.set( "planid", planid);
                        riskRun.set( "plannumber",plan.getString("name"));
                        riskRun.set( "sharingid",riskSharingPkid);
                        if(riskDefinition != null ){
                            String month = riskDefinition.getString("month");
                            riskRun.set(  "month",month);
                            String day = riskDefinition.getString("day");
                            riskRun.set( "day",day);
                            riskRun.set( "runtime", month +","+day );
                        }
                        riskRunList.add(riskRun);
                    }
                }
            }
        }
        List<Long> needDeleteIds = new ArrayList<>( );
        for (Map.Entry<String, DynamicObject> entry : originalMap.entrySet()) {
            String key = entry.getKey();
            if(!currents.contains( key)){
                needDeleteIds.add( entry.getValue().getLong( "id"));
            }
        }
        //需要删除
        QFilter idsFilter = new QFilter( "id","in",needDeleteIds);
        // Deletes are issued before the updates and inserts are saved.
        DeleteServiceHelper.delete( "tctrc_risk_run_list",new QFilter[]{idsFilter});
        //保存
        logger.info("into riskSharingReCal, update : " + updates.size() + ",riskRunList :" + riskRunList.size());
        // All updated rows are saved in one call.
        SaveServiceHelper.update( updates.toArray( new DynamicObject[0]));
        if(EmptyCheckUtils.isNotEmpty( riskRunList)) {
            StringJoiner logJoiner = new StringJoiner( "\r\n" );
            for (DynamicObject dynamicObject : riskRunList) {
                String risk = dynamicObject.getString("risk");
                String runorg = dynamicObject.getString("runorg");
                String planid = dynamicObject.getString("planid");
                String assignorg = dynamicObject.getString("assignorg");
                // Each new row takes a lock keyed on the risk id and the joined run org, plan and
                // assign org. Inside the lock it saves only if no row with the same four ids
                // exists yet. A row whose lock is not granted is not saved. An exception is logged
                // and the loop moves on to the next row.
                try(FunctionMutex funMutex = FunctionMutex.create()) {
                    boolean success = funMutex.require( Long.parseLong( risk), "createRiskRunList" + runorg + planid + assignorg);
                    // This entry is logged whether or not the lock was granted.
                    logJoiner.add("createRiskRunList Lock "+String.format("%s-%s-%s-%s", risk,runorg,planid,assignorg));
                    if (success) {
                        DynamicObject[] doAgainQueryResList = queryRiskRunList(risk, runorg, planid, assignorg);
                        if(EmptyCheckUtils.isEmpty( doAgainQueryResList)){
                            SaveServiceHelper.save( new DynamicObject[]{dynamicObject});
                        }
                    }
                }catch (Exception e){
                    logJoiner.add("===kd.taxc.tctrc.common.element.interfaces.TctrcRiskSharingReCalUtil.riskSharingReCal==error:"+e.getMessage());
                }
            }
            if(logJoiner.length() > 0){
                logger.info(logJoiner.toString());
            }
        }
    }

    /**
     * Looks up rows by risk, run org, plan and assign org together, without the sharing id, so a
     * matching row created by any document prevents the save. A non-numeric id raises
     * NumberFormatException, which the caller's catch logs.
     */
    private static DynamicObject[] queryRiskRunList(String risk,String runorg,String planid,String assignorg){
        QFilter filter = new QFilter("risk", "=", Long.parseLong( risk));
        QFilter filter2 = new QFilter("runorg", "=", Long.parseLong( runorg));
        QFilter filter3 = new QFilter("planid", "=", Long.parseLong( planid));
        QFilter filter4 = new QFilter("assignorg", "=",Long.parseLong( assignorg));
        return BusinessDataServiceHelper.load( "tctrc_risk_run_list", "id,risk,runorg,planid,plannumber,month,day,runtime", new QFilter[]{filter, filter2,filter3,filter4});
    }
}
