/*
 * A rule's saved filter-condition JSON is turned into query filters for an entity. buildFilter
 * produces one QFilter. analyzeFlexFilter produces one FlexFilterBuilder filter per given flex
 * field, built from the conditions on that field, and passes the other conditions through
 * unchanged. checkAndGetFlexField reads the same rule map and returns the flex field names for
 * voucher and balance entities; its result is the kind of set analyzeFlexFilter takes. The static
 * maps hold per-entity flex fields and the property-path prefix that each entity puts before them.
 */
package kd.taxc.tctrc.common.util;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.ExtendedEntityTypeByFlexPropResult;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterBuilderParameter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.CreateExtendFilterFieldsResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;
import kd.taxc.bdtaxr.common.helper.bos.flexfield.flexfilter.DimFilter;
import kd.taxc.bdtaxr.common.helper.bos.flexfield.flexfilter.FlexFilterBuilder;

/*
 * 根据规则生成qFilter，与基础中心的过滤条件相同
 */
public class FilterBuilderUtils {
	// 可扩展map
	private static final Map<String, List<String>> FLEX_FIELD_MAP = new HashMap<>();
	/**
	 * This map holds, per entity, the prefix placed before a flex field in property paths: voucher
	 * fields sit under "entries." and balance fields at the top level.
	 */
	private static final Map<String, String> FLEX_FIELD_ENTITY_MAP = new HashMap<>();
	private static final String FLEX_FIELD = "assgrp";
	private static final String FLEX_MAINCFASSGRP = "maincfassgrp";
	private static final String UNDERLINE = "_";
	private static final String GL_VOUCHER = "gl_voucher";
	private static final String GL_BALANCE = "gl_balance";

	static {
		FLEX_FIELD_MAP.put(GL_VOUCHER, ImmutableList.of(FLEX_FIELD, FLEX_MAINCFASSGRP));
		FLEX_FIELD_MAP.put(GL_BALANCE, ImmutableList.of(FLEX_FIELD));

		FLEX_FIELD_ENTITY_MAP.put(GL_VOUCHER, "entries.");
		FLEX_FIELD_ENTITY_MAP.put(GL_BALANCE, "");
	}

	/**
	 * 获取qFilter
	 */
	public static QFilter buildFilter(String conditionjson, String entryName) {
		// The entity name must resolve through EntityMetadataCache; the filter is built with
		// buildFilter(false), after the user and time services are set.
		FilterCondition filterCondition = getFilterCondition(conditionjson);
		MainEntityType type = EntityMetadataCache.getDataEntityType(entryName);
		FilterBuilder filterBuilder = new FilterBuilder(type, filterCondition);
		filterBuilder.setUserService(new UserService());
		filterBuilder.setTimeService(new TimeService());
		filterBuilder.buildFilter(false);
		return filterBuilder.getQFilter();
	}

	/**
	 * 获取VoucherQFilter
	 */
	public static List<QFilter> analyzeFlexFilter(Map<String, String> ruleMap, String entityName,
			Set<String> flexFieldList) {
		String conditionjson = getCondition(ruleMap);
		FilterCondition filterCondition = getFilterCondition(conditionjson);

		// 根据filterCondition转换生成FlexFilterBuilder 来获取flexFilterBuilder对象
		FilterBuilderParameter filterBuilderParameter = new FilterBuilderParameter(EntityMetadataCache.getDataEntityType(entityName), filterCondition).setCheckInput(true);
		flexFieldList.forEach(filterBuilderParameter::addFlexField);
		FilterBuilder filterBuilder = new FilterBuilder(filterBuilderParameter);
		filterBuilder.setUserService(new UserService());
		filterBuilder.buildFilter(true);

		Map<String, CreateExtendFilterFieldsResult> flexPropExtendResultMap = filterBuilder
				.getFlexPropExtendResultMap();

		ORM orm = ORM.create();
		// For each flex property extension result, the entity type is extended, and the clone is
		// registered on this ORM instance.
		if (kd.taxc.bdtaxr.common.util.EmptyCheckUtils.isNotEmpty(flexPropExtendResultMap)) {
			for (Map.Entry<String, CreateExtendFilterFieldsResult> entry : flexPropExtendResultMap.entrySet()) {

				resolveFlexPropExtendResult(entityName, filterBuilder, orm, entry.getValue());
			}
		}
		List<QFilter> result = new ArrayList<>();
		List<QFilter> filters = filterBuilder.getQFilters();
		// One combined flex filter is made per requested field, from the sub-filters whose
		// property starts with the field name plus an underscore.
		flexFieldList.forEach(flexField -> {
			FlexFilterBuilder flexFilterBuilder = buildFlexFilterBuilder(filters, flexField, entityName);
			result.add(flexFilterBuilder.getFilter());
		});

		// 非辅助核算业务字段
		filters.forEach(v -> {
			String property = v.getProperty();
			String[] split =property.split("\\.");
			String[] keys ={property};
			if (split.length == 4) {
				keys = split[1].split(UNDERLINE);
			}
			if (split.length == 3) {
				keys = split[0].split(UNDERLINE);
			}
			if(kd.taxc.bdtaxr.common.util.EmptyCheckUtils.isNotEmpty(keys) ) {
				property = keys[0];
			}
			if (!flexFieldList.contains(property)) {
				result.add(v);
			}
		});

		return result;
	}

