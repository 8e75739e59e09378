/*
 * Codes for kinds of track points, from -2 to 9, each with a Chinese label. toInt gives the code,
 * valueOf(int) maps a code back, and toCHString picks the label. Codes differ from ordinals:
 * NORMAL is -2 while its ordinal is 0 and HAND is 9 while its ordinal is 11, so ordinal() cannot
 * stand in for toInt. toString is not overridden and yields the constant name.
 */
package unnamed;

public enum TrackPointType {
    NORMAL(-2),
    TURNLEFT(-1),
    START(0),
    TURNRIGHT(1),
    TURNBACK(2),
    MAXR(3),
    END(4),
    CUST(5),
    TENT(6),
    REST(7),
    CHECK(8),
    HAND(9);

    /**
     * The initializer -2 is replaced by the constructor for every constant.
     */
    private int	FLAG = -2;

    private TrackPointType(int FLAG) {
        this.FLAG = FLAG;
    }

    public String toCHString() {
        String s = "";
        // The default repeats the case -2 label and is not reached, since FLAG is always -2 to 9.
        switch (FLAG) {
            case -2:
                s = "普通";
                break;
            case -1:
                s = "左转";
                break;
            case 0:
                s = "起点";
                break;
            case 1:
                s = "右转";
                break;
            case 2:
                s = "掉头";
                break;
            case 3:
                s = "最远";
                break;
            case 4:
                s = "终点";
                break;
            case 5:
                s = "途径";
                break;
            case 6:
                s = "扎营";
                break;
            case 7:
                s = "休息";
                break;
            case 8:
                s = "打卡";
                break;
            case 9:
                s = "手绘";
                break;
            default:
                s = "普通";
        }
        return s;
    }

    public int toInt() {
        return FLAG;
    }

    /**
     * Reverse of toInt: valueOf(3) gives MAXR, and codes outside -2 to 9, such as 10 or -3, return
     * NORMAL.
     */
    public static TrackPointType valueOf(int type) {
        switch (type) {
            case -2:
                return TrackPointType.NORMAL;
            case -1:
                return TrackPointType.TURNLEFT;
            case 0:
                return TrackPointType.START;
            case 1:
                return TrackPointType.TURNRIGHT;
            case 2:
                return TrackPointType.TURNBACK;
            case 3:
                return TrackPointType.MAXR;
            case 4:
                return TrackPointType.END;
            case 5:
                return TrackPointType.CUST;
            case 6:
                return TrackPointType.TENT;
            case 7:
                return TrackPointType.REST;
            case 8:
                return TrackPointType.CHECK;
            case 9:
                return TrackPointType.HAND;
            default:
                return TrackPointType.NORMAL;
        }
    }
}
