/*
 * Group membership modes with integer codes 0 to 2. The enum offers text and int forms, a Chinese
 * label, and a reverse lookup from the code.
 */
package unnamed;

public enum GroupType {
    PUBLIC(0), CYCLE(1), PRIVATE(2);
    private int type = 0;

    private GroupType(int type) {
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
     * Only codes 0 and 1 have their own labels; PRIVATE (2) gets its label through the default
     * branch.
     */
    public String toCHString() {
        String s;
        switch (type) {
            case 0:
                s = "自由加入";
                break;
            case 1:
                s = "圈内";
                break;
            default:
                s = "私有";
                break;
        }
        return s;
    }

    /**
     * Codes outside 0 to 2 fall back to PUBLIC rather than throwing.
     */
    public static GroupType valueOf(int type) {
        GroupType result;
        switch (type) {
            case 0:
                result = PUBLIC;
                break;
            case 1:
                result = CYCLE;
                break;
            case 2:
                result = PRIVATE;
                break;
            default:
                result = PUBLIC;
                break;
        }
        return result;
    }

    /**
     * Delegates to toCHString, so both return the same label.
     */
    public String getChString() {
        return this.toCHString();
    }


}
