/*
 * Static helpers shared by the salary plugins. They build select-field strings from entity
 * metadata for load, query and DataSet use, find the accounting period that contains a date, split
 * a set into fixed-size batches, and merge per-person remark rows into one DataSet. None of them
 * keeps state between calls; each reads metadata or data afresh from its arguments.
 */
package yrpg.slm.rp.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;

public class CommonUtils {


    /**
     * 判断一个对象是否为null或为空。
     *
     * @param o 要判断的对象。
     * @return 如果对象为null或为空返回true，否则返回false。
     */
    public static boolean isNull(Object o) {
        // 如果是null，那么也返回true
        if (o == null) {
            return true;
        }
        // 如果是空的String，那么也返回true
        if (o instanceof String && ((String) o).length() == 0) {
            return true;
        }
        // 如果是空的StringBuffer，那么也返回true
        if (o instanceof StringBuffer && ((StringBuffer) o).length() == 0) {
            return true;
        }
        // 如果是空的链表，那么也返回true
        if (o instanceof List && ((List<?>) o).size() == 0) {
            return true;
        }
        // This check also catches sets and other collections that are not lists.
        if (o instanceof Collection && ((Collection<?>) o).size() == 0) {
            return true;
        }
        if (o instanceof Object[] && ((Object[]) o).length == 0) {
            return true;
        }
        if (o instanceof Map && ((Map<?, ?>) o).size() == 0) {
            return true;
        }
        if (o instanceof DynamicObjectCollection && ((DynamicObjectCollection) o).size() == 0) {
            return true;
        }
        if (o instanceof DynamicObject[] && ((DynamicObject[]) o).length == 0) {
            return true;
        }
        // Non-empty values and every other type, such as numbers or dates, count as present.
        return false;
    }

    /**
     * The result holds every field key of the entity plus "id"; a HashSet keeps no order, and an
     * "id" already present is not duplicated.
     */
    public static Set<String> getAllFieldSet(String entityName) {
        Set<String> fields = new HashSet<>();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        Set<String> selectorsSet = entityType.getAllFields().keySet();
        Iterator<String> it = selectorsSet.iterator();
        while (it.hasNext()) {
            String field = it.next();
            fields.add(field);
        }
        fields.add("id");
        return fields;
    }

    /**
     * Produces a comma-separated select string for BusinessDataServiceHelper.load, such as
     * "org,billstatus,id" for an entity with fields org and billstatus. It always ends with "id",
     * even when the entity has no other fields.
     */
    public static String getAllFields4Load(String entityName) {
        StringBuilder fields = new StringBuilder();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        Set<String> selectorsSet = entityType.getAllFields().keySet();

        Iterator<String> it = selectorsSet.iterator();
        while (it.hasNext()) {
            String field = it.next();
            fields.append(field).append(',');
        }
        fields.append("id");
        return fields.toString();
    }

    /**
     * Walks the serialized bill tree, keeping only the node whose id is "billhead". Each head
     * field id is appended, then the ids of that field's direct children, so reference fields also
     * contribute their sub-property ids. Entry nodes are skipped, and the string always ends with
     * "id". If the JSON has no "children" array, the loop throws a NullPointerException.
     */
    public static String getAllFields4DataSet(String entityName) {

        MainEntityType srcEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(srcEntityType, (HashSet<String>) null, (IDataEntityProperty) null);
        TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(parameter);
        String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        JSONObject responseJson = JSON.parseObject(nodesJson);
        StringBuilder fields = new StringBuilder();
        JSONArray children = responseJson.getJSONArray("children");
        for (int i = 0; i < children.size(); i++) {
            JSONObject billhead = children.getJSONObject(i);
            if (billhead.getString("id").equals("billhead")) {
                JSONArray headChildren = billhead.getJSONArray("children");
                for (int j = 0; j < headChildren.size(); j++) {
                    String fieldId = headChildren.getJSONObject(j).getString("id");
                    fields.append(fieldId).append(',');
                    // 得到"基础"类型、“引用数据类型”字段Id
                    JSONArray subChildren = headChildren.getJSONObject(j).getJSONArray("children");
                    if (subChildren != null) {
                        for (int k = 0; k < subChildren.size(); k++) {
                            String subId = subChildren.getJSONObject(k).getString("id");
                            fields.append(subId).append(',');

                        }
                    }
                }
            }
        }
        fields.append("id");
        return fields.toString();
    }