	/**
	 * 计算辅助属性字段列表，必须包含assgrp
	 */
	private static Set<String> calFlexFieldList(FilterCondition filterCondition) {
		// Every row whose field name contains assgrp is taken, which includes maincfassgrp. Each
		// name is reduced by the same dot and underscore rule, and names with other segment counts
		// are kept whole.
		Set<String> flexFieldCollect = filterCondition.getFilterRow().stream()
				.filter(v -> v.getFieldName().contains(FLEX_FIELD)).map(e -> {
					String fieldName = e.getFieldName();
					String[] split =fieldName.split("\\.");
					if (split.length == 4) {
						String[] key = split[1].split(UNDERLINE);
						fieldName = key[0];
					}
					if (split.length == 3) {
						String[] key = split[0].split(UNDERLINE);
						fieldName = key[0];
					}
					return fieldName;
				}).collect(Collectors.toSet());
		return flexFieldCollect;
	}

	/**
	 * 构建 FlexFilterBuilder, 包含过滤条件
	 */
	private static FlexFilterBuilder buildFlexFilterBuilder(List<QFilter> filters, String flexField,
			String entityName) {
		// The entity prefix is joined to the field, for example "entries." plus assgrp for the
		// voucher entity.
		String finalFlexField = FLEX_FIELD_ENTITY_MAP.get(entityName) + flexField;
		FlexFilterBuilder flexFilterBuilder = new FlexFilterBuilder(finalFlexField);
		// recombine breaks each filter into items. For a matching item, the text after the first
		// underscore of the chosen dot segment (up to any second underscore) names the DimFilter
		// dimension. The item's comparison and value are applied to that dimension's id, and each
		// DimFilter is ANDed into the builder.
		filters.forEach(filter -> Arrays.stream(filter.recombine()).forEach(itemQFilter -> {
			String property = itemQFilter.getProperty();
			if (property.startsWith(finalFlexField + UNDERLINE)) {
				String[] split =property.split("\\.");
				if (split.length == 4) {
					String[] key = split[1].split(UNDERLINE);
					DimFilter dimFilter = new DimFilter(key[1]);
					dimFilter.andId(itemQFilter.getCP(), itemQFilter.getValue());
					flexFilterBuilder.andDimFilter(dimFilter);
				}
				if (split.length == 3) {
					String[] key = split[0].split(UNDERLINE);
					DimFilter dimFilter = new DimFilter(key[1]);
					dimFilter.andId(itemQFilter.getCP(), itemQFilter.getValue());
					flexFilterBuilder.andDimFilter(dimFilter);
				}
			}
		}));
		return flexFilterBuilder;
	}

	/**
	 * 按弹性域扩展结果扩展实体类型并注册到ORM
	 */
	private static void resolveFlexPropExtendResult(String entityName, FilterBuilder filterBuilder, ORM orm,
			CreateExtendFilterFieldsResult createExtendFilterFieldsResult) {

		QFilter qFilter = filterBuilder.getFilterObject().getQFilter();
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(qFilter);

		// A null result leaves the registered entity type alone; otherwise the extended clone
		// replaces the type under entityName on the given ORM.
		if (createExtendFilterFieldsResult != null) {
			ExtendedEntityTypeByFlexPropResult extendedEntityTypeByFlexPropResult = EntityTypeUtil
					.extendMainEntityTypeByFlexProp(EntityMetadataCache.getDataEntityType(entityName),
							filterBuilder.getFilterObject().getSelectFields(),
							filterBuilder.getFilterObject().getSelectFieldsWithNotCompare(),
							createExtendFilterFieldsResult.getRegisterPropertyListeners());
			qFilters.addAll(extendedEntityTypeByFlexPropResult.getQFilters());
			orm.setDataEntityType(entityName, extendedEntityTypeByFlexPropResult.getCloneEntityType());
		}
	}

	/**
	 * 根据规则条件获取对象
	 */
	private static FilterCondition getFilterCondition(String conditionjson) {
		// The JSON is read into a plain map and then deserialized by a DcJsonSerializer that knows
		// FilterCondition and SimpleFilterRow, so it must follow those types' serialized form.
		Map<String, Object> filterConditionMap = (Map<String, Object>) SerializationUtils.fromJsonString(conditionjson,
				Map.class);
		List<IDataEntityType> dts = new ArrayList<>();
		dts.add(OrmUtils.getDataEntityType(FilterCondition.class));
		dts.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
		DcJsonSerializer ser = new DcJsonSerializer(dts);
		FilterCondition filterCondition = (FilterCondition) ser.deserializeFromMap(filterConditionMap, null);

		return filterCondition;
	}

	/**
	 * 是否支持并获取辅助字段
	 */
	public static Set<String> checkAndGetFlexField(Map<String, String> ruleMap, String entityName) {
		// Entities other than gl_voucher and gl_balance (compared ignoring case) get an empty set,
		// so they have no flex fields.
		if (!GL_VOUCHER.equalsIgnoreCase(entityName) && !GL_BALANCE.equalsIgnoreCase(entityName)) {
			return new HashSet<>();
		}
		String condition = getCondition(ruleMap);
		Set<String> supportFlexFieldList = calFlexFieldList(getFilterCondition(condition));

		return supportFlexFieldList;
	}

	/**
	 * 获取规则条件
	 * 
	 * @param ruleMap
	 * @return
	 */
	public static String getCondition(Map<String, String> ruleMap) {
		// filterjsond takes priority, and filterJson is used only when it is empty.
		return kd.taxc.bdtaxr.common.util.EmptyCheckUtils.isEmpty(ruleMap.get("filterjsond")) ? ruleMap.get("filterJson")
				: ruleMap.get("filterjsond");
	}
}
