/*
 * Room queries on play_history: read one record by video id, save with replace, delete one or all,
 * and list records newest first by updateTime, either every row or a limited number of rows.
 */
package sollenia.sollenia.sp.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import sollenia.sollenia.sp.model.PlayHistory;

@Dao
public interface PlayHistoryDao {
    /**
     * Returns the first matching row, or null when the video has no record.
     */
    @Query("SELECT * FROM play_history WHERE videoId = :videoId LIMIT 1")
    PlayHistory getPlayHistoryByVideoId(int videoId);

    @Query("DELETE FROM play_history WHERE videoId = :videoId")
    void deleteByVideoId(int videoId);

    /**
     * REPLACE means saving again with an existing primary key overwrites the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(PlayHistory playHistory);

    /**
     * A limit of 10 returns the ten most recently updated records.
     */
    @Query("SELECT * FROM play_history ORDER BY updateTime DESC LIMIT :limit")
    List<PlayHistory> getRecentPlayHistory(int limit);

    @Query("SELECT * FROM play_history ORDER BY updateTime DESC")
    List<PlayHistory> getAllPlayHistory();

    @Query("DELETE FROM play_history")
    void deleteAll();
}
