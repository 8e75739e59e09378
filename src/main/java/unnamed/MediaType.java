/*
 * Media kind codes 0 to 3. toInt and toString give the code and valueOf(int) maps it back.
 */
package unnamed;

public enum MediaType {
    PIC(0),
    MAP(1),
    VIDEO(2),
    SOUND(3);

    private int	type = 0;

    private MediaType(int type) {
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
     * Unknown codes fall back to PIC rather than throwing; e.g. valueOf(7) gives PIC.
     */
    public static MediaType valueOf(int type) {
        switch (type) {
            case 0:
                return MediaType.PIC;
            case 1:
                return MediaType.MAP;
            case 2:
                return MediaType.VIDEO;
            case 3:
                return MediaType.SOUND;
            default:
                return MediaType.PIC;
        }
    }
}
