/*
 * Plain data holder with no checks. Gson fills the private is_rob by reflection, and callers read
 * it through isRob(). rule and moneyInfo stay null when the JSON leaves them out, as in the tests'
 * packets that have no rule or no moneyInfo.
 */
package com.gardavia.socket.mod;

/**
 * A red packet of the live room, as Gson parses it from the socket. Times are in seconds.
 * status 2: running, 3: ended; redpack_type 1: shows at start_time, then counts down rule.condition seconds;
 * 2: opens at once, 3: opens at start_time and shows advance_time seconds before.
 */
public class MSG_RedPackage {
    public String scene_code;
    public int redpack_type;
    public int status;
    public long start_time;
    public long end_time;
    public long advance_time;
    public Rule rule;
    public MoneyInfo moneyInfo;
    /** 1 when this user has already grabbed the packet. */
    private int is_rob;

    public int isRob() {
        return is_rob;
    }

    public MoneyInfo getMoneyInfo() {
        return moneyInfo;
    }

    public static class Rule {
        public int condition;
    }

    public static class MoneyInfo {
        /**
         * Amount already received. The tests show 1.5 here as "恭喜获得 1.50 元" for a packet that was
         * grabbed earlier.
         */
        public double receive_money;
    }
}
