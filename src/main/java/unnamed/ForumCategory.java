/*
 * Lists forum categories, each with an integer code from 0 to 20 and a Chinese description. toInt
 * gives the code and toCHString chooses the description by switching on it. There is no
 * valueOf(int) and toString is not overridden, so string conversion yields the constant name.
 * Turning a stored code back into a constant can use values()[code], since every code equals its
 * declaration position.
 */
package unnamed;

public enum ForumCategory {
    LATEST(0),
    MYNEARBY(1),
    GEO(2),
    KEYWORD(3),
    MINE(4),
    USER(5),
    SVRNO(6),
    BIKE(7),
    GPX(8),
    HIKE(9),
    MOTOR(10),
    SCORE(11),
    ACTIVITY(12),
    GROUP(13),
    LEARNING(14),
    BIKECARE(15),
    QANDA(16),
    QXTD(17),
    PYJL(18),
    TBDS(19),
    CITY(20);

    /**
     * Code for the constant, equal to ordinal() for every constant, from 0 for LATEST to 20 for
     * CITY.
     */
    private int	FLAG = 0;

    private ForumCategory(int FLAG) {
        this.FLAG = FLAG;
    }

    public String toCHString() {
        String s = "";
        // Every code 0 to 20 has its own case, so the default, which repeats the case-0 text, is
        // not reached.
        switch (FLAG) {
            case 0:
                s = "最新";
                break;
            case 1:
                s = "周边";
                break;
            case 2:
                s = "按地区查找";
                break;
            case 3:
                s = "按关键字查找";
                break;
            case 4:
                s = "我的";
                break;
            case 5:
                s = "按驴友名称查找";
                break;
            case 6:
                s = "按编号查找";
                break;
            case 7:
                s = "骑行类型的";
                break;
            case 8:
                s = "路书类型的";
                break;
            case 9:
                s = "徒步类型的";
                break;
            case 10:
                s = "机动类型的";
                break;
            case 11:
                s = "按积分排序";
                break;
            case 12:
                s = "活动相关的说说";
                break;
            case 13:
                s = "队伍相关的说说";
                break;
            case 14:
                s = "新手乐园，软件的基本使用都可以在这里讨论";
                break;
            case 15:
                s = "运动装备，爱车养护，装备相关分享都可以在这里讨论";
                break;
            case 16:
                s = "问题反馈，软件使用中的问题和建议";
                break;
            case 17:
                s = "骑行天地，骑行话题都来这里说吧";
                break;
            case 18:
                s = "跑友交流，喜欢跑步的朋友到这里来吧";
                break;
            case 19:
                s = "徒步户外，喜欢徒步爬山的朋友来这里啦";
                break;
            case 20:
                s = "地方论坛，本地驴友到这里聊聊吧";
                break;
            default:
                s = "最新";
        }
        return s;
    }

    /**
     * Returns the code, the same number as ordinal() here.
     */
    public int toInt() {
        return FLAG;
    }
}
