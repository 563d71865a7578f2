/**
 * One frame of the scenario, as loadScenario reads it from its header and texts.
 */
public final class Frame {

    public final int id;

    /** image character: '/K.png' for 'K', '@' keeps the previous image */
    public final int imageChar;

    /** frame kind: 'D', 'C', 'A', 'J', 'E' or a plain text frame */
    public final int kind;

    /** number of texts */
    public final int count;

    /** texts shown first */
    public final String[] lines;

    /** follow-up texts, the part after '#' */
    public final String[] altLines;

    /** speaker cells: the first count entries for lines, the next count for altLines */
    public final int[] speakers;

    /** jump targets and, by kind, icon flags */
    public final int[] jumps;

    public Frame(int id, int imageChar, int kind, int textCount, int jumpCount) {
        this.id = id;
        this.imageChar = imageChar;
        this.kind = kind;
        this.count = textCount;
        this.lines = new String[textCount];
        this.altLines = new String[textCount];
        this.speakers = new int[textCount * 2];
        this.jumps = new int[jumpCount];
    }
}
