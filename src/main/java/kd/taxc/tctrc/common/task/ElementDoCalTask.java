/*
 * Wraps a list of element-calculation records as a Task. getValue hands the records back as
 * partitions, and executor runs ElementSqlService.calElement for every record of one partition,
 * using the code-name and element-info maps given at construction. Each executor call starts its
 * own scratch result map and object list, so only the two constructor maps are shared between
 * calls.
 */
package kd.taxc.tctrc.common.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tctrc.common.element.ElementSqlService;
import kd.taxc.tctrc.common.entity.calculate.ElementResultDo;

public class ElementDoCalTask extends Task<List<ElementResultDo>> {

    private static Log logger = LogFactory.getLog(ElementDoCalTask.class);

    private List<ElementResultDo> elementResultDoList;

    private Map<String, DynamicObject> eleCode2InfoMap;

    private Map<String, String> codeNameMappings;

    public ElementDoCalTask(List<ElementResultDo> elementResultDoList,
                            Map<String, DynamicObject> eleCode2InfoMap,
                            Map<String, String> codeNameMappings) {
        this.elementResultDoList = elementResultDoList;
        this.eleCode2InfoMap = eleCode2InfoMap;
        this.codeNameMappings = codeNameMappings;
    }

    @Override
    public List<List<ElementResultDo>> getValue() {

        // Partition size equals the list size, so a non-empty list yields exactly one partition
        // holding every record. The floor of 1 keeps Lists.partition from rejecting a size of 0,
        // and an empty list yields no partitions at all.
        return Lists.partition(elementResultDoList, Math.max(1, elementResultDoList.size()));
    }

    @Override
    public List<ElementResultDo> executor(List<ElementResultDo> partitionList) {
        if (logger.isDebugEnabled()) {
            logger.debug("-------------->执行多线程进行元素计算。");
        }

        List<DynamicObject> dynamicObjectList = new ArrayList<>();
        Map<String, Map<String, String>> eleKey2EleResultMap = new HashMap<>();

        ElementSqlService sqlService = new ElementSqlService();

        for (ElementResultDo elementResultDo : partitionList) {
            sqlService.calElement(codeNameMappings, eleCode2InfoMap, eleKey2EleResultMap,
                    dynamicObjectList, elementResultDo.getOgrId(), elementResultDo.getElementNumber(),
                    elementResultDo.getOriginalStartDate(), elementResultDo.getStartDate(),
                    elementResultDo.getEndDate(), null);
        }
        // Returns the same list it was given, not a new one.
        return partitionList;
    }

    public Map<String, DynamicObject> getEleCode2InfoMap() {
        return eleCode2InfoMap;
    }

    public void setEleCode2InfoMap(Map<String, DynamicObject> eleCode2InfoMap) {
        this.eleCode2InfoMap = eleCode2InfoMap;
    }
}
