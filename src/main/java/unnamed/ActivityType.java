/*
 * Maps each activity kind to a fixed integer code from 0 to 7 and back, and gives a Chinese
 * display label per code. toInt and toString expose the code, valueOf(int) turns a stored code
 * into a constant, and toCHString picks the label by switching on the same code.
 */
package unnamed;

public enum ActivityType {
    BIKE(0),
    HIKE(1),
    MOTOR(2),
    FLY(3),
    DIVE(4),
    GPX(5),
    OTHER(6),
    COPY(7);

    /**
     * Integer code for the constant; the initializer 0 is replaced by the constructor for every
     * constant.
     */
    private int	type = 0;

    private ActivityType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return String.valueOf(type);
    }

    public int toInt() {
        return type;
    }

    public String toCHString() {
        String s = "";
        // The default branch repeats the case-0 label and is not reached, since type is always 0
        // to 7.
        switch (type) {
            case 0:
                s = "骑行";
                break;
            case 1:
                s = "徒步";
                break;
            case 2:
                s = "机动";
                break;
            case 3:
                s = "轮滑";
                break;
            case 4:
                s = "踏板";
                break;
            case 5:
                s = "路书";
                break;
            case 6:
                s = "其他";
                break;
            case 7:
                s = "拷贝";
                break;
            default:
                s = "骑行";
                break;
        }
        return s;
    }

    /**
     * Reverse of toInt: valueOf(5) gives GPX, while an unknown code such as 8 or -1 returns BIKE
     * instead of throwing.
     */
    public static ActivityType valueOf(int type) {
        switch (type) {
            case 0:
                return ActivityType.BIKE;
            case 1:
                return ActivityType.HIKE;
            case 2:
                return ActivityType.MOTOR;
            case 3:
                return ActivityType.FLY;
            case 4:
                return ActivityType.DIVE;
            case 5:
                return ActivityType.GPX;
            case 6:
                return ActivityType.OTHER;
            case 7:
                return ActivityType.COPY;
            default:
                return ActivityType.BIKE;
        }
    }
}
