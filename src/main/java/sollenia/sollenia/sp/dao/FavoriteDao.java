/*
 * Room queries on the favorite table: add or replace a favorite, remove one by video id or all of
 * them, test whether a video is present, and list favorites newest first by createTime.
 */
package sollenia.sollenia.sp.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import sollenia.sollenia.sp.model.Favorite;

@Dao
public interface FavoriteDao {
    @Query("DELETE FROM favorite WHERE videoId = :videoId")
    void deleteByVideoId(int videoId);

    /**
     * REPLACE overwrites a row whose primary key already exists instead of failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Favorite favorite);

    /**
     * EXISTS yields 1 or 0, which Room maps to true or false.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM favorite WHERE videoId = :videoId)")
    boolean isFavorite(int videoId);

    @Query("SELECT * FROM favorite ORDER BY createTime DESC")
    List<Favorite> getAllFavorites();

    @Query("DELETE FROM favorite")
    void deleteAll();
}
