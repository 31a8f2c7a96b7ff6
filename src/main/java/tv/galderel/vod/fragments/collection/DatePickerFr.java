package tv.galderel.vod.fragments.collection;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

/**
 * Date dialog of the race archives filter. It opens on the given date (today when null) and hands
 * the picked day to the listener.
 */
public class DatePickerFr extends DialogFragment {

    private Date initialDate;
    private DatePickerDialog.OnDateSetListener listener;

    /**
     * Needed by the fragment manager when it re-creates the dialog; such a dialog opens on today
     * and reports to no one.
     */
    public DatePickerFr() {
    }

    public DatePickerFr(Date initialDate, DatePickerDialog.OnDateSetListener listener) {
        this.initialDate = initialDate;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        if (initialDate != null) {
            c.setTime(initialDate);
        }

        return new DatePickerDialog(getActivity(), listener,
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }
}
