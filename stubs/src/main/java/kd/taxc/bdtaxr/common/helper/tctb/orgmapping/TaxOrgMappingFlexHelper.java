// Stand-in for the tax base library: the filter an org mapping puts on a flex field of a data source.
package kd.taxc.bdtaxr.common.helper.tctb.orgmapping;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.customsource.CustomSource.EntityField;
import kd.taxc.bdtaxr.common.helper.TaxcCustomSourceDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.flexfield.flexfilter.DimFilter;
import kd.taxc.bdtaxr.common.helper.bos.flexfield.flexfilter.FlexFilterBuilder;

public final class TaxOrgMappingFlexHelper {

    private TaxOrgMappingFlexHelper() {
    }

    /**
     * For each access map, the dimension it fills ("flexdim" of its tctb_org_mapping objects) of
     * the data source's flex field must be one of its business ids. Null when the field is
     * unknown or no access map names a dimension.
     */
    public static QFilter getFlexFilter(Long tableId, Long fieldId, Map<Long, List<Object>> details) {
        EntityField field = TaxcCustomSourceDataServiceHelper.queryCustomSource(tableId).getAllFlexFiled().stream()
                .filter(f -> Objects.equals(f.getId(), fieldId)).findFirst().orElse(null);
        if (field == null) {
            return null;
        }
        FlexFilterBuilder builder = new FlexFilterBuilder(field.getFullPropName());
        details.forEach((mappingId, businessIds) -> {
            QueryServiceHelper.query(TaxcOrgMappingDataServiceHelper.ORG_MAPPING, "flexdim",
                    new QFilter[]{new QFilter("mappingid", "=", mappingId)}).stream()
                    .map(row -> row.getString("flexdim")).filter(StringUtils::isNotBlank).findFirst()
                    .ifPresent(dim -> builder.andDimFilter(new DimFilter(dim).andId("in", businessIds)));
        });
        return builder.getFilter();
    }
}
