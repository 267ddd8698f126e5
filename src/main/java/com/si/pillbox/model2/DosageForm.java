/*
 * Enumerates the dosage forms, each carrying a numeric code that DrugConverter maps to the wire
 * unit string, plus string, unit-array and three colour icon resource ids. Text getters resolve
 * their resources through the application context at call time, so the result follows the current
 * configuration, while icon getters return raw resource ids. fromCode looks a form up by code
 * through a map built on first use.
 */
package com.si.pillbox.model2;

import com.si.pillbox.PillBoxApp;
import com.si.pillbox.R;
import com.si.pillbox.functional.TextFormatter;

import java.util.HashMap;
import java.util.Map;

public enum DosageForm {

    PILLS(0, R.string.unit_pills, R.string.short_pills, R.array.arr_pills,
          R.drawable.ic_white_pill, R.drawable.ic_green_pill, R.drawable.ic_gray_pill),
    AMPULES(1,R.string.unit_ampules, R.string.short_ampules, R.array.arr_ampules,
            R.drawable.ic_white_ampoule, R.drawable.ic_green_ampoule, R.drawable.ic_gray_ampoule),
    DROPS(2, R.string.unit_drops, R.string.short_drops, R.array.arr_drops,
          R.drawable.ic_white_drop, R.drawable.ic_green_drop, R.drawable.ic_gray_drop),
    WEIGHT(3, R.string.unit_weight, R.string.short_weight, R.array.arr_weight,
           R.drawable.ic_weight_white, R.drawable.ic_weight_green, R.drawable.ic_weight_gray);

    private int code;
    private int unitName;
    private int shortName;
    private int unitArray;
    private int whiteIcon;
    private int greenIcon;
    private int grayIcon;

    private static Map<Integer, DosageForm> byCode;

    /**
     * Arguments come in the order code, name, short name, unit array, then white, green and gray
     * icons.
     */
    DosageForm(int code, int nameResourceId, int shortNameResourceId, int unitResourceId, int whiteIconResourceId,
               int greenIconResourceId, int grayIconResourceId) {
        this.code = code;
        this.unitName = nameResourceId;
        this.unitArray = unitResourceId;
        this.shortName = shortNameResourceId;
        this.whiteIcon = whiteIconResourceId;
        this.greenIcon = greenIconResourceId;
        this.grayIcon = grayIconResourceId;
    }

    public static DosageForm fromCode(int code) {
        // The map is filled lazily on the first call; an unknown code returns null.
        if (byCode == null) {
            byCode = new HashMap<>();
            for (DosageForm form : DosageForm.values()) {
                byCode.put(form.getCode(), form);
            }
        }
        return byCode.get(code);
    }

    public String getShortName() {
        return PillBoxApp.getAppContext().getResources().getString(shortName);
    }

    public String formatAmount(float amount) {
        return TextFormatter.formatFloatWithUnit(PillBoxApp.getAppContext(), amount, unitArray);
    }

    public String getName() {
        return PillBoxApp.getAppContext().getString(unitName);
    }

    public int getWhiteIcon() {
        return whiteIcon;
    }

    public int getGreenIcon() {
        return greenIcon;
    }

    /**
     * Returns the gray icon.
     */
    public int getIconRes() {
        return grayIcon;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        // Returns the localized name, so printing a form shows its display text.
        return getName();
    }
}
