/*
 * Shows one list row per month, from the first date's month through the last date's month, and
 * builds each row's day grid on demand. init sets the range and month count and must come before
 * withSelectedDate, which selects a date inside the range and scrolls to it. All dates are set to
 * midnight, so range checks and selection compare whole days; tapping a day in range replaces
 * mSelectedCal and redraws every row.
 */
package ralrano.core.component.datepicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A scrolling list of months between a first date (included) and a last date (excluded); tapping a day in that
 * range selects it.
 */
public class CalendarPickerView extends ListView {

    private final MonthAdapter mAdapter = new MonthAdapter();
    private final Calendar mMinCal = Calendar.getInstance();
    private final Calendar mMaxCal = Calendar.getInstance();
    /**
     * Null until a day is chosen.
     */
    private Calendar mSelectedCal;
    private int mMonthCount;

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDivider(null);
        setBackgroundColor(Color.WHITE);
    }

    /** Shows the months from minDate to maxDate (exclusive); finish with withSelectedDate. */
    public FluentInitializer init(Date minDate, Date maxDate) {
        mMinCal.setTime(minDate);
        setMidnight(mMinCal);
        mMaxCal.setTime(maxDate);
        setMidnight(mMaxCal);
        // Months from min's month to max's month, both counted: min in November (MONTH 10) and max
        // in February of the next year give 12 + 1 - 10 + 1 = 4. Max's month is listed even when
        // max is its first day and none of its days can be picked.
        mMonthCount = (mMaxCal.get(Calendar.YEAR) - mMinCal.get(Calendar.YEAR)) * 12
                + mMaxCal.get(Calendar.MONTH) - mMinCal.get(Calendar.MONTH) + 1;
        // A new range drops any earlier selection.
        mSelectedCal = null;
        setAdapter(mAdapter);
        return new FluentInitializer();
    }

    public class FluentInitializer {
        public FluentInitializer withSelectedDate(Date date) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            setMidnight(cal);
            // A date outside the range is ignored, leaving nothing selected.
            if (isSelectable(cal)) {
                mSelectedCal = cal;
                mAdapter.notifyDataSetChanged();
                setSelection(monthIndex(cal));
            }
            return this;
        }
    }

    public Date getSelectedDate() {
        return mSelectedCal == null ? null : mSelectedCal.getTime();
    }

    /** Keeps the size the list got in the dialog, and scrolls to the selected month. */
    public void fixDialogDimens() {
        // Once measured, the list's current size is pinned into its layout params, so rebuilding
        // the rows later does not change its size.
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null && getMeasuredHeight() > 0) {
            lp.height = getMeasuredHeight();
            lp.width = getMeasuredWidth();
            setLayoutParams(lp);
        }
        if (mSelectedCal != null) {
            setSelection(monthIndex(mSelectedCal));
        }
    }

    private static void setMidnight(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    private boolean isSelectable(Calendar cal) {
        // Min is included and max is excluded, compared as instants at midnight.
        return !cal.before(mMinCal) && cal.before(mMaxCal);
    }

    private int monthIndex(Calendar cal) {
        // Zero-based month offset from min's month, which equals the adapter position of that
        // month's row.
        return (cal.get(Calendar.YEAR) - mMinCal.get(Calendar.YEAR)) * 12
                + cal.get(Calendar.MONTH) - mMinCal.get(Calendar.MONTH);
    }

    private class MonthAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mMonthCount;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused; every call builds a new row.
            Context ctx = getContext();
            Calendar month = (Calendar) mMinCal.clone();
            // Day 1 is set before adding months, so the result is always the first of the target
            // month and the day number cannot push it into another month.
            month.set(Calendar.DAY_OF_MONTH, 1);
            month.add(Calendar.MONTH, position);

            LinearLayout root = new LinearLayout(ctx);
            root.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(ctx);
            title.setGravity(Gravity.CENTER);
            title.setPadding(0, 16, 0, 16);
            title.setText(new SimpleDateFormat("yyyy-MM", Locale.getDefault()).format(month.getTime()));
            root.addView(title);

            // Indexes 1 to 7 (Sunday to Saturday) hold the short names; the header starts on
            // Sunday.
            String[] weekdays = new DateFormatSymbols().getShortWeekdays();
            LinearLayout header = newWeekRow(ctx);
            for (int d = Calendar.SUNDAY; d <= Calendar.SATURDAY; d++) {
                header.addView(newCell(ctx, weekdays[d], Color.GRAY));
            }
            root.addView(header);

            // Blank cells before day 1: a month that starts on a Wednesday gets 3.
            int lead = month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
            int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
            LinearLayout row = null;
            // Runs until every day is placed and the last row is full: 3 blanks plus 30 days end
            // at cell 33, two trailing blanks follow, and cell 35 stops the loop, giving five
            // rows.
            for (int cell = 0; cell < lead + days || cell % 7 != 0; cell++) {
                if (cell % 7 == 0) {
                    row = newWeekRow(ctx);
                    root.addView(row);
                }
                int day = cell - lead + 1;
                if (day < 1 || day > days) {
                    // Blank cells keep each column under its weekday.
                    row.addView(newCell(ctx, "", Color.BLACK));
                    continue;
                }
                // A separate copy for each cell, at midnight like mMinCal, so the click handler
                // keeps its own day and equals matches mSelectedCal.
                final Calendar date = (Calendar) month.clone();
                date.set(Calendar.DAY_OF_MONTH, day);
                boolean selectable = isSelectable(date);
                boolean selected = mSelectedCal != null && mSelectedCal.equals(date);
                TextView tv = newCell(ctx, String.valueOf(day), selectable ? Color.BLACK : Color.LTGRAY);
                if (selected) {
                    tv.setBackgroundColor(Color.parseColor("#1e88e5"));
                    tv.setTextColor(Color.WHITE);
                }
                if (selectable) {
                    tv.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mSelectedCal = date;
                            // Redraws every row so the old selection loses its highlight.
                            notifyDataSetChanged();
                        }
                    });
                }
                row.addView(tv);
            }
            return root;
        }

        private LinearLayout newWeekRow(Context ctx) {
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            return row;
        }

        private TextView newCell(Context ctx, String text, int color) {
            TextView tv = new TextView(ctx);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(0, 12, 0, 12);
            tv.setTextColor(color);
            tv.setText(text);
            // Zero width with weight 1 gives seven equal columns.
            tv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            return tv;
        }
    }
}