    /**
     * Head fields are appended bare. Fields of the entry named entryName become "entry.field as
     * field", and fields of any other entry are left out. For example, entryName "entryentity"
     * with head field org and entry field qty gives "org,entryentity.qty as
     * qty,id,entryentity.id". The entry id is added only when entryName is non-empty.
     */
    public static String getAllFields4Query(String entityName, String entryName) {
        StringBuilder fields = new StringBuilder();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        Set<String> selectorsSet = entityType.getAllFields().keySet();

        Iterator<String> it = selectorsSet.iterator();
        while (it.hasNext()) {
            String field = it.next();
            IDataEntityProperty property = entityType.findProperty(field);
            if (property.getParent() instanceof EntryType) {
                if (property.getParent().getName().equals(entryName)) {
                    fields.append(property.getParent().getName())
                        .append(".")
                        .append(field)
                        .append(" as ")
                        .append(field)
                        .append(",");
                }
            } else {
                fields.append(field).append(',');
            }
        }
        fields.append("id");
        if (!StringUtils.isEmpty(entryName)) {
            fields.append(",").append(entryName).append(".id");
        }
        return fields.toString();
    }

    public static DynamicObject getPeriodByDate(Date date, String selectField, long periodType) {
        if (selectField == null) {
            // This default list is used only when the caller passes null.
            selectField = "id,name,number,beginDate,enddate,periodyear,periodnumber";
        }
        // Together these filters keep a period of the given type whose range includes the date at
        // both ends and whose isadjustperiod is '0'.
        QFilter beginFilter = new QFilter("beginDate", "<=", date);
        QFilter endFilter = new QFilter("enddate", ">=", date);
        QFilter typeFilter = new QFilter("periodtype", "=", periodType);
        QFilter adjustFilter = new QFilter("isadjustperiod", "=", Character.valueOf('0'));
        return BusinessDataServiceHelper.loadSingle("bd_period", selectField, new QFilter[] { beginFilter, endFilter, typeFilter, adjustFilter });
    }

    /**
     * Batch size comes from the system property yrpg.slm.exp.batchnum, default 5000. A non-numeric
     * value throws NumberFormatException, and a value of zero throws ArithmeticException in the
     * capacity division. An empty input returns a list holding one empty set.
     */
    public static List<Set<DynamicObject>> getSplitDynList(Set<DynamicObject> set) {
        int batchNum = Integer.parseInt(System.getProperty("yrpg.slm.exp.batchnum", "5000"));
        int i = 0;

        ArrayList<Set<DynamicObject>> allList = new ArrayList<Set<DynamicObject>>(set.size() / batchNum + 1);
        HashSet<DynamicObject> splitSet = new HashSet<DynamicObject>(set.size() > batchNum ? batchNum : set.size());
        allList.add(splitSet);
        Iterator<DynamicObject> iterator = set.iterator();
        while (iterator.hasNext()) {
            DynamicObject data = iterator.next();
            // i counts items in the current batch. With batchNum 2 and five items, items 1 and 2
            // fill the first set. Item 3 starts a new set and resets i to 0, which the increment
            // below makes 1. Sizes come out as 2, 2 and 1.
            if (i < batchNum) {
                splitSet.add(data);
            } else {
                splitSet = new HashSet<DynamicObject>(batchNum);
                splitSet.add(data);
                allList.add(splitSet);
                i = 0;
            }
            i++;
        }
        return allList;
    }

    /**
     * 构造人员-备注 dataSet：每个 yrpg_userop 一行，同一人员由多个组织承担时，各组织的备注以分隔符连接。
     */
    public static DataSet buildUserRemarkDataSet(DataSet dataSet, String algoKey, String separator) {
        // A LinkedHashMap keeps users in the order they first appear in the input.
        Map<String, String> remarks = new LinkedHashMap<>();
        for (Row row : dataSet) {
            String userOp = row.getString("yrpg_userop");
            // Rows (u1,"A") and (u1,"B") with separator ";" give u1 → "A;B". A null remark that is
            // concatenated becomes the text "null".
            remarks.put(userOp, remarks.containsKey(userOp) ? remarks.get(userOp) + separator + row.getString("yrpg_remark") : row.getString("yrpg_remark"));
        }
        // The output has exactly two string columns, yrpg_userop and yrpg_remark, built with the
        // given algoKey.
        DataSetBuilder dataSetBuilder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(new Field[]{
                new Field("yrpg_userop", DataType.StringType), new Field("yrpg_remark", DataType.StringType)}));
        remarks.forEach((userOp, remark) -> dataSetBuilder.append(new Object[]{userOp, remark}));
        return dataSetBuilder.build();
    }
}
