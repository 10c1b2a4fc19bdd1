package edu.bramebex.mobile.aggie.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Shows the platform date picker, opened on today, and hands the picked day to a
 * {@link DateSetListener}.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private DateSetListener mDateSetListener;

    public interface DateSetListener {
        void onDateSelected(Date selectedDate);
    }

    public static DatePickerFragment newInstance(DateSetListener dateSetListener) {
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.mDateSetListener = dateSetListener;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The listener given to newInstance is lost when the dialog is recreated, so a host that
        // implements the interface is taken again here.
        if (context instanceof DateSetListener) {
            mDateSetListener = (DateSetListener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar today = Calendar.getInstance();

        return new DatePickerDialog(getActivity(), this, today.get(Calendar.YEAR),
                today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Only the day is passed on; the time of day is midnight.
        mDateSetListener.onDateSelected(new GregorianCalendar(year, month, dayOfMonth).getTime());
    }
}
