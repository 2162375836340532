/*
 * Holds one generated integer resource id, read by name elsewhere.
 */
package androidx.lifecycle.runtime;

public abstract class R$id {
    public static final int view_tree_lifecycle_owner = 2131362667;
}
