/*
 * Kinds of message, each with an integer code 0 to 3. toInt and toString expose the code and
 * valueOf(int) maps it back.
 */
package unnamed;

/**
 * The type of Messages
 */
public enum MessageType {
    NORMAL_MESSAGE(0), REQUEST_JOIN_ACTIVITY(1), REQUEST_JOIN_TEAM(2), INVITE_JOIN_ACTIVITY(3);
    private int type = 0;

    private MessageType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return String.valueOf(type);
    }

    public int toInt() {
        return type;
    }

    /**
     * Any code outside 0 to 3 is read as NORMAL_MESSAGE instead of raising an error.
     */
    public static MessageType valueOf(int type) {
        MessageType result;
        switch (type) {
            case 0:
                result = NORMAL_MESSAGE;
                break;
            case 1:
                result = REQUEST_JOIN_ACTIVITY;
                break;
            case 2:
                result = REQUEST_JOIN_TEAM;
                break;
            case 3:
                result = INVITE_JOIN_ACTIVITY;
                break;
            default:
                result = NORMAL_MESSAGE;
                break;
        }
        return result;
    }

}
