/* STAND-IN: the data-binding runtime's ViewDataBinding (android.databinding), which no registry
 * here serves. It holds a binding's root view; bindings have nothing pending to execute. */
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }

    public abstract boolean hasPendingBindings();

    public abstract void invalidateAll();

    /**
     * Runs nothing, whereas the library's executePendingBindings evaluates pending binding
     * expressions and updates the views at once.
     */
    public void executePendingBindings() {
    }
}
