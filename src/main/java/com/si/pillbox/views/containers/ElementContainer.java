/*
 * Holds a list of elements, each shown as a child view in an inner group above an add button, with
 * the list and the views kept in the same order. The add button asks the subclass for an empty
 * element and passes it to addElement, which places it using the optional comparator; each
 * element's remove button takes it back out. After each add or remove, the count listener is told
 * and updateVisibility shows the add button only while every element is valid and the button
 * hasn't been hidden. getData returns each element's value in list order.
 */
package com.si.pillbox.views.containers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.si.pillbox.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public abstract class ElementContainer<T> extends FrameLayout {
    public static final String TAG = ElementContainer.class.getSimpleName();
    private View addButton;
    private ViewGroup layout;
    private List<Element<T>> elements;
    private boolean addButtonHidden = false;
    private ViewGroup elementsContainer;
    private Comparator<Element<T>> sortComparator;
    private CountChangeListener<T> countChangeListener;

    public ElementContainer(Context context) {
        super(context);
        initViews(context);
    }

    public ElementContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ElementContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void notifyCountChanged(int action, Element<T> element) {
        if (countChangeListener != null) {
            countChangeListener.onCountChanged(action, element);
        }
    }

    private boolean allValid() {
        for (Element<T> element : elements) {
            if (element.isInvalid()) {
                return false;
            }
        }
        return true;
    }

    public abstract int getValidationState();

    /**
     * Replaces whatever the container shows with the inflated layout and empties its elements
     * group. The add button goes through getEmptyElement and addElement, so subclass overrides of
     * either apply.
     */
    public void inflateLayout(int layoutId, int elementsId, int buttonId) {
        layout = (ViewGroup) inflate(getContext(), layoutId, null);
        elementsContainer = (ViewGroup) layout.findViewById(elementsId);
        addButton = layout.findViewById(buttonId);
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addElement(getEmptyElement());
            }
        });

        removeAllViews();
        elementsContainer.removeAllViews();
        addView(layout);
    }

    public void initViews(Context context) {
        // The list exists before the layout is inflated, because addElement and updateVisibility
        // need both.
        elements = new ArrayList<>();
        removeAllViews();
        inflateLayout(R.layout.view_add_remove, R.id.elements_container, R.id.btn_add);
    }

    public void addElement(Element<T> element) {
        // The element gets its container and a tagged remove button before its view is built; the
        // shared remove listener reads the element back from that tag.
        element.setContainer(this);
        element.getRemoveButton().setTag(element);
        element.getRemoveButton().setOnClickListener(removeClickListener);

        View view = element.createView();
        // With a sort comparator the new element takes its place in the comparator's order.
        int index = elements.size();
        // Walks back from the end while the previous element sorts after the new one, so equal
        // elements keep their arrival order. Example: values 1, 3, 5 and a new 4: index 3,
        // compare(5, 4) > 0 gives 2, compare(3, 4) ≤ 0 stops, giving 1, 3, 4, 5.
        while (sortComparator != null && index > 0 && sortComparator.compare(elements.get(index - 1), element) > 0) {
            index--;
        }
        elementsContainer.addView(view, index);
        elements.add(index, element);
        view.setVisibility(VISIBLE);
        notifyCountChanged(CountChangeListener.ACTION_ADD, element);
        updateVisibility();
    }

    public void clearElements() {
        // Neither the count listener nor updateVisibility is invoked here.
        elements.clear();
        elementsContainer.removeAllViews();
    }

    public void updateVisibility() {
        addButton.setVisibility(allValid() && !addButtonHidden ? VISIBLE : INVISIBLE);
        // With exactly one element its remove button is hidden, so the last element can't be
        // removed; with zero elements the loop does nothing.
        if (elements.size() == 1) {
            elements.get(0).getRemoveButton().setVisibility(GONE);
        } else {
            for (Element<T> element : elements) {
                element.getRemoveButton().setVisibility(VISIBLE);
            }
        }
    }

    public View getAddView() {
        return addButton;
    }

    public List<T> getData() {
        List<T> data = new ArrayList<>();

        for (Element<T> element : getElements()) {
            data.add(element.getValue());
        }

        return data;
    }

    public List<Element<T>> getElements() {
        return elements;
    }

    public abstract Element<T> getEmptyElement();

    public void setAddButtonInvisible(boolean addButtonNotVisible) {
        this.addButtonHidden = addButtonNotVisible;
        updateVisibility();
    }

    public void setOnChangeCountListener(CountChangeListener<T> listener) {
        this.countChangeListener = listener;
    }

    /**
     * Only elements added later are placed by the comparator; existing elements keep their order.
     */
    public void setSortComparator(Comparator<T> comparator) {
        if (comparator == null) {
            this.sortComparator = null;
        } else {
            sortComparator = new ElementComparator<T>(comparator);
        }
        updateVisibility();
    }

    private OnClickListener removeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            @SuppressWarnings("unchecked")
            Element<T> element = (Element<T>) v.getTag();
            // isRemovable() lets an element refuse, and then nothing changes. The view to remove
            // comes from calling createView() again, so it is found only if that call returns the
            // instance that was added.
            if (element.isRemovable()) {
                elements.remove(element);
                addButton.setVisibility(INVISIBLE);
                elementsContainer.removeView(element.createView());
                notifyCountChanged(CountChangeListener.ACTION_REMOVE, element);
                updateVisibility();
            }
        }
    };

    public interface CountChangeListener<T> {
        int ACTION_ADD = 1;
        int ACTION_REMOVE = 2;
        void onCountChanged(int action, Element<T> element);
    }

    public interface Element<T> {
        void setContainer(ElementContainer<T> container);
        View createView();
        View getRemoveButton();
        boolean isRemovable();
        boolean isInvalid();
        T getValue();
    }

    /**
     * Compares elements by the getValue() of each; it is declared as a raw Comparator and casts
     * its arguments.
     */
    private static class ElementComparator<T> implements Comparator {
        private Comparator<T> comparator;

        public ElementComparator(Comparator<T> comparator) {
            this.comparator = comparator;
        }

        public int compareElements(Element<T> e1, Element<T> e2) {
            return comparator.compare(e1.getValue(), e2.getValue());
        }

        @SuppressWarnings("unchecked")
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareElements((Element<T>) lhs, (Element<T>) rhs);
        }
    }
}
