// Stand-in for the fourmob DatePickerDialog: a support DialogFragment showing the platform
// date picker, limited to a year range. Setting a date (OK, or a single tap on a day when
// j(true) is set) calls the b_3 listener with (this, year, month, day); month is zero-based.
package com.fourmob.datetimepicker.date;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.DatePicker;

import java.util.Calendar;

public class b_2 extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /** OnDateSetListener */
    public interface b_3 {
        void a(b_2 view, int year, int month, int day);
    }

    private b_3 listener;
    private int year;
    private int month;
    private int day;
    private int minYear = 1900;
    private int maxYear = 2100;
    private boolean vibrate;
    private boolean closeOnSingleTapDay;

    public b_2() {
    }

    /** newInstance(listener, year, month, day): the picker opens on that date. */
    public static b_2 a(b_3 listener, int year, int month, int day) {
        b_2 dialog = new b_2();
        dialog.listener = listener;
        dialog.year = year;
        dialog.month = month;
        dialog.day = day;
        return dialog;
    }

    /** setYearRange(minYear, maxYear) */
    public void b(int minYear, int maxYear) {
        if (maxYear < minYear) {
            throw new IllegalArgumentException("Year end must be larger than or equal to year start");
        }
        this.minYear = minYear;
        this.maxYear = maxYear;
    }

    /** setVibrate(boolean): a short buzz on each change of date in the picker. */
    public void i(boolean vibrate) {
        this.vibrate = vibrate;
    }

    /** setCloseOnSingleTapDay(boolean): a tap on a day sets the date and closes the dialog. */
    public void j(boolean closeOnSingleTapDay) {
        this.closeOnSingleTapDay = closeOnSingleTapDay;
    }

    /** show(FragmentManager, tag) */
    public void a(FragmentManager manager, String tag) {
        show(manager, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        final int[] shownYear = {year};
        final boolean[] armed = {false};
        DatePickerDialog dialog = new DatePickerDialog(context, this, year, month, day) {
            @Override
            public void onDateChanged(DatePicker view, int newYear, int newMonth, int newDay) {
                super.onDateChanged(view, newYear, newMonth, newDay);
                // A change of year comes from the year list; any other change is a day tap.
                boolean dayTap = newYear == shownYear[0];
                shownYear[0] = newYear;
                if (!armed[0]) {
                    return;
                }
                if (vibrate) {
                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null) {
                        vibrator.vibrate(5);
                    }
                }
                if (closeOnSingleTapDay && dayTap) {
                    b_2.this.onDateSet(view, newYear, newMonth, newDay);
                    b_2.this.dismiss();
                }
            }
        };
        Calendar min = Calendar.getInstance();
        min.clear();
        min.set(minYear, Calendar.JANUARY, 1);
        Calendar max = Calendar.getInstance();
        max.clear();
        max.set(maxYear, Calendar.DECEMBER, 31, 23, 59, 59);
        // Limiting the range may move the shown date into it; that is not a user's change.
        dialog.getDatePicker().setMinDate(min.getTimeInMillis());
        dialog.getDatePicker().setMaxDate(max.getTimeInMillis());
        armed[0] = true;
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        if (listener != null) {
            listener.a(this, year, month, day);
        }
    }

    /**
     * The user picks a date in the showing dialog (for tests): the year must be in the range set
     * with b(int, int) and the date must exist. The listener gets it and the dialog closes.
     */
    public void pick(int year, int month, int day) {
        if (getDialog() == null || !isAdded()) {
            throw new IllegalStateException("the date picker is not showing");
        }
        Calendar date = Calendar.getInstance();
        date.setLenient(false);
        date.clear();
        date.set(year, month, day);
        try {
            date.getTimeInMillis();
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("no such date: " + year + "-" + (month + 1) + "-" + day);
        }
        if (year < minYear || year > maxYear) {
            throw new IllegalArgumentException(year + " is outside " + minYear + ".." + maxYear);
        }
        onDateSet(null, year, month, day);
        dismiss();
    }
}
