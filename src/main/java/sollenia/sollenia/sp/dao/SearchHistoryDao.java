/*
 * Room queries on search_history: find an entry by its exact text, delete or insert one entry,
 * list all entries newest first by id, and clear the table.
 */
package sollenia.sollenia.sp.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import sollenia.sollenia.sp.model.SearchHistory;

@Dao
public interface SearchHistoryDao {
    /**
     * Returns null when no entry has exactly this text.
     */
    @Query("SELECT * FROM search_history WHERE searchText = :searchText LIMIT 1")
    SearchHistory findBySearchText(String searchText);

    @Delete
    void delete(SearchHistory searchHistory);

    /**
     * Uses Room's default conflict strategy, so a clashing primary key makes the insert fail
     * rather than replace the row.
     */
    @Insert
    void insert(SearchHistory searchHistory);

    // 最新的在前：重新搜索会删除旧记录后重新插入
    @Query("SELECT * FROM search_history ORDER BY id DESC")
    List<SearchHistory> getAllSearchHistory();

    @Query("DELETE FROM search_history")
    void deleteAll();
}
