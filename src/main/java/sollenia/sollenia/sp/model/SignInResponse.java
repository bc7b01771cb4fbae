/*
 * Holds a sign-in result: a code and message around nested data giving today's sign count,
 * remaining sign-ins, the VIP end time before and after, and the hours added. Every value passes
 * through plain getters and setters without checks; the end times stay strings, so no date format
 * is assumed here.
 */
package sollenia.sollenia.sp.model;

/**
 * 签到响应模型
 */
public class SignInResponse {
    private int code;
    private String msg;
    private SignInData data;

    public SignInResponse() {}

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public SignInData getData() {
        return data;
    }

    public void setData(SignInData data) {
        this.data = data;
    }

    /**
     * Fields keep snake_case names while accessors use camelCase, so a mapper that reads fields by
     * name sees the snake_case spelling.
     */
    public static class SignInData {
        private int today_sign_count;
        private int remaining_sign_times;
        /**
         * Old and new end times are independent strings; nothing here ties the gap between them to
         * add_hours.
         */
        private String old_vip_end_time;
        private String new_vip_end_time;
        private int add_hours;

        public int getTodaySignCount() {
            return today_sign_count;
        }

        public void setTodaySignCount(int todaySignCount) {
            this.today_sign_count = todaySignCount;
        }

        public int getRemainingSignTimes() {
            return remaining_sign_times;
        }

        public void setRemainingSignTimes(int remainingSignTimes) {
            this.remaining_sign_times = remainingSignTimes;
        }

        public String getOldVipEndTime() {
            return old_vip_end_time;
        }

        public void setOldVipEndTime(String oldVipEndTime) {
            this.old_vip_end_time = oldVipEndTime;
        }

        public String getNewVipEndTime() {
            return new_vip_end_time;
        }

        public void setNewVipEndTime(String newVipEndTime) {
            this.new_vip_end_time = newVipEndTime;
        }

        public int getAddHours() {
            return add_hours;
        }

        public void setAddHours(int addHours) {
            this.add_hours = addHours;
        }
    }
}
