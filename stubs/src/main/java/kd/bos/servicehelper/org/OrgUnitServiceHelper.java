// Stand-in for the host platform: the org tree, from the stored "bos_org" objects and their "parent".
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;

public final class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /** The orgs under the given ones at any depth (and the given ones when includeSelf). */
    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf) {
        Set<Long> found = new LinkedHashSet<>();
        if (includeSelf) {
            found.addAll(orgIds);
        }
        List<Long> parents = new ArrayList<>(orgIds);
        while (!parents.isEmpty()) {
            List<Long> next = new ArrayList<>();
            // viewId is never read: every bos_org is walked by parent, while the platform follows
            // the view viewId names.
            for (DynamicObject org : MemoryStore.all("bos_org")) {
                long id = org.getLong("id");
                if (parents.contains(org.getLong("parent.id")) && !orgIds.contains(id) && found.add(id)) {
                    next.add(id);
                }
            }
            parents = next;
        }
        return new ArrayList<>(found);
    }
}
