/*
 * One category with its id, name and filter choices. Id and name have setters but type_extend does
 * not, so a TypeModel built in code has null filters.
 */
package sollenia.sollenia.sp.model;

/**
 * 分类模型
 */
public class TypeModel {
    private int type_id;
    private String type_name;
    private TypeExtend type_extend;

    public TypeModel() {}

    public int getTypeId() {
        return type_id;
    }

    public void setTypeId(int typeId) {
        this.type_id = typeId;
    }

    public String getTypeName() {
        return type_name;
    }

    public void setTypeName(String typeName) {
        this.type_name = typeName;
    }

    public TypeExtend getTypeExtend() {
        return type_extend;
    }
}
