/*
 * Gives ElementSqlService implementations two shared ways to read data. The default way builds
 * QFilters on the data source's org and date entry fields and queries the table directly, and
 * queryElementByBalance sums the first column of the rows queryElement returns. The common-service
 * way reads the custom data source through TaxcCustomSourceDataServiceHelper with the rule's
 * filter, and sumFirstField adds up the first field and closes the DataSet. Sums start at null, so
 * when there are no rows the result is null, not 0. findSelectFieldList builds the column list and
 * appends the filter fields and id.
 */
package kd.taxc.tctrc.common.element.factory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.TaxcCustomSourceDataServiceHelper;
import kd.taxc.tctrc.common.util.BigDecimalUtil;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.FilterBuilderUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * The shared way of reading element data: the table's rows for the org field, the date field
 * between the dates and the rule's filter. Amounts are read from the first selected field.
 */
public abstract class AbstractElementSqlService implements ElementSqlService {

    /**
     * 按组织、日期字段与规则过滤条件查询数据。Both date bounds are inclusive.
     */
    protected DynamicObjectCollection queryDataByDefaultWay(String orgid, Date startDate, Date endDate, Map<String, String> ruleMap,
                                                            DynamicObject orgstate, DynamicObject datastate, String name, String selectFields,
                                                            DynamicObject yearstate, DynamicObject monthstate, String startDateStr, String endDateStr, String dataType) {
        // orgid must be decimal text, since Long.parseLong throws NumberFormatException for null
        // or any other text.
        QFilter org = new QFilter(orgstate.getString("entryentity.fieldname"), "=", Long.parseLong(orgid));
        // The bounds use >= and <=, so rows dated on the start or end day both count; with the
        // example's quarter, a row on 2024-03-31 is in and one on 2024-04-01 is out.
        QFilter skssqq = new QFilter(datastate.getString("entryentity.fieldname"), ">=", startDate);
        QFilter skssqz = new QFilter(datastate.getString("entryentity.fieldname"), "<=", endDate);
        // The rule's filter is built for entity name and joined with the org and date filters, all
        // of which must hold.
        QFilter q = FilterBuilderUtils.buildFilter(FilterBuilderUtils.getCondition(ruleMap), name);
        return QueryServiceHelper.query(name, selectFields, new QFilter[]{org, skssqq, skssqz, q});
    }

    /**
     * The first selected column of queryElement summed.
     */
    @Override
    public BigDecimal queryElementByBalance(String orgid, Date startDate, Date endDate, Map<String, String> ruleMap,
                                            DynamicObject orgstate, DynamicObject datastate, String name, String subname, String selectFields,
                                            String tabletype, DynamicObject yearstate, DynamicObject monthstate, String startDateStr, String endDateStr, String dataType) {
        // sum stays null until a row is added, so an empty result gives null, not 0.
        BigDecimal sum = null;
        for (DynamicObject row : queryElement(orgid, startDate, endDate, ruleMap, orgstate, datastate, name, subname, selectFields,
                tabletype, yearstate, monthstate, startDateStr, endDateStr, dataType)) {
            // getBigDecimal(0) reads the first selected column, so the amount field must come
            // first in selectFields.
            sum = BigDecimalUtil.addObject(sum, row.getBigDecimal(0));
        }
        return sum;
    }

    /**
     * A field of the table itself is selected bare, any other as "fieldsubname.field"; the fields of
     * the rule's filter and "id" follow.
     */
    @Override
    public List<String> findSelectFieldList(boolean ischild, List<DynamicObject> fields, String name, String subname, Map<String, String> ruleMap) {
        // The capacity of the field count plus two leaves room for one filter field and id.
        List<String> selectFieldList = new ArrayList<>(fields.size() + 2);
        for (DynamicObject field : fields) {
            String fieldSubName = field.getString("entryentity.fieldsubname");
            String fieldName = field.getString("entryentity.fieldname");
            // An empty or same-entity subname selects the field bare; the example's data source
            // sets fieldsubname to its own entity, so amount stays amount, while a field of
            // another entity becomes, for example, sub.amount.
            selectFieldList.add(StringUtils.isEmpty(fieldSubName) || fieldSubName.equalsIgnoreCase(name) ? fieldName : fieldSubName + "." + fieldName);
        }
        // 过滤条件字段加入查询字段
        QFilter qFilter = FilterBuilderUtils.buildFilter(FilterBuilderUtils.getCondition(ruleMap), name);
        if (null != qFilter) {
            // recombine splits the filter into its single conditions, so each filtered property is
            // also selected; a property used in two conditions is added twice.
            for (QFilter filter : qFilter.recombine()) {
                selectFieldList.add(filter.getProperty());
            }
        }
        // id always comes last, after the filter fields.
        selectFieldList.add("id");
        return selectFieldList;
    }

