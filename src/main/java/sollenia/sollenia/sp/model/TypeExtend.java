/*
 * Filter choices for one category. Each field is a single comma-separated string that its user
 * must split; for example "a,b" gives two entries.
 */
package sollenia.sollenia.sp.model;

import com.google.gson.annotations.SerializedName;

/**
 * 分类筛选项；每项都是逗号分隔的列表
 */
public class TypeExtend {
    // "class" 不能作为 Java 字段名
    @SerializedName("class")
    private String class_type;
    private String area;
    private String year;

    public TypeExtend() {}

    public String getClassType() {
        return class_type;
    }

    public String getArea() {
        return area;
    }

    public String getYear() {
        return year;
    }
}
