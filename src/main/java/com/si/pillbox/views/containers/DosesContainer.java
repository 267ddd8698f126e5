/*
 * Holds a list of Dose entries, each shown as a one-line summary and edited in a dialog with a
 * name field, an amount field and a units spinner. The drug list given to setExistedDrugs is
 * pushed into every element and into each new one, and feeds the name field's suggestions. Typing
 * or picking a name looks up a known Medicine, or makes a new one, and sets the spinner from it.
 * OK writes the values to the dose only after the name and amount pass their checks.
 * setDialogHelper must be called before elements are created, since each element receives the
 * helper in its constructor.
 */
package com.si.pillbox.views.containers;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.si.pillbox.R;
import com.si.pillbox.adapter.ItemTypeSpinnerAdapter;
import com.si.pillbox.model.Dose;
import com.si.pillbox.model.Medicine;
import com.si.pillbox.model2.DosageForm;
import com.si.pillbox.dialog.CustomDialog;
import com.si.pillbox.dialog.DialogManager;
import com.si.pillbox.functional.TextFormatter;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DosesContainer extends ElementContainer<Dose> {

    private DialogManager dialogHelper;
    private List<Medicine> existedDrugs;

    public DosesContainer(Context context) {
        super(context);
    }

    public DosesContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DosesContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getValidationState() {
        Set<String> uniqueSet = new TreeSet<>();

        // Returns 2 for the first empty medicine name, 3 for the first name already seen and 1
        // otherwise. Names are compared exactly as stored, so "Aspirin" twice gives 3.
        for (Element<Dose> element : getElements()) {
            String name = element.getValue().getMedicine().getName();

            //containers should not be empty
            if (TextUtils.isEmpty(name))
                return 2;
            else if (uniqueSet.contains(name))
                return 3;//dose containers should include unique elements

            uniqueSet.add(name);
        }

        return 1;
    }

    @Override
    public ElementContainer.Element<Dose> getEmptyElement() {
        // A new entry starts with amount 1 and a medicine without a name, so it counts as invalid
        // until a name is applied.
        Dose dose = new Dose();
        dose.setAmount(1);
        dose.setMedicine(new Medicine());
        DoseElement element = new DoseElement(getContext(), dialogHelper, dose);
        element.setDrugs(existedDrugs);
        return element;
    }

    public void setDialogHelper(DialogManager helper) {
        this.dialogHelper = helper;
    }

    /**
     * Also updates the elements already shown; the cast relies on every element being a
     * DoseElement, as getEmptyElement creates them.
     */
    public void setExistedDrugs(List<Medicine> drugs) {
        this.existedDrugs = drugs;
        for (Element<Dose> element : getElements())
            ((DoseElement)element).setDrugs(existedDrugs);
    }

    public static class DoseElement extends DialogElement<Dose> {

        /**
         * The medicine that matches the current title text, set by the watcher and written to the
         * dose when OK is accepted.
         */
        private Medicine selectedDrug;
        private Dose dose;
        private TextView infoText;
        private AutoCompleteTextView titleInput;
        private EditText countInput;
        private Spinner unitsSpinner;
        private ItemTypeSpinnerAdapter unitsAdapter;
        private ArrayAdapter<Medicine> drugAdapter;
        private List<Medicine> drugs;
        private ViewGroup contentView;
        private DrugNameWatcher watcher = new DrugNameWatcher();

        public DoseElement(Context context, DialogManager dialogManager, Dose dose) {
            super(context, dialogManager);
            this.dose = dose;
            selectedDrug = this.dose.getMedicine();
        }

        /**
         * Capitalises the input with TextFormatter and returns the known medicine whose name
         * matches it exactly. Otherwise it returns a new Medicine with only that name set, which
         * is also what happens when no list was given.
         */
        private Medicine findDrug(String name) {
            String capitalized = TextFormatter.capitalize(name);

            if (drugs != null) {
                for(Medicine med : drugs)
                    if (med.getName().equals(capitalized))
                        return med;
            }

            Medicine med = new Medicine();
            med.setName(capitalized);
            return med;
        }

        /**
         * Compares the capitalised input with the names in the other elements; this element is
         * skipped, so saving it again under its own name passes.
         */
        private boolean isDuplicate(String needle) {
            String capitalized = TextFormatter.capitalize(needle);

            for (Element<Dose> element : getContainer().getElements()) {
                String name = element.getValue().getMedicine().getName();

                if (name != null && name.equals(capitalized) && element != this)
                    return true;
            }

            return false;
        }

        /**
         * Builds a new adapter; a dialog that is already open keeps the old one until createDialog
         * runs again.
         */
        public void setDrugs(List<Medicine> drugs) {
            this.drugs = drugs;
            drugAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, drugs);
        }

        @Override
        public boolean isInvalid() {
            return (dose == null || dose.getMedicine() == null || TextUtils.isEmpty(dose.getMedicine().getName()) || dose.getAmount() == 0);
        }

        @Override
        public Dose getValue() {
            return getDose();
        }

        @Override
        public View getFocusView() {
            return titleInput;
        }

        @Override
        public View createContentView() {
            // The summary view is built once and reused; infoText is set only here, so updateInfo
            // needs this method to have run first.
            if (contentView == null) {
                contentView = (ViewGroup)View.inflate(getContext(), R.layout.item_info, null);
                infoText = (TextView)contentView.findViewById(R.id.txt_info);
                updateInfo();
            }

            return contentView;
        }

        @Override
        public CustomDialog createDialog() {
            // Each call inflates a new dialog view and rebinds the input fields to it. Suggestions
            // appear after one typed character.
            View v = View.inflate(getContext(), R.layout.dialog_dose, null);
            CustomDialog dialog = new CustomDialog(getContext(), getDialogHelper())
                    .setDismissFlags(2)
                    .setButton(2, R.string.cancel, null)
                    .setButton(1, R.string.ok, null)
                    .setTitleText(R.string.dose)
                    .setCustomMessageView(v);

            unitsSpinner = (Spinner)v.findViewById(R.id.spinner_units);
            unitsAdapter = new ItemTypeSpinnerAdapter(getContext());

            unitsSpinner.setAdapter(unitsAdapter);
            titleInput = (AutoCompleteTextView)v.findViewById(R.id.edt_title);
            titleInput.setThreshold(1);
            titleInput.setAdapter(drugAdapter);
            titleInput.setOnItemClickListener(watcher);
            titleInput.addTextChangedListener(watcher);

            countInput = (EditText)v.findViewById(R.id.edt_count);
            // Setting the text fires the watcher, which sets selectedDrug from the current name
            // and may lock the spinner. The selection on the next line then puts back the dose's
            // own type.
            titleInput.setText(dose.getMedicine().getName());
            countInput.setText(String.valueOf(dose.getAmount()));
            unitsSpinner.setSelection(unitsAdapter.indexOf(dose.getMedicine().getType()));

            return dialog;
        }

        @Override
        public boolean applyDialogValues() {
            // Checks run in order: empty name, duplicate name, then amount. The medicine and its
            // type are written to the dose before the amount is parsed, so a bad amount still
            // leaves the new medicine on the dose but keeps the old amount and summary, and
            // returns false.
            boolean res = false;

            try {
                if (TextUtils.isEmpty(titleInput.getText().toString())) {
                    Toast.makeText(getContext(), getContext().getString(R.string.err_empty_dose), Toast.LENGTH_SHORT).show();
                } else if (isDuplicate(titleInput.getText().toString())) {
                    Toast.makeText(getContext(), R.string.err_drug_already_exist, Toast.LENGTH_SHORT).show();
                } else {
                    // When findDrug matched a known drug, this sets the type on that same Medicine
                    // object from the shared list.
                    selectedDrug.setType((DosageForm)unitsSpinner.getSelectedItem());
                    dose.setMedicine(selectedDrug);

                    float count = Float.parseFloat(countInput.getText().toString());
                    // Zero and negative amounts, such as "0" or "-1.5", take the same path as text
                    // that cannot be parsed.
                    if (count <= 0) throw new NumberFormatException(); //skip negative values as well
                    dose.setAmount(count);

                    updateInfo();
                    res = true;
                }
            } catch (NumberFormatException ex) {
                Toast.makeText(getContext(), getContext().getString(R.string.invalid_data), Toast.LENGTH_SHORT).show();
                res = false;
            }

            return res;
        }

        public Dose getDose() {
            return dose;
        }

        public void updateInfo() {
            // Shows "name, amount" with the amount formatted by the medicine's dosage form; a
            // medicine without a name shows the prompt text instead.
            if (!TextUtils.isEmpty(dose.getMedicine().getName()))
                infoText.setText(String.format("%s, %s", dose.getMedicine().getName(), dose.getMedicine().getType().formatAmount(dose.getAmount())));
            else
                infoText.setText(getContext().getString(R.string.specify_dose));
        }

        private class DrugNameWatcher implements TextWatcher, AdapterView.OnItemClickListener {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateFromTitle();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                updateFromTitle();
            }

            /**
             * Runs on every text change and on every picked suggestion. With text present, the
             * spinner is enabled only when the found medicine hasId, and its selection is set to
             * that medicine's type. With empty text, the spinner is enabled.
             */
            void updateFromTitle() {
                final String typed = titleInput.getText().toString();

                if (!TextUtils.isEmpty(typed)) {
                    selectedDrug = findDrug(typed);
                    setUnitsEnabled(selectedDrug.hasId());
                    DosageForm type = selectedDrug.getType();
                    unitsSpinner.setSelection(unitsAdapter.indexOf(type));
                } else {
                    setUnitsEnabled(true);
                }
            }

            void setUnitsEnabled(boolean enable) {
                if (enable)
                    unitsSpinner.setEnabled(true);
                else
                    unitsSpinner.setEnabled(false);
            }
        }
    }
}
