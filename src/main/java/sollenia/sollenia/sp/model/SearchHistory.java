/*
 * Room row for one searched text, keyed by a generated id rather than by the text.
 */
package sollenia.sollenia.sp.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * 搜索历史
 */
@Entity(tableName = "search_history")
public class SearchHistory {
    /**
     * With autoGenerate, Room treats the 0 that a new object holds as unset and assigns the next
     * id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    private String searchText;

    public SearchHistory(String searchText) {
        this.searchText = searchText;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSearchText() {
        return searchText;
    }
}
