/*
 * Holds a list of compartments chosen one per element; each element shows the chosen name and
 * opens a dialog listing the known compartments. That list leaves out compartments already held by
 * the other elements, and tapping an entry sets the element's choice, closes the dialog and
 * refreshes the summary. The known list comes from setExistedPersons, which pushes it into every
 * element and into each new one.
 */
package com.si.pillbox.views.containers;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.si.pillbox.R;
import com.si.pillbox.model.Compartment;
import com.si.pillbox.dialog.CustomDialog;
import com.si.pillbox.dialog.DialogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class PersonsContainer extends ElementContainer<Compartment> {

    private List<Compartment> persons;
    private DialogManager dialogHelper;

    public PersonsContainer(Context context) {
        super(context);
    }

    public PersonsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PersonsContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getValidationState() {
        Set<String> uniqueSet = new TreeSet<>();

        // Returns 2 for the first empty name, 3 for the first repeated name and 1 otherwise,
        // comparing names exactly.
        for (Element<Compartment> element : getElements()) {
            String name = element.getValue().getName();

            //containers should not be empty
            if (TextUtils.isEmpty(name))
                return 2;
            else if (uniqueSet.contains(name))
                return 3;//person containers should include unique elements

            uniqueSet.add(name);
        }

        return 1;
    }

    @Override
    public ElementContainer.Element<Compartment> getEmptyElement() {
        // A new element holds an empty Compartment, so it counts as invalid until an entry is
        // picked.
        Compartment person = new Compartment();
        PersonElement element = new PersonElement(getContext(), dialogHelper, person);
        element.setExistingPersons(persons);
        return element;
    }

    public void setDialogHelper(DialogManager helper) {
        this.dialogHelper = helper;
    }

    /**
     * Also updates elements already shown; the cast relies on every element being a PersonElement,
     * as getEmptyElement creates them.
     */
    public void setExistedPersons(List<Compartment> persons) {
        this.persons = persons;
        for (Element<Compartment> element : getElements())
            ((PersonElement)element).setExistingPersons(persons);
    }

    public static class PersonElement extends DialogElement<Compartment> {
        private Compartment person;
        private View contentView;
        private TextView infoText;
        /**
         * Holds the full list passed to setExistingPersons.
         */
        private Set<Compartment> knownPersons;

        public PersonElement(Context context, DialogManager dialogManager, Compartment person) {
            super(context, dialogManager);
            this.person = person;
            knownPersons = new HashSet<>();
        }

        /**
         * Builds the dialog's list as the known compartments minus those held by other elements.
         * Example: known A, B and C with another element holding B offers A and C. This element's
         * own current choice stays in the list. Membership depends on Compartment's equals and
         * hashCode, and the list is sorted in Compartment's natural order.
         */
        private ArrayAdapter<Compartment> buildPersonAdapter() {
            //  Collect all compartments (persons) that are already selected.
            //  Prevent them from being selected repeatedly.
            Set<Compartment> availablePersons = new HashSet<>();
            availablePersons.addAll(knownPersons);

            for(Element<Compartment> element : getContainer().getElements()) {
                if (knownPersons.contains(((PersonElement)element).getPerson()) && element != this)
                    availablePersons.remove(((PersonElement)element).getPerson());
            }

            //create adapter
            List<Compartment> filteredPersons = new ArrayList<>(availablePersons);
            Collections.sort(filteredPersons);
            return new ArrayAdapter<>(getContext(), R.layout.spinner_person, filteredPersons);
        }

        /**
         * A null list leaves the set empty, so the dialog then lists nothing.
         */
        public void setExistingPersons(List<Compartment> persons) {
            knownPersons.clear();

            if (persons != null)
                knownPersons.addAll(persons);
        }

        @Override
        public boolean isInvalid() {
            return (person == null || TextUtils.isEmpty(person.getName()));
        }

        @Override
        public Compartment getValue() {
            return getPerson();
        }

        @Override
        public View createContentView() {
            if (contentView == null) {
                contentView = View.inflate(getContext(), R.layout.item_info, null);
                infoText = (TextView)contentView.findViewById(R.id.txt_info);
                updateInfo();
            }

            return contentView;
        }

        @Override
        public CustomDialog createDialog() {
            // The list is rebuilt on each opening, so it reflects the choices made in other
            // elements since the last time.
            final ArrayAdapter<Compartment> adapter = buildPersonAdapter();
            View v = View.inflate(getContext(), R.layout.dialog_choose_person, null);
            final ListView list = (ListView)v.findViewById(R.id.listView);
            CustomDialog dialog = new CustomDialog(getContext(), getDialogHelper()).setTitleText(R.string.person).setCustomMessageView(v);

            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The choice takes effect as soon as it is tapped, without any OK button.
                    person = adapter.getItem(position);
                    getDialogHelper().dismissCurrent();
                    updateInfo();
                }
            });

            return dialog;
        }

        @Override
        public boolean applyDialogValues() {
            // There is nothing left to check here, since a choice is stored when it is tapped.
            return true;
        }

        public void updateInfo() {
            // The container is asked to update its visibility only when a compartment with a name
            // is shown; infoText exists only after createContentView has run.
            if (!TextUtils.isEmpty(person.getName())) {
                infoText.setText(person.getName());
                getContainer().updateVisibility();
            } else {
                infoText.setText(getContext().getString(R.string.specify_person));
            }
        }

        public Compartment getPerson() {
            return person;
        }
    }
}
