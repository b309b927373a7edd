/*
 * Turns configured custom data sources into numeric values for tax risk elements. The main
 * instance path is fetchData with a DTO. It resolves the query months, builds a select key from
 * the data source field entries, and builds the where filters: rule filters, optional tax type and
 * draft purpose filters, and org-mapping filters. It then reads one amount per row of the returned
 * DataSet. fetchDataForSampleRisk and the deprecated static fetchData overloads each read the data
 * source configuration rows, pick the requested fields and the org, date, year and month flag
 * rows, and hand the query to the ElementSqlService that the factory picks. The class keeps no
 * per-call state, so the one shared instance and the constant entity list are all that callers
 * share.
 */
package kd.taxc.tctrc.common.datawarehouse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.customsource.CustomSource;
import kd.taxc.bdtaxr.business.customsource.CustomSource.EntityField;
import kd.taxc.bdtaxr.common.helper.TaxcCustomSourceDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.orgmapping.TaxOrgMappingFlexHelper;
import kd.taxc.bdtaxr.common.helper.tctb.orgmapping.TaxcOrgMappingDataServiceHelper;
import kd.taxc.tctrc.common.element.factory.ElementSqlService;
import kd.taxc.tctrc.common.element.factory.ElementSqlServiceFactory;
import kd.taxc.tctrc.common.entity.calculate.ElementCalculateDo;
import kd.taxc.tctrc.common.entity.calculate.RiskCalculateParamDo;
import kd.taxc.tctrc.common.entity.datawarehouse.ElementFetchDataDTO;
import kd.taxc.tctrc.common.enums.BooleanEnum;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.ElementUtil;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.FilterBuilderUtils;

public class ElementFetchDataHelper {
    private static final Log logger = LogFactory.getLog(ElementFetchDataHelper.class);
    /**
     * Entity names that the multi-rule static fetchData routes through queryDataForSpecial instead
     * of the generic queryElement, so that sub-entity fields can be queried against the sub
     * entity.
     */
    private static final List<String> SPECIALLIST = Arrays.asList("tdm_fcs_basic_info", "tcvat_acc_inv_comp", "tdm_finance_lrbfilter");
    /**
     * Single shared instance handed out by getInstance; the class has no mutable instance fields,
     * so every caller can use it without carrying state between calls.
     */
    private static ElementFetchDataHelper elementFetchDataHelper = new ElementFetchDataHelper();

    public static ElementFetchDataHelper getInstance() {
        return elementFetchDataHelper;
    }

    /**
     * Only wraps the three inputs into the DTO that fetchData reads; nothing is checked here, so a
     * missing rule key or an empty data source list fails later inside fetchData.
     */
    public ElementFetchDataDTO build(ElementCalculateDo elementCalculateDo, List<DynamicObject> datasourceList, Map<String, String> ruleMap) {
        return new ElementFetchDataDTO(elementCalculateDo, datasourceList, ruleMap);
    }

    /**
     * Delegates with a null joiner, so no trace line about dates and filters is recorded.
     */
    @Deprecated
    public List<BigDecimal> fetchData(ElementFetchDataDTO elementFetchDataDTO) {
        return this.fetchData(elementFetchDataDTO, null);
    }

    /**
     * Returns one BigDecimal per row of the queried DataSet, in row order, with no summing here.
     * Preconditions: the data source list must be non-empty because its first entry supplies the
     * table name and id. The element's org id must parse as a long, or NumberFormatException is
     * thrown. The rule map must hold fieldidd for non-declare tables. An absent DataSet gives an
     * empty list.
     */
    public List<BigDecimal> fetchData(ElementFetchDataDTO elementFetchDataDTO, StringJoiner joiner) {
        ElementCalculateDo elementCalculateParam = elementFetchDataDTO.getElementCalculateDo();
        Map<String, String> ruleMap = elementFetchDataDTO.getRuleMap();
        // When the rule's isNeedChangeQueryDate matches the YES code (case-insensitive), the
        // rule's own query dates replace the element's data-type dates and are widened to whole
        // months: a mid-month start moves to the first day of its month, and a mid-month end moves
        // to the last day of its month.
        Date queryStartDate = BooleanEnum.YES.getCode().equalsIgnoreCase(ruleMap.get("isNeedChangeQueryDate")) ? DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(ruleMap.get("querystartdate"))) : elementCalculateParam.getElementFetchRuleParam().getStartDateByDataType();
        Date queryEndDate = BooleanEnum.YES.getCode().equalsIgnoreCase(ruleMap.get("isNeedChangeQueryDate")) ? DateUtils.getLastDateOfMonth(DateUtils.stringToDate(ruleMap.get("queryenddate"))) : elementCalculateParam.getElementFetchRuleParam().getEndDateByDataType();
        long orgId = Long.parseLong(elementFetchDataDTO.getElementCalculateDo().getOrgId());
        // The select key is built before the filters because its first comma-separated entry later
        // names the amount column read from each row.
        String selectKey = this.getSelectKey(ruleMap, elementFetchDataDTO.getDatasourceList());
        List<QFilter> whereFilter = this.getWhereFilter(elementFetchDataDTO, orgId, queryStartDate, queryEndDate);
        // The joiner is optional; when present it receives the resolved dates, the org id and the
        // filters serialized as JSON for tracing.
        if (joiner != null) {
            joiner.add(String.format("===kd.taxc.tctrc.common.datawarehouse.ElementFetchDataHelper.fetchData===queryStartDate:%1$s,queryEndDate:%2$s,orgId:%3$s,whereFilter:%4$s", DateUtils.format(queryStartDate), DateUtils.format(queryEndDate), orgId, SerializationUtils.toJsonString(whereFilter)));
        }
        List<BigDecimal> result = new ArrayList<>(16);
        // The table id comes from the first data source entry, so all entries in the list are
        // expected to describe the same table; the formatted whole-month dates bound the query.
        DataSet ds = TaxcCustomSourceDataServiceHelper.queryBizDataRetDoc(orgId, DateUtils.format(queryStartDate), DateUtils.format(queryEndDate), elementFetchDataDTO.getDatasourceList().get(0).getLong("id"), selectKey, whereFilter, null);
        // Holds any exception raised while reading rows, so that a failure in close during the
        // finally block is attached to it as suppressed instead of replacing it, which is the same
        // behaviour as try-with-resources.
        Throwable e = null;

