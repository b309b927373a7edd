// Stand-in for the host platform: turns a filter condition into QFilters.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.CreateExtendFilterFieldsResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {

    private static final List<String> COMPARE_TYPES = Arrays.asList("=", "!=", "<>", ">", ">=", "<", "<=", "in", "not in", "like");
    private static final List<String> NOT_COMPARE_TYPES = Arrays.asList("!=", "<>", "not in");

    private final FilterCondition condition;
    private final Set<String> flexFields;
    private final boolean checkInput;
    private UserService userService;
    private TimeService timeService;
    private final List<QFilter> qFilters = new ArrayList<>();
    private final Map<String, CreateExtendFilterFieldsResult> flexPropExtendResultMap = new LinkedHashMap<>();
    private FilterObject filterObject;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this(new FilterBuilderParameter(entityType, condition));
    }

    public FilterBuilder(FilterBuilderParameter parameter) {
        this.condition = parameter.condition == null ? new FilterCondition() : parameter.condition;
        this.flexFields = parameter.flexFields;
        this.checkInput = parameter.checkInput;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void setTimeService(TimeService timeService) {
        this.timeService = timeService;
    }

    /**
     * One QFilter per row. With flex on, each added flex field used by a row gets an extend
     * result listing its row fields.
     */
    public void buildFilter(boolean flex) {
        qFilters.clear();
        flexPropExtendResultMap.clear();
        List<String> selectFields = new ArrayList<>();
        List<String> notCompareFields = new ArrayList<>();
        for (SimpleFilterRow row : condition.getFilterRow()) {
            String field = row.getFieldName();
            String cp = row.getCompareType();
            if (checkInput && (field == null || field.trim().isEmpty() || !COMPARE_TYPES.contains(cp))) {
                throw new KDBizException("Invalid filter row: " + field + " " + cp);
            }
            qFilters.add(toQFilter(row));
            selectFields.add(field);
            if (NOT_COMPARE_TYPES.contains(cp)) {
                notCompareFields.add(field);
            }
            String flexField = flex ? flexFieldOf(field) : null;
            if (flexField != null) {
                flexPropExtendResultMap.computeIfAbsent(flexField, k -> new CreateExtendFilterFieldsResult())
                        .getRegisterPropertyListeners().add(field);
            }
        }
        filterObject = new FilterObject(andAll(), selectFields, notCompareFields);
    }

    private String flexFieldOf(String field) {
        for (String segment : field.split("\\.")) {
            for (String flexField : flexFields) {
                if (segment.equals(flexField) || segment.startsWith(flexField + "_")) {
                    return flexField;
                }
            }
        }
        return null;
    }

    private static QFilter toQFilter(SimpleFilterRow row) {
        List<Object> values = row.getValue() == null ? Collections.emptyList() : row.getValue();
        String cp = row.getCompareType();
        Object value = "in".equals(cp) || "not in".equals(cp) ? values : (values.isEmpty() ? null : values.get(0));
        return new QFilter(row.getFieldName(), cp, value);
    }

    private QFilter andAll() {
        QFilter result = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            result = result == null ? toQFilter(row) : result.and(toQFilter(row));
        }
        return result;
    }

    /** The rows ANDed; null when there are none or nothing is built yet. */
    public QFilter getQFilter() {
        return filterObject == null ? null : filterObject.getQFilter();
    }

    /** One filter per row. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public Map<String, CreateExtendFilterFieldsResult> getFlexPropExtendResultMap() {
        return flexPropExtendResultMap;
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }
}
