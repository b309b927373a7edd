/*
 * Computes a balance-type element amount for one organisation over a date range by querying a
 * balance entity one window at a time. queryElementByBalance picks between two paths: a
 * column-specific path, used when a BalanceFieldEnum entry matches the rule's fieldidd value, and
 * a default path that sums the first selected column. Both paths build the same organisation,
 * period and rule filters and run one query per window. They merge the rows by id and then add up
 * amounts, using isInMonths to decide which rows count as opening amounts. queryElement does not
 * use these paths and hands off to the inherited default query.
 */
package kd.taxc.tctrc.common.element.factory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.element.TimeDeviatedEnum;
import kd.taxc.tctrc.common.enums.BalanceFieldEnum;
import kd.taxc.tctrc.common.util.BigDecimalUtil;
import kd.taxc.tctrc.common.util.CalUtils;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.FilterBuilderUtils;

public class ElementSqlServiceByFinance extends AbstractElementSqlService {

    @Override
    public DynamicObjectCollection queryElement(String orgid, Date startDate, Date endDate, Map<String, String> ruleMap,
                                                DynamicObject orgstate, DynamicObject datastate, String name, String subname, String selectFields,
                                                String tabletype, DynamicObject yearstate, DynamicObject monthstate, String startDateStr, String endDateStr, String dataType) {
        // Only subname and tabletype are dropped; every other argument goes to the inherited
        // default query unchanged.
        return queryDataByDefaultWay(orgid, startDate, endDate,ruleMap, orgstate, datastate,  name,  selectFields,
                yearstate, monthstate, startDateStr, endDateStr, dataType);
    }

    @Override
    public BigDecimal queryElementByBalance(String orgid, Date startDate, Date endDate, Map<String, String> ruleMap,
                                            DynamicObject orgstate, DynamicObject datastate, String name, String subname, String selectFields,
                                            String tabletype, DynamicObject yearstate, DynamicObject monthstate, String startDateStr, String endDateStr, String dataType) {
        // The rule's fieldidd entry picks the balance column, matched case-insensitively against
        // each enum fieldId; a null value matches nothing because equalsIgnoreCase returns false
        // for null, so it falls to the default path.
        String jineziduan = ruleMap.get("fieldidd");
        if (Arrays.stream(BalanceFieldEnum.values()).map(BalanceFieldEnum::getFieldId).anyMatch(v -> v.equalsIgnoreCase(jineziduan))) {
            BalanceFieldEnum balanceFieldEnum = BalanceFieldEnum.getEnumByFieldId(jineziduan);
            return doQueryElement(balanceFieldEnum, orgid, startDate, endDate, ruleMap, orgstate, datastate, name, selectFields,
                    yearstate, monthstate, startDateStr, endDateStr, dataType);
        }
        // No enum entry matched, so the amount is the sum of the first selected column.
        return doQueryElementByDefault(orgid, startDate, endDate, ruleMap, orgstate, datastate, name, selectFields,
                yearstate, monthstate, startDateStr, endDateStr, dataType);
    }

