/*
 * Four image levels, each carrying an integer code that toString returns as decimal text.
 */
package unnamed;

/**
 * 图片级别
 */
public enum ImageLevel {
    STANDARD(0), GEO(1), NOPIC(2), NOWORD(3);
    private int level = 0;

    private ImageLevel(int leve) {
        this.level = leve;
    }

    @Override
    public String toString() {
        return String.valueOf(level);
    }
}
