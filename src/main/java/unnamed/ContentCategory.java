/*
 * Article categories, each carrying an integer FLAG from 0 to 11. toInt returns that flag and
 * toCHString returns a Chinese display label for it.
 */
package unnamed;

/**
 * 文章种类
 */
public enum ContentCategory {
    NORMAL(0), ACT(1), GROUP(2), TRACK(3), USER(4), GEO(5), LEARNING(6), BIKECARE(7), QANDA(8), QXTD(9), PYJL(10), TBDS(11);
    private int FLAG = 0;

    private ContentCategory(int FLAG) {
        this.FLAG = FLAG;
    }

    /**
     * The label is picked by FLAG rather than by constant. Every constant has its own case, so the
     * default branch, which repeats the label for 0, only covers codes outside 0 to 11, and no
     * constant carries one.
     */
    public String toCHString() {
        String s;
        switch (FLAG) {
            case 0:
                s = "聚义厅";
                break;
            case 1:
                s = "活动";
                break;
            case 2:
                s = "队伍";
                break;
            case 3:
                s = "轨迹";
                break;
            case 4:
                s = "驴友";
                break;
            case 5:
                s = "地区";
                break;
            case 6:
                s = "软件使用";
                break;
            case 7:
                s = "运动装备";
                break;
            case 8:
                s ="问题反馈";
                break;
            case 9:
                s ="骑行天地";
                break;
            case 10:
                s ="跑友交流";
                break;
            case 11:
                s ="徒步户外";
                break;
            default:
                s = "聚义厅";
                break;
        }
        return s;
    }

    public int toInt() {
        return FLAG;
    }
}