    /**
     * 按月查询余额数据，汇总查询字段第一列作为期初金额
     */
    private BigDecimal doQueryElementByDefault(String orgid, Date startDate, Date endDate, Map<String, String> ruleMap,
                                               DynamicObject orgstate, DynamicObject datastate,String name, String selectFields,
                                               DynamicObject yearstate, DynamicObject monthstate, String startDateStr, String endDateStr,
                                               String dataType) {
        // The organisation column name comes from orgstate's entry; orgid must parse as a long or
        // Long.parseLong throws NumberFormatException.
        QFilter org = new QFilter(orgstate.getString("entryentity.fieldname"), "=", Long.parseLong(orgid));
        // Dates are widened to the first day of the start month and the last day of the end month
        // before CalUtils splits them by the month deviation type; each returned map supplies the
        // startdate and enddate of one query window.
        List<Map<String, Date>> calDateMapList = CalUtils.getCalDate(TimeDeviatedEnum.TIME_DEVIATION_MONTH.getDeviatedType(),
                DateUtils.getFirstDateOfMonth(startDate), DateUtils.getLastDateOfMonth(endDate));
        // The filterjsond rule is used when non-empty, otherwise filterJson; the built filter is
        // added to every window's query.
        QFilter q = FilterBuilderUtils.buildFilter(EmptyCheckUtils.isEmpty(ruleMap.get("filterjsond")) ? ruleMap.get("filterJson") : ruleMap.get("filterjsond"),
                name);
        DynamicObjectCollection dynamicObjects = null;
        List<Integer> months = new ArrayList<>(32);
        for (Map<String, Date> calDateMap : calDateMapList) {
            // The getMonthOfDate value is recorded for every window, even when its query returns
            // nothing, so isInMonths can later match against any month in the range.
            months.add(DateUtils.getMonthOfDate(calDateMap.get("startdate")));
            // A row qualifies for a window when its period begins on or before the window start
            // and its end period ends after the last day of the window's end month, or when its
            // endperiod equals the literal on the next line.
            QFilter skssqq = new QFilter("period.begindate", "<=", calDateMap.get("startdate"));
            QFilter skssqz = new QFilter("endperiod.enddate", ">", DateUtils.getLastDateOfMonth(calDateMap.get("enddate")));
            skssqz.or("endperiod", "=", 99999999999L);
            // 查询数据
            DynamicObjectCollection dynamicObjects2 = queryData(name, selectFields + ",period.begindate", new QFilter[]{org,skssqq,skssqz,q});
            // The first non-empty result becomes the accumulator; later results add only rows
            // whose id is not already present, so a row that qualifies for several windows is
            // counted once. This relies on id being among selectFields.
            if (null == dynamicObjects && EmptyCheckUtils.isNotEmpty(dynamicObjects2)) {
                dynamicObjects = dynamicObjects2;
            } else if (null != dynamicObjects && EmptyCheckUtils.isNotEmpty(dynamicObjects2)) {
                List<Long> ids = dynamicObjects.stream().map(v -> v.getLong("id")).distinct().collect(Collectors.toList());
                for (DynamicObject d : dynamicObjects2) {
                    if (ids.contains(d.getLong("id"))) {
                        continue;
                    }
                    dynamicObjects.add(d);
                    ids.add(d.getLong("id"));
                }
            }
        }
        // Null, not zero, signals that no window found any row.
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return null;
        }
        BigDecimal qichu = BigDecimal.ZERO;
        // 期间开始月份在查询月份内的记录计入 期初记录
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (isInMonths(dynamicObject, months)) {
                // Column 0 is the first entry of selectFields, since period.begindate was appended
                // after it; rows whose period starts outside the recorded months add nothing.
                qichu = BigDecimalUtil.addObject(qichu, dynamicObject.getBigDecimal(0));
            }
        }
        return qichu;
    }

    /**
     * Thin wrapper over QueryServiceHelper.query, shared by both balance paths.
     */
    private DynamicObjectCollection queryData(String entityNumber, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entityNumber, selectFields, filters);
    }

    /**
     * 查询 按余额要素 设定的列
     */
    private BigDecimal doQueryElement(BalanceFieldEnum balanceFieldEnum,
                                      String orgid, Date startDate, Date endDate,
                                      Map<String, String> ruleMap,
                                      DynamicObject orgstate,
                                      DynamicObject datastate,
                                      String name,
                                      String selectFields,
                                      DynamicObject yearstate,
                                      DynamicObject monthstate,
                                      String startDateStr,
                                      String endDateStr,
                                      String dataType) {
        QFilter org = new QFilter(orgstate.getString("entryentity.fieldname"), "=", Long.parseLong(orgid));
        List<Map<String, Date>> calDateMapList = CalUtils.getCalDate(TimeDeviatedEnum.TIME_DEVIATION_MONTH.getDeviatedType(),
                DateUtils.getFirstDateOfMonth(startDate), DateUtils.getLastDateOfMonth(endDate));
        QFilter q = FilterBuilderUtils.buildFilter(EmptyCheckUtils.isEmpty(ruleMap.get("filterjsond")) ? ruleMap.get("filterJson") : ruleMap.get("filterjsond"),
                name);
        DynamicObjectCollection dynamicObjects = null;
        List<Integer> months = new ArrayList<>(32);
        for (Map<String, Date> calDateMap : calDateMapList) {
            months.add(DateUtils.getMonthOfDate(calDateMap.get("startdate")));
            QFilter skssqq = new QFilter("period.begindate", "<=", calDateMap.get("startdate"));
            QFilter skssqz = new QFilter("endperiod.enddate", ">", DateUtils.getLastDateOfMonth(calDateMap.get("enddate")));
            skssqz.or("endperiod", "=", 99999999999L);
            // 查询数据
            DynamicObjectCollection dynamicObjects2 = queryData(name, "id,"+balanceFieldEnum.getSelectField(), new QFilter[]{org,skssqq,skssqz,q});
            if (null == dynamicObjects && EmptyCheckUtils.isNotEmpty(dynamicObjects2)) {
                dynamicObjects = dynamicObjects2;
            } else if (null != dynamicObjects && EmptyCheckUtils.isNotEmpty(dynamicObjects2)) {
                List<Long> ids = dynamicObjects.stream().map(v -> v.getLong("id")).distinct().collect(Collectors.toList());
                for (DynamicObject d : dynamicObjects2) {
                    if (ids.contains(d.getLong("id"))) {
                        continue;
                    }
                    dynamicObjects.add(d);
                    ids.add(d.getLong("id"));
                }
            }
        }
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return null;
        }
        BigDecimal qichu = BigDecimal.ZERO;
        BigDecimal qimo = BigDecimal.ZERO;
        // 期间开始月份在查询月份内则计入 期初记录，否则获取 期末记录 计入期初
        Boolean isNeedAddQiMo = EmptyCheckUtils.isNotEmpty(balanceFieldEnum.getElseFieldCode());
        // For example, a row inside the months with field value 100 and a row outside with
        // else-field value 30 give 130; without an else field code the result is 100.
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (isInMonths(dynamicObject, months)) {
                qichu = BigDecimalUtil.addObject(qichu, dynamicObject.get(balanceFieldEnum.getFieldCode()));
            } else {
                if (isNeedAddQiMo) {
                    qimo = BigDecimalUtil.addObject(qimo, dynamicObject.get(balanceFieldEnum.getElseFieldCode()));
                }
            }
        }
        if (isNeedAddQiMo) {
            qichu = BigDecimalUtil.addObject(qichu, qimo);
        }
        return qichu;
    }

    /**
     * Compares the month value that DateUtils.getMonthOfDate returns for the row's
     * period.begindate with the values recorded per window, so that column has to be present in
     * the row.
     */
    private boolean isInMonths(DynamicObject dynamicObject, List<Integer> months) {
        Date date = dynamicObject.getDate("period.begindate");
        return months.contains(DateUtils.getMonthOfDate(date));
    }
}
