/*
 * Fetches element rows from a child table by first finding matching header rows, then querying the
 * child table for rows whose sbbid is one of those header ids. The header query is restricted by
 * organisation, by the template type derived from tabletype or from the template type table, and
 * normally by date. For the CCXWS table type and for subnames in SPECIAL_LIST, the date
 * restriction moves to the child query instead. findSelectFieldList builds the column list for
 * that child query, including the columns that the rule's filter refers to.
 */
package kd.taxc.tctrc.common.element.factory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.enums.TableTypeMapTemplateTypeEnum;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.FilterBuilderUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 按主表关联查询要素值
 * 当前只有 bdtaxr_pay_record 等于是以子表 数据状态为准
 */
public class ElementSqlServiceByMain extends AbstractElementSqlService {

    /**
     * Compared with the lowercased subname, so matching is case-insensitive.
     */
    private static final List<String> SPECIAL_LIST = Collections.singletonList("bdtaxr_pay_record");

    @Override
    public DynamicObjectCollection queryElement(String orgid, Date startDate, Date endDate, Map<String, String> ruleMap,
                                                DynamicObject orgstate, DynamicObject datastate, String name, String subname, String selectFields,
                                                String tabletype, DynamicObject yearstate, DynamicObject monthstate, String startDateStr, String endDateStr, String dataType) {

        QFilter orgFilter = new QFilter(orgstate.getString("entryentity.fieldname"), "=", Long.parseLong(orgid));
        // Both bounds are inclusive and use the column named by datastate, which is applied to the
        // header or the child table depending on the branch below.
        QFilter skssqq = new QFilter(datastate.getString("entryentity.fieldname"), ">=", startDate);
        QFilter skssqz = new QFilter(datastate.getString("entryentity.fieldname"), "<=", endDate);
        boolean isCCXWS = false;
        boolean isSpecial = false;
        QFilter templateTypeFilter;
        if (StringUtils.isNotEmpty(subname)) {
            TableTypeMapTemplateTypeEnum typeEnum = TableTypeMapTemplateTypeEnum.getEnumByTableType(tabletype);
            if (null != typeEnum) {
                isCCXWS = TableTypeMapTemplateTypeEnum.CCXWS == typeEnum; // CCXWS 类型时，主表不按日期过滤，改由子表按日期过滤
                isSpecial = SPECIAL_LIST.contains(subname.toLowerCase());
                // This subname keeps header date filtering even under the CCXWS type.
                if("tcret_ccxws_info".equalsIgnoreCase(subname)) {
                    isCCXWS  = false;
                }
                templateTypeFilter = new QFilter("type", "=", typeEnum.getTemplateType());
            } else {
                // 有关联的表单 获取对应的表单标识，标识对应内容类型 是 一这个值 一对一
                QFilter entryid = new QFilter("entryentity.entityid", "=", subname);
                DynamicObjectCollection typeCollection = QueryServiceHelper.query("tpo_template_type", "id", new QFilter[]{entryid});
                if (null == typeCollection || typeCollection.isEmpty()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("根据 entryentity.entityid =%s，查询 tctb_template_type 不存在 。", "ElementSqlServiceByMain_4", "taxc-tctrc-common"), subname));
                }
                if (typeCollection.size() > 1) {
                    throw new KDBizException(String.format(ResManager.loadKDString("根据 entryentity.entityid =%s，查询 tctb_template_type 存在多条记录 。", "ElementSqlServiceByMain_5", "taxc-tctrc-common"), subname));
                }
                templateTypeFilter = new QFilter("type", "=", typeCollection.get(0).get(0));
            }
        } else {
            // 有关联的表单 获取对应的表单标识，标识对应内容类型 是 一这个值 一对一
            QFilter entryid = new QFilter("entryentity.entityid", "=", subname);
            DynamicObjectCollection type = QueryServiceHelper.query("tpo_template_type", "id", new QFilter[]{entryid});
            templateTypeFilter = new QFilter("type", "=", type.get(0).get(0));
        }
        // 表头基础信息查询
        DynamicObjectCollection fidCollection;
        if (isCCXWS || isSpecial) { // 主表不按日期过滤
            fidCollection = QueryServiceHelper.query(name, "id", new QFilter[]{orgFilter, templateTypeFilter});
        } else {
            fidCollection = QueryServiceHelper.query(name, "id", new QFilter[]{orgFilter, skssqq, skssqz, templateTypeFilter});
        }
        if (EmptyCheckUtils.isNotEmpty(fidCollection)) {
            List<String> sbbids = new ArrayList<>();
            for (DynamicObject dynamicObject : fidCollection) {
                sbbids.add(dynamicObject.getString("id"));
            }
            QFilter filter = new QFilter("sbbid", "in", sbbids);
            if (isCCXWS || isSpecial) { // 子表按日期过滤
                filter.and(skssqq).and(skssqz);
            }
            // The rule filter is built against subname because it is applied to the child query; a
            // null result adds no condition.
            QFilter q = FilterBuilderUtils.buildFilter(EmptyCheckUtils.isEmpty(ruleMap.get("filterjsond")) ? ruleMap.get("filterJson") : ruleMap.get("filterjsond"),
                    subname);
            if(q != null){
                filter = filter.and(q);
            }
            return QueryServiceHelper.query(subname, selectFields, new QFilter[]{filter});
        }
        // An empty collection, rather than null, is returned when no header row matches.
        return new DynamicObjectCollection();
    }

    @Override
    public List<String> findSelectFieldList(boolean ischild, List<DynamicObject> fields, String name, String subname,
                                            Map<String, String> ruleMap) {
        // Column names are collected in first-seen order without duplicates.
        List<String> selectFieldList = new ArrayList<>(fields.size());
        for (DynamicObject field : fields) {
            String tbFlag = field.getString("entryentity.fieldsubname");
            String fieldname = field.getString("entryentity.fieldname");
            // If any field belongs to a table other than subname (trimmed, case-insensitive), the
            // whole list is discarded and an empty list is returned at once.
            if (!subname.trim().equalsIgnoreCase(tbFlag.trim())) {
                return new ArrayList<>(0);
            }
            if (!selectFieldList.contains(fieldname)) {
                selectFieldList.add(fieldname);
            }
        }
        // 如果有自定义的查询条件 将条件字段加入查询字段
        QFilter qFilter = FilterBuilderUtils.buildFilter(EmptyCheckUtils.isEmpty(ruleMap.get("filterjsond")) ? ruleMap.get("filterJson") : ruleMap.get("filterjsond"),
                subname);
        if (null != qFilter) {
            if (!selectFieldList.contains(qFilter.getProperty())) {
                selectFieldList.add(qFilter.getProperty());
            }
            List<QFilter.QFilterNest> qFilters = qFilter.getNests(true);
            if (EmptyCheckUtils.isNotEmpty(qFilters)) {
                for (QFilter.QFilterNest filterNest : qFilters) {
                    String field = filterNest.getFilter().getProperty();
                    if (!selectFieldList.contains(field)) {
                        selectFieldList.add(field);
                    }
                }
            }
        }
        // 固定增加
        if (!selectFieldList.contains("id")) {
            selectFieldList.add("id");
        }
        return selectFieldList;
    }
}
