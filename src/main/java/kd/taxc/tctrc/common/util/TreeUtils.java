/*
 * Turns a flat list of TreeNode records into a nested tree for a TreeView. Each node's depth is
 * kept as a "level" entry in its data map, and its dot-joined path of ids as its long number. The
 * built tree is stored as JSON in the page cache under the view's key, so getTreeNode can later
 * search it without the view. build calls findRoot, then findChildren with getSonItems, which
 * removes matched children from the shared input list as it goes. The other methods flatten
 * subtrees into id or node lists, copy nodes, read parent ids from long numbers, and wrap
 * organization queries filtered by permission.
 */
package kd.taxc.tctrc.common.util;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.tctrc.common.helper.OrgServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class TreeUtils {
    private static final String SEPARATOR = ",";
    private static Log logger = LogFactory.getLog(TreeUtils.class);
    /**
     * Id of the synthetic root that build caches when there are several roots.
     * getParentIdByLongNumber also returns it when there is no parent, and getNodeIdList leaves it
     * out.
     */
    public static final String DEFAULT_ROOT_ID = "-1";
    private static final String LEVEL ="level";


    /**
     * 展开树形菜单
     *
     * @param treeView
     * @param treeNode
     */
    public static void expandAll(TreeView treeView, TreeNode treeNode) {
        // Opens the node and, through expandChild, its descendants up to level 10. The node is
        // then deleted from the view and added again, so the view holds the node with its updated
        // open flags.
        if (treeNode != null) {
            if (treeNode.getChildren() != null) {
                treeNode.setIsOpened(true);
                TreeUtils.expandChild(treeView, treeNode, 10);
            }
            treeView.deleteNode(treeNode.getId());
            treeView.addNode(treeNode);
        }
    }

    public static void expandChild(TreeView treeView, TreeNode treeNode,int expendLevel) {
        if (treeNode != null) {
            // The level comes from the "level" entry of the data map, or 0 if there is none.
            // Children are opened only while this node's level is below expendLevel, e.g. with 10
            // a node at level 10 opens none. The caller must ensure getChildren is non-null, and
            // recursion goes only into children whose own child list is non-null.
            Map<String, String> data = (Map<String, String>) treeNode.getData();
            int currentLevel = 0;
            if (data != null){
                currentLevel = Integer.parseInt(data.getOrDefault(LEVEL, "0"));
            }
            if (currentLevel <expendLevel){

                treeNode.getChildren().forEach(new Consumer<TreeNode>() {
                    @Override
                    public void accept(TreeNode t) {
                        if (t.getChildren() != null) {
                            t.setIsOpened(true);
                            TreeUtils.expandChild(treeView,t,expendLevel);
                        }
                    }
                });
            }
        }
    }

    /**
     * 将对象放入缓存
     * @param pageCache 页面缓存
     * @param cacheName 缓存名称
     * @param cacheObj 缓存对象
     */
    public static void putCache(IPageCache pageCache, String cacheName, Object cacheObj) {
        if (cacheObj != null) {
            // A null object is not written, so any earlier value under the same name stays in the
            // cache.
            pageCache.put(cacheName, SerializationUtils.toJsonString(cacheObj));
        }
    }

    /**
     * 转换缓存对象为目标对象
     * @param pageCache 页面缓存
     * @param cacheName 缓存名称
     * @param dstClazz 目标对象类对象
     * @return T
     */
    public static <T> T getCache(IPageCache pageCache, String cacheName, Class<T> dstClazz) {
        String cacheStr = pageCache.get(cacheName);
        // Returns null when nothing is cached under the name or the cached string is empty.
        if (StringUtils.isNotEmpty(cacheStr)) {
            T dstObject = SerializationUtils.fromJsonString(cacheStr, dstClazz);
            return dstObject;
        }
        return null;
    }

    /**
     * 构建普通树形结构
     *
     * @param treeView
     * @param treeNodes
     */
    public static void build(TreeView treeView, List<TreeNode> treeNodes,IPageCache pageCache,boolean expand) {
        // findRoot stamps level 1 on the nodes. getSonItems removes every attached node from
        // treeNodes, so after this call the caller's list no longer holds the non-root nodes.
        List<TreeNode> roots = findRoot(treeNodes);
        for (TreeNode root : roots
        ) {
            // Roots start the long-number path with their own id, and findChildren appends "."
            // plus the id at each level, e.g. root 1, child 5, grandchild 9 gives "1.5.9".
            root.setLongNumber(root.getId());
            findChildren(root, treeNodes, getSonItems(root, treeNodes));
            treeView.addNode(root);
            if (expand){
                expandAll(treeView,root);
            }
        }
        if (pageCache != null && !roots.isEmpty()){
            // When there are several roots, they are wrapped under a synthetic node with id -1 so
            // the cache always holds a single tree. Nothing is cached when the page cache is null
            // or there are no roots.
            if (roots.size()>1){
                TreeNode node = new TreeNode();
                node.setId(DEFAULT_ROOT_ID);
                node.setText("");
                node.setChildren(roots);
                TreeUtils.putCache(pageCache,treeView.getKey(),node);
            }else {
                TreeUtils.putCache(pageCache,treeView.getKey(),roots.get(0));
            }
        }

    }

    public static TreeNode buildChildren(List<TreeNode> treeNodes,TreeNode treeNode){
        for (TreeNode it: treeNodes) {
            // Scans the whole list again at every node. Unlike findChildren, it sets no level or
            // long number and leaves the list unchanged.
            if(treeNode.getId().equals(it.getParentid())){
                if (treeNode.getChildren() == null) {
                    treeNode.setChildren(new ArrayList<>());
                }
                TreeNode child = buildChildren(treeNodes,it);
                child.setParentid(treeNode.getId());
                treeNode.getChildren().add(child);
            }
        }
        return treeNode;
    }

    /**
     * 查找树形结构结点
     * @param pageCache
     * @param treeView
     * @param nodeId
     * @return
     */
    public static TreeNode getTreeNode(IPageCache pageCache, TreeView treeView, String nodeId) {
        // Deserializes the whole cached tree on every call before searching it, and returns null
        // when nothing is cached for the view.
        TreeNode root = TreeUtils.getCache(pageCache, treeView.getKey(), TreeNode.class);
        if (root != null){
            TreeNode node = root.getTreeNode(nodeId,20);
            return node;
        }
        return null;
    }

    /**
     * 查找所有根节点
     */
    public static List<TreeNode> findRoot(List<TreeNode> treeNodes) {
        // A node is a root when its parent id is empty or names no node in the list, and roots get
        // parent id "". E.g. {1, parent ""}, {2, parent 1} and {3, parent 7} give roots 1 and 3.
        List<String> idList = new ArrayList<>(treeNodes.size());
        for (TreeNode node : treeNodes) {
            idList.add(node.getId());
        }
        List<TreeNode> trees = new ArrayList<>();
        for (TreeNode node : treeNodes) {
            Map<String, String> data = (Map<String, String>) node.getData();
            if (data == null){
                data = new HashMap<>();
            }
            // Level 1 goes into every node's data map, but only roots get the map set back on
            // them. A non-root whose data was null therefore gets no map here and receives one in
            // findChildren.
            data.put(LEVEL,"1");
            if (StringUtils.isEmpty(node.getParentid())) {
                node.setParentid("");
                node.setData(data);
                trees.add(node);
            } else if (!idList.contains(node.getParentid())) {
                node.setParentid("");
                node.setData(data);
                trees.add(node);
            }
        }
        return trees;
    }

    /**
     * 递归查找子节点
     */
    public static TreeNode findChildren(TreeNode treeNode, List<TreeNode> allNodes, List<TreeNode> sonItems) {
        // getLevel reads the parent's data map, which findRoot or an earlier findChildren must
        // already have set. Each son gets the parent's level plus one, and a long number made of
        // the parent's long number, ".", and its own id.
        int parLevel = getLevel(treeNode);
        for (TreeNode it : sonItems) {
            if (treeNode.getChildren() == null) {
                treeNode.setChildren(new ArrayList<>());
            }
            Map<String, String> data = (Map<String, String>) it.getData();
            if (data == null){
                data = new HashMap<>();
            }
            data.put(LEVEL,String.valueOf(parLevel+1));
            it.setData(data);
            it.setLongNumber(treeNode.getLongNumber()+"."+ it.getId());
            // Sons found at this level are already gone from allNodes, so each node is attached
            // under at most one parent.
            TreeNode child = findChildren(it, allNodes, getSonItems(it, allNodes));
            child.setParentid(treeNode.getId());
            treeNode.getChildren().add(child);
        }
        return treeNode;
    }

    /**
     * 根据节点获取子节点
     */
    public static List<TreeNode> getSonItems(TreeNode root, List<TreeNode> allNodes) {
        List<TreeNode> sonItems = new ArrayList<>();
        for (TreeNode treeNode : allNodes) {
            if (root.getId().equals(treeNode.getParentid())) {
                sonItems.add(treeNode);
            }
        }
        // Removing the matched sons from the shared list makes later scans shorter, and it stops a
        // node from being attached a second time under another node with the same id.
        allNodes.removeAll(sonItems);
        return sonItems;
    }

    private static int getLevel(TreeNode treeNode) {
        Map<String, String> data = (Map<String, String>) treeNode.getData();
        // Defaults to 1 when the data map has no level entry.
        int currentLevel = Integer.parseInt(data.getOrDefault(LEVEL, "1"));

        return currentLevel;
    }

    /**
     * 获取树结点的所有子节点集合（不包括自身）
     * @param treeNode
     */
    private static void getChildNodes(List<TreeNode> list,TreeNode treeNode) {

        // Depth-first and pre-order: each child's childless copy is added before its descendants.
        // Copy failures at one level are joined into a single error log, and the descendants of a
        // child whose copy failed are still visited.
        List<TreeNode> childs = treeNode.getChildren();
        if (childs != null && !childs.isEmpty()) {

            StringJoiner logJoiner = new StringJoiner("\r\n");
            for (TreeNode node : childs) {
                try {
                    TreeNode copy = convert(TreeNode.class,node);
                    copy.setChildren(null);
                    list.add(copy);
                }catch (Exception e){
                    logJoiner.add(e.getMessage());
                }

                getChildNodes(list,node);
            }
            if (logJoiner.length()>0){
                logger.error(logJoiner.toString());
            }

        }


    }





    /**
     * 获取树结点的所有子节点的id集合（不包括自身）
     * @param treeNode
     */
    private static void getChildIds(List<String> list,TreeNode treeNode) {

        List<TreeNode> childs = treeNode.getChildren();
        if (childs != null && !childs.isEmpty()) {
            for (TreeNode node : childs) {
                // An id already in the list is not added again, but the walk still goes into that
                // node's children.
                if (!list.contains(node.getId())){
                    list.add(node.getId());
                }
                getChildIds(list,node);
            }
        }
    }





    /**
     * 获取树结点的所有子节点的id集合（包括自身）
     * @param treeNode
     * @return
     */
    public static List<String> getNodeIdList(TreeNode treeNode) {
        List<String> list = new ArrayList<>();
        if (treeNode != null) {
            // The synthetic root -1 is left out, so passing the cached multi-root tree gives only
            // real node ids.
            if (!treeNode.getId().equals(DEFAULT_ROOT_ID))
                list.add(treeNode.getId());
            getChildIds(list, treeNode);
        }
        return list;
    }

    /**
     * 获取树结点的所有子节点的集合（包括自身）
     * @param treeNode
     * @return
     */
    public static List<TreeNode> getNodeList(TreeNode treeNode) {
        List<TreeNode> list = new ArrayList<>();
        if (treeNode != null) {
            try {
                // The node itself is copied through convert with its children cleared, which keeps
                // the result a flat list. If the copy fails, it is logged and the node is left
                // out.
                TreeNode copy = convert(TreeNode.class, treeNode);
                copy.setChildren(null);
                list.add(copy);
            }catch (Exception e){
                logger.error(e.getMessage());
            }

            getChildNodes(list, treeNode);
        }
        return list;
    }



    /**
     * 树结点复制（不复制子节点）
     * @param treeNode
     * @return
     */
    public static TreeNode copyNode(TreeNode treeNode) {
        if (treeNode == null){
            return null;
        }
        TreeNode newNode = new TreeNode();
        newNode.setId(treeNode.getId());
        newNode.setParentid(treeNode.getParentid());
        newNode.setText(treeNode.getText());
        newNode.setIsOpened(treeNode.getIsOpened());
        newNode.setColor(treeNode.getColor());
        newNode.setLongNumber(treeNode.getLongNumber());

        Object data = treeNode.getData();
        // Only data that is a HashMap is carried over, into a new map. Other data types, and null,
        // leave the copy's data unset.
        if (data instanceof HashMap){
            HashMap<String,String> srcMap = (HashMap<String, String>) data;
            Map<String,String> tarMap = new HashMap<>(srcMap);
            newNode.setData(tarMap);
        }
        return newNode;
    }



    public static List<String> getChildIdList(TreeNode treeNode) {
        List<String> idlist = new ArrayList<>();
        // Returns descendant ids in pre-order, without the node itself and without removing
        // duplicates, unlike getNodeIdList. A null node or one with no children gives an empty
        // list.
        if (treeNode != null && !CollectionUtils.isEmpty(treeNode.getChildren())) {
            List<TreeNode> childNode = treeNode.getChildren();
            for (TreeNode node : childNode) {
                idlist.addAll(childList(node));
            }
            return idlist;
        } else {
            return idlist;
        }
    }

    private static List<String> childList(TreeNode treeNode) {
        List<String> idlist = new ArrayList<>();
        if (treeNode != null) {
            idlist.add(treeNode.getId());
            if (!CollectionUtils.isEmpty(treeNode.getChildren())) {
                List<TreeNode> childNode = treeNode.getChildren();
                for (TreeNode node : childNode) {
                    idlist.addAll(childList(node));
                }
            }
            return idlist;
        } else {
            return idlist;
        }
    }

    /**
     * Copies field values by name. It reads the declared fields of the source class and its direct
     * superclass, and writes the declared fields of the target class and its direct superclass.
     * Where a name appears in both source levels, the subclass field wins. Null values are
     * skipped, and final fields are skipped only in the target's own class. Values are assigned by
     * reference, not cloned. dstClazz needs an accessible no-argument constructor.
     */
    public static <T> T convert(Class<T> dstClazz, Object srcObj) throws InstantiationException, IllegalAccessException {
        Class<?> srcClazz = srcObj.getClass();

        T dstObject = dstClazz.newInstance();
        Field[] fields = dstClazz.getDeclaredFields();
        Field[] srcFields = srcClazz.getDeclaredFields();

        Field[] srcParFields= srcClazz.getSuperclass().getDeclaredFields();
        Map<String, Object> srcFieldsMap = new HashMap<>(srcFields.length+srcParFields.length);
        // set属性时，需要设置每个属性是可访问的
        AccessibleObject.setAccessible(srcParFields,true);
        for (Field field : srcParFields) {
            Object value = field.get(srcObj);
            srcFieldsMap.put(field.getName(), value);
        }

        AccessibleObject.setAccessible(srcFields,true);
        for (Field field : srcFields) {
            Object value = field.get(srcObj);
            String name = field.getName();
            srcFieldsMap.put(name, value);
        }

        // step1：将父对象字段设置到子对象字段中
        Class<?> parentClass = dstClazz.getSuperclass();
        Field[] parFields = parentClass.getDeclaredFields();
        // set属性时，需要设置每个属性是可访问的
        AccessibleObject.setAccessible(parFields,true);
        for (Field field : parFields) {
            String name = field.getName();
            Object value = srcFieldsMap.get(name);
            if (value != null) {
                field.set(dstObject, value);
            }
        }

        // step2: 填充子对象字段
        AccessibleObject.setAccessible(fields,true);
        for (Field field : fields) {
            String name = field.getName();
            Object value = srcFieldsMap.get(name);
            if (value != null && !Modifier.isFinal(field.getModifiers())) {
                field.set(dstObject, value);
            }
        }

        return dstObject;
    }

    /**
     * Returns the id just before the last point, e.g. "1.5.9" gives "5" and "1.5" gives "1". No
     * point, or a point at index 0, gives -1.
     */
    public static String getParentIdByLongNumber(String longNumber){
        if (StringUtils.isEmpty(longNumber)){
            return DEFAULT_ROOT_ID;
        }
        int index = longNumber.lastIndexOf('.');
        if (index <1){
            return DEFAULT_ROOT_ID;
        }

        String sub = longNumber.substring(0,index);
        int parentIndex = sub.lastIndexOf('.');
        return longNumber.substring(parentIndex+1,index);

    }

    public static DynamicObjectCollection getOrgLists (){
        return OrgServiceHelper.getOrgLists();
    }

    public static DynamicObjectCollection queryOrgListByCondition (Map<String, List<Object>> condition){
        return OrgServiceHelper.queryOrgListByCondition(condition);
    }

    /**
     * 查询有权限的组织
     *
     * @param hasPermOrgResult      所有组织
     * @param isQueryEnabled      是否只查询启用的组织
     * @return
     */
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult hasPermOrgResult, boolean isQueryEnabled){
        DynamicObjectCollection col;

        // Without all-org permission, the query filters by the permitted org ids and, when
        // isQueryEnabled is true, by status "1". With all-org permission, every org is read and
        // isQueryEnabled is ignored.
        if (!hasPermOrgResult.hasAllOrgPerm()){
            Map<String, List<Object>> map = new HashMap<>(16);
            convertParam("id", hasPermOrgResult.getHasPermOrgs(), map);

            if (isQueryEnabled){
                convertParam("status", "1", map);
            }

            col = queryOrgListByCondition(map);
        }else {
            col = getOrgLists();
        }
        return col;
    }

    public static Map<String, List<Object>> convertParam(String key, Object value, Map<String, List<Object>> map) {

        // A List value is stored as is, so later changes to that list show up in the map. Any
        // other value is wrapped in a new one-element list. A null value throws
        // NullPointerException at getClass.
        if (List.class.isAssignableFrom(value.getClass())){
            map.put(key, (List<Object>) value);
        }else {
            List<Object> list = new ArrayList<>();
            list.add(value);
            map.put(key,list);
        }
        return map;
    }

    /**
     * Same mapping as the three-argument form, but into a new map holding only this key.
     */
    public static Map<String, List<Object>> convertParam(String key, Object value ){
        Map<String, List<Object>> map = new HashMap<>(16);
        if (List.class.isAssignableFrom(value.getClass())){
            map.put(key, (List<Object>) value);
        }else {
            List<Object> list = new ArrayList<>();
            list.add(value);
            map.put(key,list);
        }
        return map;
    }



}
