/*
 * Supplies the shared parts of a container element: it keeps the context and the owning container,
 * finds the remove button inside the element's view, and by default reports the element as
 * removable and valid.
 */
package com.si.pillbox.views.containers;

import android.content.Context;
import android.view.View;

import com.si.pillbox.R;

public abstract class BaseElement<T> implements ElementContainer.Element<T> {
    private Context context;
    private ElementContainer<T> container;
    private View removeButton;

    public BaseElement(Context context) {
        this.context = context;
    }

    @Override
    public void setContainer(ElementContainer<T> container) {
        this.container = container;
    }

    @Override
    public View getRemoveButton() {
        // The button is looked up in createView()'s view on the first request and cached, so later
        // calls return that same button.
        if (removeButton == null) {
            removeButton = createView().findViewById(R.id.btn_remove);
        }

        return removeButton;
    }

    @Override
    public boolean isRemovable() {
        return true;
    }

    @Override
    public boolean isInvalid() {
        return false;
    }

    public Context getContext() {
        return context;
    }

    public ElementContainer<T> getContainer() {
        return container;
    }
}
