// Stand-in for the host platform's bill tree builder (stubs/, not the real host). The tree of an entity: a
// "billhead" node with a node per header field, each reference field with a node per field of the referenced
// entity ("org.name"), and a node per entry with its fields.
package kd.bos.designer.botp;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

public class EntityParseHelper {
    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
        MainEntityType type = parameter.getEntityType();
        TreeNode root = new TreeNode(type.getName());
        TreeNode billhead = root.addChild(new TreeNode("billhead"));
        for (DynamicProperty field : fields(type)) {
            TreeNode node = billhead.addChild(new TreeNode(field.getName()));
            if (field.isRef()) {
                fields(EntityMetadataCache.getDataEntityType(field.getRefEntity()))
                    .forEach(sub -> node.addChild(new TreeNode(field.getName() + "." + sub.getName())));
            }
        }
        for (EntryType entry : type.getEntries()) {
            TreeNode node = root.addChild(new TreeNode(entry.getName()));
            fields(entry).forEach(field -> node.addChild(new TreeNode(field.getName())));
        }
        return root;
    }

    private static List<DynamicProperty> fields(DynamicObjectType type) {
        return type.getProperties().stream().filter(p -> !p.isEntry() && !"id".equals(p.getName())).collect(Collectors.toList());
    }
}
