// Stand-in for the host platform: reads stored objects by id.
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class BusinessDataReader {

    private BusinessDataReader() {
    }

    /** Copies of the stored objects of that type with those ids (missing ones left out). */
    public static Object[] load(Object[] pks, IDataEntityType type) {
        return BusinessDataServiceHelper.load(pks, type);
    }
}
