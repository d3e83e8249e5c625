/*
 * Public fields with no logic. isTip is false unless something sets it, so parsed comments draw as
 * ordinary comment rows.
 */
package com.gardavia.socket.mod;

/**
 * A comment of the live room, as Gson parses it from the server's comment list and from the socket;
 * a tip row (isTip) is made locally and shows content alone.
 */
public class MSG_Comment {
    public String nickname;
    public String content;
    public boolean isTip;
}
