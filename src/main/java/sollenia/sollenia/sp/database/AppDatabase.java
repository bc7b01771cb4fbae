/*
 * Room database holding play history, favorites and search history. It is built lazily as one
 * instance per process, and the rest of the app reaches the three DAOs through it.
 */
package sollenia.sollenia.sp.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import sollenia.sollenia.sp.dao.FavoriteDao;
import sollenia.sollenia.sp.dao.PlayHistoryDao;
import sollenia.sollenia.sp.dao.SearchHistoryDao;
import sollenia.sollenia.sp.model.Favorite;
import sollenia.sollenia.sp.model.PlayHistory;
import sollenia.sollenia.sp.model.SearchHistory;

/**
 * 本地数据库：播放记录、收藏、搜索历史
 */
@Database(entities = {PlayHistory.class, Favorite.class, SearchHistory.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static AppDatabase instance;

    public abstract PlayHistoryDao playHistoryDao();

    public abstract FavoriteDao favoriteDao();

    public abstract SearchHistoryDao searchHistoryDao();

    // The method is synchronized so that concurrent first calls build only one instance. The
    // application context is used so the database never keeps an Activity alive. Because the
    // builder does not call allowMainThreadQueries, Room rejects DAO calls made on the main
    // thread.
    public static synchronized AppDatabase getDatabase(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "app_database").build();
        }
        return instance;
    }
}
