/*
 * Category list response; the field keeps the JSON name type_list, which Gson matches by field
 * name, while the getter uses camel case.
 */
package sollenia.sollenia.sp.model;

import java.util.List;

/**
 * 导航分类响应模型
 */
public class NavResponse {
    private int code;
    private List<TypeModel> type_list;

    public NavResponse() {}

    public int getCode() {
        return code;
    }

    public List<TypeModel> getTypeList() {
        return type_list;
    }
}