    @Override
    public BigDecimal queryElementCommonService(String orgid, Date startDate, Date endDate, String tabletype, String name,
                                                String selectFields, Long taxType, Map<String, String> ruleMap) {
        // Only the rule's filter goes into the list, because the org and the period are passed as
        // separate arguments.
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(FilterBuilderUtils.buildFilter(FilterBuilderUtils.getCondition(ruleMap), name));
        return sumFirstField(fetchDataCommonService(orgid, startDate, endDate, tabletype, name, selectFields, taxType, ruleMap, filters), selectFields);
    }

    @Override
    public BigDecimal queryElementByMultiData(String orgid, Date startDate, Date endDate, String tabletype, String name,
                                              String subname, Long taxType, String draftPurpose, Map<String, String> ruleMap) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(FilterBuilderUtils.buildFilter(FilterBuilderUtils.getCondition(ruleMap), name));
        // A tax type of 0 means unset.
        if (null != taxType && 0L != taxType) {
            filters.add(new QFilter("taxtype", "=", taxType));
        }
        // An empty draft purpose adds no filter.
        if (EmptyCheckUtils.isNotEmpty(draftPurpose)) {
            filters.add(new QFilter("draftpurpose", "=", draftPurpose));
        }
        // selectFields comes from the rule's fieldidd rather than from the caller; in the example
        // that is the data source's entry row id for the field, and its first item decides what
        // sumFirstField adds.
        String selectFields = ruleMap.get("fieldidd");
        return sumFirstField(fetchDataCommonService(orgid, startDate, endDate, tabletype, name, selectFields, taxType, ruleMap, filters), selectFields);
    }

    /**
     * Reads the data source named by the rule's "tableidd" for the org and period. When name is not
     * the data source's own entity but its sub entity, the bare fields are read from the sub entity's
     * rows of those documents.
     */
    @Override
    public DataSet fetchDataCommonService(String orgid, Date startDate, Date endDate, String tabletype, String name,
                                          String selectFields, Long taxType, Map<String, String> ruleMap, List<QFilter> filters) {
        // tableidd must be numeric text, since a missing key makes parseLong throw.
        Long tableId = Long.parseLong(ruleMap.get("tableidd"));
        DynamicObject source = QueryServiceHelper.queryOne("tctb_custom_datasource", "name", new QFilter[]{new QFilter("id", "=", tableId)});
        // When the source's name differs, for example name "sub" with fields "amount, kind", the
        // select becomes "sub.amount as amount,sub.kind as kind", so the rows keep the bare names
        // that sumFirstField reads. When no source row is found, the fields stay as given.
        if (null != source && !name.equalsIgnoreCase(source.getString("name"))) {
            selectFields = Arrays.stream(selectFields.split(",")).map(f -> name + "." + f.trim() + " as " + f.trim()).collect(Collectors.joining(","));
        }
        // The dates are passed as formatted text, and filters carries the rule filter along with
        // any extra conditions.
        return TaxcCustomSourceDataServiceHelper.queryBizDataRetDoc(Long.parseLong(orgid), DateUtils.format(startDate), DateUtils.format(endDate),
                tableId, selectFields, filters, null);
    }

    /**
     * The first selected field summed over the rows, or null when there are none; the DataSet is
     * closed.
     */
    private BigDecimal sumFirstField(DataSet dataSet, String selectFields) {
        // A null DataSet gives null, the same as a result with no rows.
        if (null == dataSet) {
            return null;
        }
        // The amount name is the first comma-separated field, trimmed; with the alias form above
        // it is the bare name.
        String amountField = selectFields.split(",")[0].trim();
        BigDecimal sum = null;
        try {
            Iterator<Row> rowIterator = dataSet.iterator();
            while (rowIterator.hasNext()) {
                sum = BigDecimalUtil.addObject(sum, rowIterator.next().getBigDecimal(amountField));
            }
        } finally {
            // close runs in finally, so the DataSet is released even when a value cannot be read
            // as a BigDecimal.
            dataSet.close();
        }
        return sum;
    }
}
