/*
 * Helpers that turn platform data objects into lists, build a row schema from column descriptors,
 * and decide whether a risk result may be recalculated. The methods are independent and hold no
 * state. isCanCal is the only one with a side effect: it writes into the caller's error map, so
 * the caller can report every blocked result after checking a batch.
 */
package kd.taxc.tctrc.common.util.biz;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.tctrc.common.entity.risk.RowMetaMsgInfo;
import kd.taxc.tctrc.common.enums.DealStatusEnum;

public class BizCommomUtil {

    private static final String FIELD_STATUS = "status";
    /**
     * dynamicObject转list
     */
    public static <T> List<T> getListValByDynamicObjectCollection(DynamicObjectCollection dynamicObjects, Function<DynamicObject,T> function){
        // Applies the mapper to each element in the collection's iteration order, so the list has
        // one entry per element, including any null the mapper returns.
        List<T> list = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            list.add(function.apply(dynamicObject));
        }
        return list;
    }

    /**
     * dynamicObject转list
     */
    public static <T> List<T> getListValByDynamicObject(DynamicObject dynamicObject,Function<DynamicObject,T> function){
        List<T> list = new ArrayList<>();
        // The result is always a one-element list, whatever the mapper returns.
        list.add(function.apply(dynamicObject));
        return list;
    }

    public static RowMeta createRowMeta(List<RowMetaMsgInfo> rowMetaMsgInfos){
        // A null or empty descriptor list is rejected up front with a localized KDBizException, so
        // no schema without columns is ever built.
        if(CollectionUtils.isEmpty(rowMetaMsgInfos)){
            throw new KDBizException(ResManager.loadKDString("列信息不能为空。","BizCommomUtil_0","taxc-tctrc-common"));
        }
        String[] fields = new String[rowMetaMsgInfos.size()];
        DataType[] dataTypes = new DataType[rowMetaMsgInfos.size()];
        int i=0;
        // Names and types are written at the same index i, so column k of the schema takes the
        // display field and data type of the k-th descriptor.
        for(RowMetaMsgInfo rowMetaMsgInfo : rowMetaMsgInfos){
            fields[i] =rowMetaMsgInfo.getDisplayField();
            dataTypes[i] = rowMetaMsgInfo.getDataType();
            i++;
        }
        return RowMetaFactory.createRowMeta(fields,dataTypes);

    }

    /**
     * 验证风险结果是否可以被计算
     */
    public static boolean isCanCal(DynamicObject resultObj,Map<String, List<String>> errorMap){
        // A missing result counts as calculable, so callers need no null check of their own.
        if (ObjectUtils.isEmpty(resultObj)) {
            return true;
        }
        // A result whose status equals the done code, ignoring case, blocks recalculation. Its
        // period string is recorded under a key built from the risk number and run org name, so
        // two done months of the same risk and org end up as one key with a two-entry list.
        if(DealStatusEnum.DONE.getCode().equalsIgnoreCase(resultObj.getString(FIELD_STATUS))){
            String key = String.format(ResManager.loadKDString("风险名称“%1$s”，运行组织“%2$s”，",
                    "BizCommomUtil_1", "taxc-tctrc-common"),
                    resultObj.getDynamicObject("risk").getString("number"),
                    resultObj.getDynamicObject("runorg").getString("name")
                    );
            List<String> months = errorMap.get(key);
            // An existing list is appended to in place; a new list is created only on the first
            // hit for the key.
            if (CollectionUtils.isEmpty(months)) {
                months = new ArrayList<>();
            }
            months.add(resultObj.getString("datestring"));
            errorMap.put(key,months);
            return false;
        }
        return true;
    }
}
