/*
 * Holds three generated dimension resource ids for fast-scroll sizing.
 */
package androidx.recyclerview;

public abstract class R$dimen {
    public static final int fastscroll_default_thickness = 2131165384;
    public static final int fastscroll_margin = 2131165385;
    public static final int fastscroll_minimum_range = 2131165386;
}
