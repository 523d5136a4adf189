/*
 * Holds one Session table row; unreadCount maps to the lowercase unreadcount column.
 */
package bravevex.lonicera.message;

public class Session {

    public long id;

    public Message2.SessionType sessionType;

    public long extraLong;

    public String extraString;

    public String action;

    public String content;

    public long time;

    public int unreadCount;
}