        try {
            // Returning here still runs the finally block, which skips close because ds is null.
            if (ds == null) {
                return result;
            }

            // the first selected field holds the amount
            String amountFieldName = selectKey.split(",")[0];
            // Each row adds exactly one value, so the size of the result equals the number of rows
            // returned by the data service.
            for (Row row : ds) {
                result.add(this.getAmountValueFromDatasetRow(row, amountFieldName));
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            // The DataSet is closed on every exit path once it exists; on a successful read a
            // close failure propagates, while after a read failure the original exception wins.
            if (ds != null) {
                if (e != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeException) {
                        e.addSuppressed(closeException);
                    }
                } else {
                    ds.close();
                }
            }

        }

        return result;
    }

    /**
     * Builds the comma-separated select list from the data source entries whose entry id appears
     * in fieldidd, in the order of the data source list rather than the order of fieldidd. For the
     * two declare tables the raw fieldidd value is returned unchanged. For the voucher and balance
     * tables some reference fields are selected bare or prefixed by the sub name. Every other
     * field is resolved through the four-argument overload.
     */
    private String getSelectKey(Map<String, String> ruleMap, List<DynamicObject> datasourceList) {
        String tableName = datasourceList.get(0).getString("name");
        String subName = datasourceList.get(0).getString("zbsubname");
        if (!"tpo_declare_main_tsd".equals(tableName) && !"tpo_declare_main_tsc".equals(tableName)) {
            // Splitting fieldidd means this branch needs that key present; a single id without
            // commas yields a one-element list.
            List<String> fieldIdList = Arrays.stream(ruleMap.get("fieldidd").split(",")).collect(Collectors.toList());
            StringJoiner selectKeyJoiner = new StringJoiner(",");
            for (DynamicObject datasource : datasourceList) {
                if (fieldIdList.contains(datasource.getString("entryentity.id"))) {
                    String fieldSubName = datasource.getString("entryentity.fieldsubname");
                    String fieldName = datasource.getString("entryentity.fieldname");
                    // For the voucher table, a voucher-type field is selected by its bare name and
                    // an account field is prefixed with the table's sub name, for example subName
                    // S and field F give S.F; any other field sub name falls through to the
                    // generic resolution below.
                    if ("gl_voucher".equalsIgnoreCase(tableName)) {
                        if ("gl_vouchertype".equalsIgnoreCase(fieldSubName)) {
                            selectKeyJoiner.add(fieldName);
                            continue;
                        }

                        if ("bd_accountview".equalsIgnoreCase(fieldSubName)) {
                            selectKeyJoiner.add(subName + "." + fieldName);
                            continue;
                        }
                    } else if ("gl_balance".equalsIgnoreCase(tableName) && ("bd_accountbookstype".equalsIgnoreCase(fieldSubName) || "bd_accountview".equalsIgnoreCase(fieldSubName))) {
                        selectKeyJoiner.add(fieldName);
                        continue;
                    }

                    selectKeyJoiner.add(this.getSelectKey(fieldName, tableName, subName, fieldSubName));
                }
            }

            return selectKeyJoiner.toString();
        } else {
            return ruleMap.get("fieldidd");
        }
    }

    /**
     * Resolves a field to a property path using the main entity's metadata. If the field is not a
     * property of the main entity it is returned bare. If it is, the field sub name decides the
     * path. When the sub name is the main table, the bare name is used. When it is the sub table
     * and is an entry, the result is entry.field. When it is a sub-entry, the result is
     * parentEntry.subEntry.field. Otherwise the path is subTable.fieldSubName.field.
     */
    private String getSelectKey(String fieldName, String tableName, String subTableName, String fieldSubName) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(tableName);
        if (mainEntityType.findProperty(fieldName) != null) {
            if (StringUtils.equalsIgnoreCase(tableName, fieldSubName)) {
                return fieldName;
            }

            if (StringUtils.equalsIgnoreCase(subTableName, fieldSubName)) {
                // Example: the sub table S is an entry on the main entity and the field is amount,
                // so the result is S.amount.
                if (mainEntityType.findProperty(fieldSubName) instanceof EntryProp) {
                    return fieldSubName + "." + fieldName;
                }

                // A sub-entry needs its parent entry in front, so for parent P, sub-entry S and
                // field amount the path becomes P.S.amount.
                if (mainEntityType.findProperty(fieldSubName) instanceof SubEntryProp) {
                    return mainEntityType.findProperty(fieldSubName).getParent().getName() + "." + fieldSubName + "." + fieldName;
                }

                return fieldName;
            }

            // Reached when the field sub name is neither the main table nor the sub table, for
            // example sub table S, field sub name R and field x give S.R.x.
            return subTableName + "." + fieldSubName + "." + fieldName;
        } else {
            return fieldName;
        }
    }

    /**
     * Collects the query filters for fetchData. It locates the data source entry that matches the
     * first id in fieldidd and uses its table and sub name. Either flex-field filters or the
     * rule's JSON filter are applied against the main or the sub entity. Declare tables add tax
     * type and draft purpose conditions, and org-mapping filters are appended last. When no entry
     * matches, an empty list is returned and no org-mapping filters are added either.
     */
    private List<QFilter> getWhereFilter(ElementFetchDataDTO elementFetchDataDTO, Long orgId, Date startDate, Date endDate) {
        Map<String, String> ruleMap = elementFetchDataDTO.getRuleMap();
        List<QFilter> whereFilter = new ArrayList<>(16);
        List<String> fieldIdList = Arrays.stream(ruleMap.get("fieldidd").split(",")).collect(Collectors.toList());
        // Only the first id in fieldidd decides which table and sub entity the filters target,
        // even when several fields are selected.
        DynamicObject datasourceObject = elementFetchDataDTO.getDatasourceList().stream().filter((p) -> {
            return p.getString("entryentity.id").equals(fieldIdList.get(0));
        }).findFirst().orElse(null);
        if (datasourceObject == null) {
            return new ArrayList<>(0);
        } else {
            String tableName = datasourceObject.getString("name");
            String subName = datasourceObject.getString("zbsubname");
            // Whether the matched field is a property of the main entity decides if the filters
            // are built against the main table name or the sub name.
            boolean isInMainTable = this.selectKeyIsInMainTable(datasourceObject.getString("entryentity.fieldname"), tableName);
            Set<String> flexFieldList = FilterBuilderUtils.checkAndGetFlexField(ruleMap, isInMainTable ? tableName : subName);
            QFilter filter;
            // Flex-field filters and the JSON filter are exclusive: when the rule names any flex
            // fields, the JSON filter is not parsed at all.
            if (EmptyCheckUtils.isNotEmpty(flexFieldList)) {
                List<QFilter> qFilters = FilterBuilderUtils.analyzeFlexFilter(ruleMap, isInMainTable ? tableName : subName, flexFieldList);
                whereFilter.addAll(qFilters);
            } else {
                // filterjsond is preferred; only when it is empty does the filterJson value supply
                // the filter text.
                filter = FilterBuilderUtils.buildFilter(EmptyCheckUtils.isEmpty(ruleMap.get("filterjsond")) ? ruleMap.get("filterJson") : ruleMap.get("filterjsond"), isInMainTable ? tableName : subName);
                whereFilter.add(filter);
            }

            // Only the two declare tables get element-level tax type and draft purpose conditions.
            if ("tpo_declare_main_tsd".equals(tableName) || "tpo_declare_main_tsc".equals(tableName)) {
                DynamicObject elementObject = elementFetchDataDTO.getElementCalculateDo().getElement();
                long taxTypeId = elementObject.getLong("taxtype");
                // A zero tax type is treated as unset, so no tax type condition is added.
                if (0L != taxTypeId) {
                    whereFilter.add(new QFilter("taxtype", "=", taxTypeId));
                }

                String draftPurpose = elementObject.getString("draftpurpose");
                if (EmptyCheckUtils.isNotEmpty(draftPurpose)) {
                    whereFilter.add(new QFilter("draftpurpose", "=", draftPurpose));
                }
            }

            // Appends to the same list in place, so the org-mapping conditions follow the rule and
            // declare conditions.
            this.compositeFetchDataMappingFilter(elementFetchDataDTO, whereFilter, orgId, startDate, endDate);
            return whereFilter;
        }
    }

    /**
     * True when the main entity's metadata defines the field; this decides whether filters target
     * the main table or the sub entity.
     */
    private boolean selectKeyIsInMainTable(String fieldName, String tableName) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(tableName);
        return mainEntityType.findProperty(fieldName) != null;
    }

    /**
     * Adds org-mapping filters for the table of the first data source entry. It loads the org's
     * mapping data for the element's tax type within the query dates. Each flex field of the
     * custom source gets a flex filter built from the mapped business ids. Each other access-map
     * field gets a plain in filter. Fields with no mapped ids add nothing.
     */
    private void compositeFetchDataMappingFilter(ElementFetchDataDTO elementFetchDataDTO, List<QFilter> whereFilter, Long orgId, Date startDate, Date endDate) {
        long tableId = elementFetchDataDTO.getDatasourceList().get(0).getLong("id");
        long taxTypeId = elementFetchDataDTO.getElementCalculateDo().getElement().getLong("taxtype");
        // Each mapping item is read later by its mappingId and by a detail list of maps carrying
        // businessid.
        List<Map<String, Object>> mappingDataList = TaxcOrgMappingDataServiceHelper.getOrgMappingInfoByOrgIdAndCategoryId(orgId, taxTypeId, startDate, endDate).getData();
        CustomSource customSource = TaxcCustomSourceDataServiceHelper.queryCustomSource(tableId);
        List<EntityField> mapFlexFields = customSource.getAllFlexFiled();
        for (EntityField field : mapFlexFields) {
            QFilter flexFilter = this.getFieldFlexFilter(mappingDataList, field);
            if (flexFilter != null) {
                whereFilter.add(flexFilter);
            }
        }

        // flex fields are already handled above
        List<EntityField> allMapField = customSource.getAllAccessmapFiled();
        // Removal relies on EntityField equality to recognise the flex fields already filtered
        // above, so the second loop only sees the remaining access-map fields.
        allMapField.removeAll(mapFlexFields);
        for (EntityField field : allMapField) {
            QFilter commonFilter = this.getCommonFilter(mappingDataList, field);
            if (commonFilter != null) {
                whereFilter.add(commonFilter);
            }
        }

    }

    /**
     * Builds a map from each access-map id to its mapped business ids, skipping ids that have no
     * mapping or no details; with nothing collected it returns null so the caller adds no
     * condition, otherwise the flex helper builds the condition for this field of the custom
     * source table.
     */
    private QFilter getFieldFlexFilter(List<Map<String, Object>> mappingDataList, EntityField field) {
        Map<Long, List<Object>> mappingDetails = new HashMap<>(8);
        List<Long> accessMapIds = field.getAccessmapIds();
        for (Long accessMapId : accessMapIds) {
            List<Object> businessIds = this.getBusinessIdsFromServiceData(mappingDataList, accessMapId);
            if (!businessIds.isEmpty()) {
                mappingDetails.put(accessMapId, businessIds);
            }
        }

        if (mappingDetails.isEmpty()) {
            return null;
        } else {
            return TaxOrgMappingFlexHelper.getFlexFilter(field.getCustomSource().getTableId(), field.getId(), mappingDetails);
        }
    }

    /**
     * The first access map with business ids creates an in condition on the field's full property
     * name, and each later one is ANDed onto it. For example, ids 1 and 2 from one map and ids 2
     * and 3 from another together match only 2. It returns null when no access map has ids.
     */
    private QFilter getCommonFilter(List<Map<String, Object>> mappingDataList, EntityField field) {
        QFilter filter = null;
        List<Long> accessMapIds = field.getAccessmapIds();

        for (Long accessMapId : accessMapIds) {
            List<Object> businessIds = this.getBusinessIdsFromServiceData(mappingDataList, accessMapId);
            if (!businessIds.isEmpty()) {
                if (filter == null) {
                    filter = new QFilter(field.getFullPropName(), "in", businessIds);
                    continue;
                }
                filter.and(field.getFullPropName(), "in", businessIds);
            }
        }

        return filter;
    }

    /**
     * Finds the first mapping item whose mappingId equals the requested id. Long.equals is used,
     * so the stored value must be a Long with the same value. The item's businessid values are
     * returned in detail order. An empty list is returned when no item matches, and callers treat
     * that as no condition.
     */
    private List<Object> getBusinessIdsFromServiceData(List<Map<String, Object>> mappingData, Long orgMappingId) {
        Optional<Map<String, Object>> mappingInfoOp = mappingData.stream().filter((item) -> {
            return orgMappingId.equals(item.get("mappingId"));
        }).findFirst();
        if (mappingInfoOp.isPresent()) {
            Map<String, Object> info = mappingInfoOp.get();
            // The detail entry is read as a list of maps; each map's businessid value is collected
            // as is.
            List<Map<String, Object>> detailList = (List)info.get("detail");
            return detailList.stream().map((item) -> {
                return item.get("businessid");
            }).collect(Collectors.toList());
        } else {
            return new ArrayList<>(0);
        }
    }

    /**
     * Reads the amount from a row by name. Only the AlgoException whose message is exactly field
     * NAME not found. is treated as missing; every other AlgoException is rethrown.
     */
    private BigDecimal getAmountValueFromDatasetRow(Row row, String amountFieldName) {
        Object data = null;

        try {
            data = row.get(amountFieldName);
        } catch (AlgoException e) {
            if (!e.getMessage().equals("field " + amountFieldName + " not found.")) {
                throw e;
            }
        }

        // retry without the leading qualifier when the qualified field is missing
        if (data != null) {
            // The value is converted through its string form, so any numeric type is accepted but
            // text that is not a number raises NumberFormatException.
            return new BigDecimal(data.toString());
        } else {
            // Example: a.b.amount missing leads to b.amount, then to amount; if amount is also
            // missing or null, the result is zero, because no dot remains to strip.
            return !amountFieldName.contains(".") ? BigDecimal.ZERO : this.getAmountValueFromDatasetRow(row, amountFieldName.substring(amountFieldName.indexOf(".") + 1));
        }
    }

    /**
     * Takes the second dot-separated segment of the key and returns it when the main table defines
     * such a property, otherwise the key unchanged; for example entry.amount becomes amount when
     * the main table has amount, and a.b.c is checked as b only.
     */
    private String getSumSelectKey(String selectKey, String mainTableName) {
        if (selectKey.contains(".")) {
            String propertyName = selectKey.split("\\.")[1];
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(mainTableName);
            if (mainEntityType.findProperty(propertyName) != null) {
                return propertyName;
            }
        }

        return selectKey;
    }

    /**
     * Queries sample-risk data for a single rule. An empty rule map or a missing tableid gives an
     * empty collection. Fields are matched by the fieldid key, and for each of the org, date, year
     * and month flags the last data source entry flagged true is kept. The query is always run
     * with the SUM data type over the whole months of the run's start and end dates. The data
     * source map must hold the tableid, and the joiner must be non-null because it is written
     * unconditionally.
     */
    public DynamicObjectCollection fetchDataForSampleRisk(RiskCalculateParamDo riskCalculateParam, Map<String, List<DynamicObject>> customDataSourceMap, Map<String, String> ruleMap, StringJoiner joiner) {
        if (CollectionUtils.isEmpty(ruleMap) || StringUtils.isEmpty(ruleMap.get("tableid"))) {
            return new DynamicObjectCollection();
        }
        List<DynamicObject> datasourceList = customDataSourceMap.get(ruleMap.get("tableid"));
        List<DynamicObject> fields = new ArrayList<>(16);
        DynamicObject orgFieldObject = null;
        DynamicObject dateFieldObject = null;
        DynamicObject yearFieldObject = null;
        DynamicObject monthFieldObject = null;
        String[] fieldIdArray = ruleMap.get("fieldid").split(",");
        for (DynamicObject datasource : datasourceList) {
            if (Arrays.stream(fieldIdArray).anyMatch((p) -> {
                return datasource.getString("entryentity.id").equals(p);
            })) {
                fields.add(datasource);
            }

            // Flags are compared as the exact string true, so any other stored text leaves the
            // flag row unset.
            if ("true".equals(datasource.getString("entryentity.orgstate"))) {
                orgFieldObject = datasource;
            }

            if ("true".equals(datasource.getString("entryentity.datastate"))) {
                dateFieldObject = datasource;
            }

            if ("true".equals(datasource.getString("entryentity.yearstate"))) {
                yearFieldObject = datasource;
            }

            if ("true".equals(datasource.getString("entryentity.monthstate"))) {
                monthFieldObject = datasource;
            }
        }

        // No configured field matches the rule's fieldid, so nothing is queried.
        if (CollectionUtils.isEmpty(fields)) {
            return new DynamicObjectCollection();
        } else {
            // Table-level attributes come from the first matched entry; every entry of one
            // configured table carries the same table columns.
            DynamicObject fieldObject = fields.get(0);
            boolean isChild = fieldObject.getBoolean("ischild");
            String name = fieldObject.getString("name");
            String subName = fieldObject.getString("zbsubname");
            String tableType = fieldObject.getString("type");
            joiner.add("kd.taxc.tctrc.common.datawarehouse.ElementFetchDataHelper.fetchDataForSampleRisk====ischild=" + isChild + ";name=" + name + ";subname=" + subName + ";tabletype=" + tableType);
            // A table without an org-flagged field cannot be scoped to an organisation, so it is
            // rejected with a business exception naming the entity and the sub-table.
            if (EmptyCheckUtils.isEmpty(orgFieldObject)) {
                throw new KDBizException(String.format(ResManager.loadKDString("政策运维 取数表配置出错。错误原因： 实体名称为“%1$s”，字表名称为 “%2$s ”，组织字段为空。", "ElementFetchDataHelper_0", "taxc-tctrc-common"), name, subName));
            } else {
                // The factory picks the SQL service by child flag and entity name; duplicate
                // select fields are removed while keeping their first-seen order.
                ElementSqlService factory = ElementSqlServiceFactory.factory(isChild, name);
                List<String> selectFieldList = factory.findSelectFieldList(isChild, fields, name, subName, ruleMap);
                selectFieldList = selectFieldList.stream().distinct().collect(Collectors.toList());
                String selectFields = String.join(",", selectFieldList);
                // The query takes month-widened dates together with the unwidened start and end
                // dates formatted as strings, and the org id is taken from the run org's id.
                return factory.queryElement(riskCalculateParam.getRunOrg().getString("id"), DateUtils.getFirstDateOfMonth(riskCalculateParam.getStartDate()), DateUtils.getLastDateOfMonth(riskCalculateParam.getEndDate()), ruleMap, orgFieldObject, dateFieldObject, name, subName, selectFields, tableType, yearFieldObject, monthFieldObject, DateUtils.format(riskCalculateParam.getStartDate()), DateUtils.format(riskCalculateParam.getEndDate()), "SUM");
            }
        }
    }

    /**
     * Fetches values for every rule found for the tag and org. It first resolves the date range
     * from dataType: SUM keeps the months from start to end, START narrows to the start month, and
     * CUMULATIVE moves the start back to the month of the deviated original start date. Any other
     * type narrows to the end month. The result map always holds eledatekey with the resolved
     * dates, and holds elevalkey with the values only when at least one rule was found.
     */
    @Deprecated
    public static Map<String, Object> fetchData(String jsonTag, String orgid, String deviatedOriginalStartDate, String startDateStr, String endDateStr, String dataType, Long taxType, String draftPurpose) {
        List<BigDecimal> vals = new ArrayList<>(256);
        Map<String, Object> resMap = new HashMap<>(16);
        Map<String, Date> eleDateMap = new HashMap<>(16);
        logger.info("ElementFetchDataHelper.fetchData()。开始查询取数表配置。");
        Date dateStart = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(startDateStr));
        Date dateEnd = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(endDateStr));
        Date dataSourceDate = null;
        if (!"SUM".equals(dataType)) {
            if ("START".equals(dataType)) {
                // For START, the end becomes the last day of the start month, so the data source
                // date is the first day of the start month.
                dateEnd = DateUtils.getLastDateOfMonth(dateStart);
                dataSourceDate = DateUtils.getFirstDateOfMonth(dateEnd);
            } else if ("CUMULATIVE".equals(dataType)) {
                dateStart = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(deviatedOriginalStartDate));
            } else {
                // For any type other than SUM, START or CUMULATIVE, both the range start and the
                // data source date become the first day of the end month.
                dateStart = DateUtils.getFirstDateOfMonth(dateEnd);
                dataSourceDate = DateUtils.getFirstDateOfMonth(dateEnd);
            }
        }

        // The data source date passed here stays null for SUM and CUMULATIVE.
        List<Map<String, String>> ruleMapList = ElementUtil.findNewRule(jsonTag, orgid, dateStart, dateEnd, dataSourceDate);
        eleDateMap.put("elestartdate", dateStart);
        eleDateMap.put("eleenddate", dateEnd);
        // The dates are stored before the empty-rule check, so callers receive them even when no
        // values are fetched.
        resMap.put("eledatekey", eleDateMap);
        if (EmptyCheckUtils.isEmpty(ruleMapList)) {
            logger.error("ruleMapList is null");
            return resMap;
        } else {
            for (Map<String, String> ruleMap : ruleMapList) {
                // Rules that are null or lack tableidd are skipped without adding a value.
                if (null != ruleMap && !EmptyCheckUtils.isEmpty(ruleMap.get("tableidd"))) {
                    // A rule can override the range with its own dates, widened to whole months,
                    // just as in the instance fetchData.
                    Date queryStartDate = BooleanEnum.YES.getCode().equalsIgnoreCase(ruleMap.get("isNeedChangeQueryDate")) ? DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(ruleMap.get("querystartdate"))) : dateStart;
                    Date queryEndDate = BooleanEnum.YES.getCode().equalsIgnoreCase(ruleMap.get("isNeedChangeQueryDate")) ? DateUtils.getLastDateOfMonth(DateUtils.stringToDate(ruleMap.get("queryenddate"))) : dateEnd;
                    String tableId = ruleMap.get("tableidd");
                    QFilter tableid = new QFilter("id", "=", Long.parseLong(tableId));
                    logger.info("ElementSqlService.id={}", Long.parseLong(tableId));
                    QFilter[] filters = new QFilter[]{tableid};
                    // The configuration query returns one row per field entry of the table, with
                    // the table-level columns repeated on each row.
                    DynamicObjectCollection collection = QueryServiceHelper.query("tctb_custom_datasource", "name,type,subname as zbsubname,ischild,entryentity.id,entryentity.fieldsubname,entryentity.fieldname,entryentity.orgstate,entryentity.datastate,entryentity.yearstate,entryentity.monthstate", filters);
                    if (!CollectionUtils.isEmpty(collection)) {
                        String tableName = collection.get(0).getString("name");
                        String tabletypeGroup = collection.get(0).getString("type");
                        ElementSqlService factory;
                        BigDecimal bigDecimal;
                        // Non-declare tables are matched field by field against fieldidd; the two
                        // declare tables go straight to the multi-data query in the else branch.
                        if (!"tpo_declare_main_tsd".equals(tableName) && !"tpo_declare_main_tsc".equals(tableName)) {
                            List<DynamicObject> fields = new ArrayList<>();
                            DynamicObject orgstate = null;
                            DynamicObject datastate = null;
                            DynamicObject yearstate = null;
                            DynamicObject monthstate = null;
                            for (DynamicObject d : collection) {
                                String[] fieldIdArr = ruleMap.get("fieldidd").split(",");

                                for (String field : fieldIdArr) {
                                    if (d.getString("entryentity.id").equals(field)) {
                                        fields.add(d);
                                    }
                                }

                                if ("true".equals(d.getString("entryentity.orgstate"))) {
                                    orgstate = d;
                                }

                                if ("true".equals(d.getString("entryentity.datastate"))) {
                                    datastate = d;
                                }

                                if ("true".equals(d.getString("entryentity.yearstate"))) {
                                    yearstate = d;
                                }

                                if ("true".equals(d.getString("entryentity.monthstate"))) {
                                    monthstate = d;
                                }
                            }

                            // When no entry matches fieldidd, this rule adds no value.
                            if (fields.size() > 0) {
                                boolean ischild = fields.get(0).getBoolean("ischild");
                                String name = fields.get(0).getString("name");
                                String subname = fields.get(0).getString("zbsubname");
                                String tabletype = fields.get(0).getString("type");
                                logger.info("ElementSqlService.ischild={};name={};subname={};tabletype={}", ischild, name, subname, tabletype);
                                if (EmptyCheckUtils.isEmpty(orgstate)) {
                                    logger.error("orgid = " + orgid);
                                    throw new KDBizException(String.format(ResManager.loadKDString("政策运维 取数表配置出错。错误原因： 实体名称为“%1$s”，字表名称为 “%2$s ”，组织字段为空。", "ElementFetchDataHelper_0", "taxc-tctrc-common"), name, subname));
                                }

                                factory = ElementSqlServiceFactory.factory(ischild, name);
                                List<String> selectFieldList = factory.findSelectFieldList(ischild, fields, name, subname, ruleMap);
                                selectFieldList = selectFieldList.stream().distinct().collect(Collectors.toList());
                                String selectFields = String.join(",", selectFieldList);
                                // Dispatch by entity name. The provision-taxes table and the two
                                // balance tables each yield one value from
                                // queryElementCommonService. Tables in SPECIALLIST go through
                                // queryDataForSpecial. Any other table yields the first column of
                                // each returned row.
                                if ("itp_proviston_taxes".equals(name)) {
                                    bigDecimal = factory.queryElementCommonService(orgid, queryStartDate, queryEndDate, tabletype, name, selectFields, taxType, ruleMap);
                                    if (null != bigDecimal) {
                                        vals.add(bigDecimal);
                                    }
                                } else if (!"tdm_balance_new".equals(name) && !"gl_balance".equals(name)) {
                                    if (SPECIALLIST.contains(name)) {
                                        queryDataForSpecial(orgid, taxType, vals, ruleMap, queryStartDate, queryEndDate, name, subname, tabletype, factory, selectFields);
                                    } else {
                                        // This call receives the rule-level query dates but also
                                        // the caller's original date strings and dataType.
                                        DynamicObjectCollection dynamicObjects = factory.queryElement(orgid, queryStartDate, queryEndDate, ruleMap, orgstate, datastate, name, subname, selectFields, tabletype, yearstate, monthstate, startDateStr, endDateStr, dataType);
                                        for (DynamicObject dynamicObject : dynamicObjects) {
                                            vals.add(dynamicObject.getBigDecimal(0));
                                        }
                                    }
                                } else {
                                    bigDecimal = factory.queryElementCommonService(orgid, queryStartDate, queryEndDate, tabletype, name, selectFields, taxType, ruleMap);
                                    if (null != bigDecimal) {
                                        vals.add(bigDecimal);
                                    }
                                }
                            }
                        } else {
                            // Declare tables always use the child service and pass the caller's
                            // tax type and draft purpose; no field matching is done, and a null
                            // result adds nothing.
                            factory = ElementSqlServiceFactory.factory(true, tableName);
                            bigDecimal = factory.queryElementByMultiData(orgid, queryStartDate, queryEndDate, tabletypeGroup, tableName, null, taxType, draftPurpose, ruleMap);
                            if (null != bigDecimal) {
                                vals.add(bigDecimal);
                            }
                        }
                    }
                }
            }

            // Values from all rules are concatenated in rule order into one list.
            resMap.put("elevalkey", vals);
            return resMap;
        }
    }

    /**
     * Single-rule variant that reads the tableid and fieldid keys instead of the d-suffixed keys.
     * It applies no per-rule date override and passes no data source date. It returns the
     * queryElement collection, or an empty collection when the rule, the table id or a matching
     * field is missing. The date range is resolved from dataType the same way as in the multi-rule
     * overload.
     */
    @Deprecated
    public static DynamicObjectCollection fetchData(String jsonTag, String orgid, String deviatedOriginalStartDate, String startDateStr, String endDateStr, String dataType) {
        logger.info("ElementFetchDataHelper.fetchData()，开始查询取数表配置。");
        Date dateStart = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(startDateStr));
        Date dateEnd = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(endDateStr));
        if (!"SUM".equals(dataType)) {
            if ("START".equals(dataType)) {
                dateEnd = DateUtils.getLastDateOfMonth(dateStart);
            } else if ("CUMULATIVE".equals(dataType)) {
                dateStart = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(deviatedOriginalStartDate));
            } else {
                dateStart = DateUtils.getFirstDateOfMonth(dateEnd);
            }
        }

        Map<String, String> ruleMap = ElementUtil.findRule(jsonTag, orgid);
        if (null != ruleMap && !EmptyCheckUtils.isEmpty(ruleMap.get("tableid"))) {
            String tableId = ruleMap.get("tableid");
            QFilter tableid = new QFilter("id", "=", Long.parseLong(tableId));
            QFilter[] filters = new QFilter[]{tableid};
            logger.info("ElementSqlService0.tableid={}", tableid);
            DynamicObjectCollection collection = QueryServiceHelper.query("tctb_custom_datasource", "name,type,subname as zbsubname,ischild,entryentity.id,entryentity.fieldsubname,entryentity.fieldname,entryentity.orgstate,entryentity.datastate,entryentity.yearstate,entryentity.monthstate", filters);
            List<DynamicObject> fields = new ArrayList<>();
            DynamicObject orgstate = null;
            DynamicObject datastate = null;
            DynamicObject yearstate = null;
            DynamicObject monthstate = null;
            // As in the other paths, the last entry flagged true for org, date, year or month
            // wins.
            for (DynamicObject d : collection) {
                String[] fieldIdArr = ruleMap.get("fieldid").split(",");

                for (String field : fieldIdArr) {
                    if (d.getString("entryentity.id").equals(field)) {
                        fields.add(d);
                    }
                }

                if ("true".equals(d.getString("entryentity.orgstate"))) {
                    orgstate = d;
                }

                if ("true".equals(d.getString("entryentity.datastate"))) {
                    datastate = d;
                }

                if ("true".equals(d.getString("entryentity.yearstate"))) {
                    yearstate = d;
                }

                if ("true".equals(d.getString("entryentity.monthstate"))) {
                    monthstate = d;
                }
            }

            if (fields.size() > 0) {
                boolean ischild = fields.get(0).getBoolean("ischild");
                String name = fields.get(0).getString("name");
                String subname = fields.get(0).getString("zbsubname");
                String tabletype = fields.get(0).getString("type");
                logger.info("ElementSqlService0.ischild={};name={};subname={};tabletype={}", ischild, name, subname, tabletype);
                if (EmptyCheckUtils.isEmpty(orgstate)) {
                    logger.error("orgid = " + orgid);
                    throw new KDBizException(String.format(ResManager.loadKDString("政策运维 取数表配置出错。错误原因： 实体名称为“%1$s”，字表名称为 “%2$s ”，组织字段为空。", "ElementFetchDataHelper_0", "taxc-tctrc-common"), name, subname));
                } else {
                    ElementSqlService factory = ElementSqlServiceFactory.factory(ischild, name);
                    List<String> selectFieldList = factory.findSelectFieldList(ischild, fields, name, subname, ruleMap);
                    selectFieldList = selectFieldList.stream().distinct().collect(Collectors.toList());
                    String selectFields = String.join(",", selectFieldList);
                    // Unlike the multi-rule overload, these rows are returned as is instead of
                    // being reduced to their first column.
                    return factory.queryElement(orgid, dateStart, dateEnd, ruleMap, orgstate, datastate, name, subname, selectFields, tabletype, yearstate, monthstate, startDateStr, endDateStr, dataType);
                }
            } else {
                return new DynamicObjectCollection();
            }
        } else {
            logger.error("datasource is null");
            return new DynamicObjectCollection();
        }
    }

    /**
     * Runs the declare-table multi-data query with the element's org, tax type and draft purpose
     * and the first data source entry's table type. It appends a non-null value to the given list
     * and returns that same list.
     */
    private List<BigDecimal> queryDataForDeclareModel3(List<BigDecimal> result, List<DynamicObject> datasourceList, ElementCalculateDo elementCalculateParam, Map<String, String> ruleMap, Date queryStartDate, Date queryEndDate, String tableName) {
        ElementSqlService elementSqlService = ElementSqlServiceFactory.factory(true, tableName);
        BigDecimal bigDecimal = elementSqlService.queryElementByMultiData(elementCalculateParam.getOrgId(), queryStartDate, queryEndDate, datasourceList.get(0).getString("type"), tableName, null, elementCalculateParam.getElement().getLong("taxtype"), elementCalculateParam.getElement().getString("draftpurpose"), ruleMap);
        if (null != bigDecimal) {
            result.add(bigDecimal);
        }

        return result;
    }

    /**
     * When any select field starts with the sub name, the query switches to the sub entity and
     * keeps only those fields, each cut to its second dot-separated segment. For example sub name
     * S and fields S.amount,code query S with amount. Reassigning name and selectFields only
     * changes the local copies, and a non-null result is appended to vals.
     */
    private static void queryDataForSpecial(String orgid, Long taxType, List<BigDecimal> vals, Map<String, String> ruleMap, Date queryStartDate, Date queryEndDate, String name, String subname, String tabletype, ElementSqlService factory, String selectFields) {
        boolean flag = false;
        List<String> list = new ArrayList<>();

        // fields of the sub entity are queried against the sub entity itself
        for (String v : selectFields.split(",")) {
            boolean subEntityKey = v.startsWith(subname);
            if (subEntityKey) {
                list.add(v.split("\\.")[1]);
                flag = true;
            }
        }

        // Without any sub-entity field, the original entity and select list are queried unchanged.
        if (flag) {
            name = subname;
            selectFields = String.join(",", list);
        }

        BigDecimal bigDecimal = factory.queryElementCommonService(orgid, queryStartDate, queryEndDate, tabletype, name, selectFields, taxType, ruleMap);
        if (null != bigDecimal) {
            vals.add(bigDecimal);
        }

    }

    /**
     * Two paths. With flex fields in the rule, the analyzed flex filters go to
     * fetchDataCommonService against the sub name, and the first select field is read from each
     * row. Without flex fields, the first select field is replaced by the key from getSumSelectKey
     * and a single value is queried. This mutates the caller's selectFieldList.
     */
    private static void fetchDataFromFinanceTable(List<BigDecimal> result, ElementCalculateDo elementCalculateParam, Map<String, String> ruleMap, Date queryStartDate, Date queryEndDate, String name, String subName, Boolean isChild, String tableType, ElementSqlService elementSqlService, List<String> selectFieldList, String selectFields) {
        Set<String> flexFieldList = FilterBuilderUtils.checkAndGetFlexField(ruleMap, name);
        if (EmptyCheckUtils.isNotEmpty(flexFieldList)) {
            List<QFilter> qFilters = FilterBuilderUtils.analyzeFlexFilter(ruleMap, name, flexFieldList);
            DataSet dataSet = elementSqlService.fetchDataCommonService(elementCalculateParam.getOrgId(), queryStartDate, queryEndDate, tableType, subName, selectFields, elementCalculateParam.getElement().getLong("taxtype"), ruleMap, qFilters);
            if (null != dataSet) {
                for (Row row : dataSet) {
                    result.add(row.getBigDecimal(selectFieldList.get(0)));
                }
            }
        } else {
            String sumSelectKey = new ElementFetchDataHelper().getSumSelectKey(selectFieldList.get(0), name);
            // Removing and re-adding at index zero keeps the remaining fields in place, so only
            // the amount key changes before the list is joined.
            selectFieldList.remove(0);
            selectFieldList.add(0, sumSelectKey);
            BigDecimal bigDecimal = elementSqlService.queryElementCommonService(elementCalculateParam.getOrgId(), queryStartDate, queryEndDate, tableType, subName, String.join(",", selectFieldList), elementCalculateParam.getElement().getLong("taxtype"), ruleMap);
            if (null != bigDecimal) {
                result.add(bigDecimal);
            }
        }

    }
}
