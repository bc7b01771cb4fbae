package sollenia.sollenia.sp.player;

/**
 * 播放器内核管理：根据解析接口的 nh 参数选择内核（"ijk" 为 IJK，其余为 Exo）。
 */
public class GSYPlayerManager {

    private static String sCurrentPlayerType = "exo";

    private GSYPlayerManager() {
    }

    /**
     * @param nh 解析接口返回的 nh 值，可能为 null
     */
    public static void initWithNhParam(String nh) {
        sCurrentPlayerType = "ijk".equalsIgnoreCase(nh) ? "ijk" : "exo";
    }

    public static String getCurrentPlayerType() {
        return sCurrentPlayerType;
    }
}
