/*
 * Holds one message row: its public fields mirror the Message table columns one for one. The two
 * nested enums give the integer codes stored in the sessionType and boxType columns. MessageDao
 * writes each enum's value and rebuilds it with fromValue, which throws for any code it does not
 * list.
 */
package bravevex.lonicera.message;

public class Message2 {

    /**
     * Text primary key set by the caller, not generated by the database.
     */
    public String id;
    public long sessionId;
    public SessionType sessionType;
    public BoxType boxType;
    public long senderId;
    public long receiverId;
    public String action;
    public String content;
    /**
     * MessageDao compares this against InviteState codes when looking up invitations.
     */
    public int extraInt;
    public long extraLong;
    public String extraString;
    public long time;
    /**
     * Stored as 1 or 0; only a stored 1 reads back as true.
     */
    public boolean read;

    public enum SessionType {
        BOOK(1),

        INVITE(2);

        public final int value;

        private SessionType(int value) {
            this.value = value;
        }

        public static SessionType fromValue(int value) {
            switch (value) {
                case 1:
                    return BOOK;
                case 2:
                    return INVITE;
                default:
                    throw new IllegalArgumentException("unknown value:" + value);
            }
        }
    }

    public enum BoxType {
        OUTBOX(1),

        SENT(2),

        FAILED(3),

        INBOX(4);

        public final int value;

        private BoxType(int value) {
            this.value = value;
        }

        public static BoxType fromValue(int value) {
            switch (value) {
                case 1:
                    return OUTBOX;
                case 2:
                    return SENT;
                case 3:
                    return FAILED;
                case 4:
                    return INBOX;
                default:
                    throw new IllegalArgumentException("unknown value:" + value);
            }
        }
    }
}
