/*
 * Maps a styleable attribute set to positions in an attribute id array, so typed attribute values
 * can be read back by index.
 */
package androidx.recyclerview;

public abstract class R$styleable {
    /**
     * Order matters here: each index constant below is a position in this array, e.g. index 1
     * selects the second entry. Reordering the array without updating the constants reads the
     * wrong attribute.
     */
    public static final int[] RecyclerView = new int[] {
        16842948, 16842987, 16842993, 2130969116, 2130969117,
        2130969118, 2130969119, 2130969120, 2130969284, 2130969619,
        2130969697, 2130969712
    };
    /**
     * Indices are listed alphabetically rather than by position; position 0 is the orientation
     * constant further down.
     */
    public static final int RecyclerView_android_clipToPadding = 1;
    public static final int RecyclerView_android_descendantFocusability = 2;
    public static final int RecyclerView_android_orientation = 0;
    public static final int RecyclerView_fastScrollEnabled = 3;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static final int RecyclerView_layoutManager = 8;
    public static final int RecyclerView_reverseLayout = 9;
    public static final int RecyclerView_spanCount = 10;
    public static final int RecyclerView_stackFromEnd = 11;
}
