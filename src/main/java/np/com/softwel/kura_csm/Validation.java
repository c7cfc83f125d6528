/*
 * Static helpers with no state; only hasText changes the view, the other two only read it.
 */
package np.com.softwel.kura_csm;

import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

/**
 * Form checks used by the data entry screens. Each returns true when the view holds a value;
 * hasText also shows or clears the error on the field.
 */
public final class Validation {

    /**
     * False, with "Required" set as the field's error, when the trimmed text is empty. Otherwise
     * the error is cleared and true is returned.
     */
    public static boolean hasText(EditText editText) {
        // Trimming makes whitespace-only input such as "   " count as empty.
        String text = editText.getText().toString().trim();
        if (text.length() == 0) {
            editText.setError("Required");
            return false;
        }
        // Clearing on success removes an error left by an earlier failed check.
        editText.setError(null);
        return true;
    }

    /**
     * False when the spinner has no selected item, for example because its list is empty.
     */
    public static boolean getSelectedItemPosition(Spinner spinner) {
        // INVALID_POSITION is -1, the position a spinner reports when nothing is selected.
        return spinner.getSelectedItemPosition() != Spinner.INVALID_POSITION;
    }

    /**
     * False when no button of the group is checked.
     */
    public static boolean getCheckedRadioButtonId(RadioGroup radioGroup) {
        // RadioGroup reports -1 when no button is checked.
        return radioGroup.getCheckedRadioButtonId() != -1;
    }
}
