/*
 * Lets the user pick a pickup date, hour and minute on three linked spinners whose choices come
 * from a PickupTimeConfig. setConfig must run first: it loads the date list, then fills the hour
 * and minute lists for the first date. Changing the date rebuilds the hours, and updateHours
 * always ends by rebuilding the minutes, so the lists cascade date to hour to minute while keeping
 * the earlier hour and minute clamped into the new ranges. Each spinner change then notifies the
 * outer listener, and getDate joins the three selections into one Calendar. The lists and the
 * chosen time are kept across state saves by SavedState, not by the spinners.
 */
package com.renmelia.consumer.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.renmelia.consumer.R;
import com.renmelia.consumer.utils.PickupTimeConfig;
import com.renmelia.consumer.utils.PickupTimeConfig.TimeSlot;
import com.renmelia.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import net.simonvt.numberpicker.NumberPicker;

public class PickupTimePicker extends LinearLayout {

    /**
     * Fired only after a user change on one of the spinners; setConfig and setTime call the
     * private onTimeChanged hook directly and do not reach this callback.
     */
    public interface TimeChangeListener {

        void onChanged();

    }

    private NumberPicker dateSpinner;

    private NumberPicker hourSpinner;

    private NumberPicker minuteSpinner;

    /**
     * The slots behind the date spinner. The date and hour spinner values are direct list indexes,
     * but the minute spinner starts at 1, so a minute index is its value minus its min value.
     */
    private List<TimeSlot<Calendar>> dates;

    /**
     * Rebuilt for the selected day by updateHours and null until the first setConfig or restore;
     * the null check in updateHours relies on that.
     */
    private List<TimeSlot<Integer>> hours;

    private List<TimeSlot<Integer>> minutes;

    private PickupTimeConfig config;

    private TimeChangeListener listener;

    public PickupTimePicker(Context context) {
        this(context, null);
    }

    public PickupTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.pickup_time_picker, this, true);

        // One colour state list is shared by all three spinners.
        ColorStateList textColor = getResources().getColorStateList(R.color.text_color_pickup_time_picker);

        dateSpinner = (NumberPicker) findViewById(R.id.date_spinner);
        dateSpinner.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // The spinners keep no state of their own; their positions come back through SavedState,
        // so they always match the restored lists.
        dateSpinner.setSaveEnabled(false);
        dateSpinner.setTextColor(textColor);

        hourSpinner = (NumberPicker) findViewById(R.id.hour_spinner);
        hourSpinner.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        hourSpinner.setSaveEnabled(false);
        hourSpinner.setTextColor(textColor);

        minuteSpinner = (NumberPicker) findViewById(R.id.minute_spinner);
        minuteSpinner.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        minuteSpinner.setSaveEnabled(false);
        minuteSpinner.setTextColor(textColor);

        // Placeholder range until updateHours sets the real range from the config's hour options.
        hourSpinner.setMaxValue(23);

        // Wraps the internal hook and the outer listener so all three spinner handlers report a
        // change the same way.
        final TimeChangeListener timeChangeListener;
        timeChangeListener = new TimeChangeListener() {
            @Override
            public void onChanged() {
                PickupTimePicker.this.onTimeChanged();
                if (listener != null) {
                    listener.onChanged();
                }
            }
        };

        dateSpinner.setOnValueChangedListener(new NumberPicker.h() {
            @Override
            public void a(NumberPicker picker, int oldVal, int newVal) {
                // newVal is the new date index; -1 keeps the current hour, clamped into the new
                // day's hour range.
                updateHours(newVal, -1);
                timeChangeListener.onChanged();
            }
        });

        hourSpinner.setOnValueChangedListener(new NumberPicker.h() {
            @Override
            public void a(NumberPicker picker, int oldVal, int newVal) {
                // newVal is a position, so the actual hour is read from the slot at that index
                // before the minutes are rebuilt.
                updateMinutes(hours.get(newVal).getValue());
                timeChangeListener.onChanged();
            }
        });
        minuteSpinner.setOnValueChangedListener(new NumberPicker.h() {
            @Override
            public void a(NumberPicker picker, int oldVal, int newVal) {
                timeChangeListener.onChanged();
            }
        });
    }

    public void setListener(TimeChangeListener listener) {
        this.listener = listener;
    }

    public void setConfig(PickupTimeConfig config) {
        this.config = config;
        // The dates list comes from the config as is; updateDates and updateHours both read it, so
        // it must be set first.
        dates = config.getPickupTimes();
        updateDates();
        // Builds hours, and through them minutes, for the first date with no preferred hour, so
        // the first hour option is chosen.
        updateHours(0, -1);
        this.onTimeChanged();
    }

    private void updateDates() {
        dateSpinner.setMinValue(0);
        // With the range 0 to size minus 1, the spinner value doubles as the index into dates; at
        // least one date is needed.
        dateSpinner.setMaxValue(dates.size() - 1);
        dateSpinner.setDisplayedValues(toDateDisplayValues(dates));
    }

    private void updateMinutes(int hour) {
        int currentMinuteSelection = -1;
        if (minutes != null) {
            // Remember the minute value, not the position, so it can be found again in the new
            // list.
            currentMinuteSelection = minutes.get(minuteSpinner.getValue() - minuteSpinner.getMinValue()).getValue();
        }

        Calendar selectedDay = dates.get(dateSpinner.getValue()).getValue();
        minutes = config.getMinuteOptions(selectedDay, hour);

        // The first and last options are taken as the lowest and highest minute; the list must not
        // be empty.
        int minTime = minutes.get(0).getValue();
        int maxTime = minutes.get(minutes.size() - 1).getValue();

        int desiredTime = currentMinuteSelection;
        // Clamp the old minute into the new range: an old 45 with options 0, 15, 30 becomes 30,
        // which is then found at index 2, spinner value 3.
        desiredTime = Math.min(maxTime, desiredTime);
        desiredTime = Math.max(minTime, desiredTime);

        // When the new list is longer than the labels shown, the labels are replaced before the
        // range grows; otherwise a value past the new end is pulled back to the last position,
        // before the range is reset.
        if (minuteSpinner.getDisplayedValues() != null && minutes.size() > minuteSpinner.getDisplayedValues().length) {
            minuteSpinner.setDisplayedValues(toMinuteDisplayValues(minutes));
        } else if (minutes.size() < minuteSpinner.getValue()) {
            minuteSpinner.setValue(minutes.size());
        }

        minuteSpinner.setMinValue(1);
        minuteSpinner.setMaxValue(minutes.size());
        minuteSpinner.setDisplayedValues(toMinuteDisplayValues(minutes));
        // On the first call there is no old minute; with non-negative options, -1 is clamped up to
        // the first option, so the first minute gets selected.
        if (desiredTime < 0) {
            return;
        }
        // Match by value; a clamped value that falls between options (20 in 0, 15, 30) matches
        // nothing and leaves the spinner where it was.
        for (int i = 0; i < minutes.size(); i++) {
            if (minutes.get(i).getValue() == desiredTime) {
                minuteSpinner.setValue(i + minuteSpinner.getMinValue());
                break;
            }
        }
    }

    /**
     * Pads single digits only: 7 becomes "07", 15 stays "15".
     */
    private String formatTwoDigits(Integer time) {
        boolean padZero = (time / 10) < 1;
        return padZero ? "0" + time : String.valueOf(time);
    }

    /**
     * desiredHour of -1 means keep the current hour, or take the first option when none exists
     * yet.
     */
    private void updateHours(int daysSelected, int desiredHour) {
        int currentHourSelection = -1;
        if (hours != null) {
            // The hour spinner starts at 0, so its value is the index into hours.
            currentHourSelection = hours.get(hourSpinner.getValue()).getValue();
        }

        Calendar selectedDay = dates.get(daysSelected).getValue();
        hours = config.getHourOptions(selectedDay);

        if (desiredHour < 0) {
            desiredHour = currentHourSelection >= 0 ? currentHourSelection : hours.get(0).getValue();
        }
        int minTime = hours.get(0).getValue();
        int maxTime = hours.get(hours.size() - 1).getValue();

        // Example: an old hour of 9 with options 14 to 23 clamps to 14, which is selected at index
        // 0.
        desiredHour = Math.min(maxTime, desiredHour);
        desiredHour = Math.max(minTime, desiredHour);

        // Same ordering as for minutes, but here a value past the new end moves to the last index,
        // since the hour range starts at 0.
        if (hourSpinner.getDisplayedValues() != null && hours.size() > hourSpinner.getDisplayedValues().length) {
            hourSpinner.setDisplayedValues(toMinuteDisplayValues(hours));
        } else if (hours.size() < hourSpinner.getValue()) {
            hourSpinner.setValue(hours.size() - 1);
        }

        hourSpinner.setMinValue(0);
        hourSpinner.setMaxValue(hours.size() - 1);
        hourSpinner.setDisplayedValues(toHourDisplayValues(hours));

        if (desiredHour >= 0) {
            for (int i = 0; i < hours.size(); i++) {
                if (hours.get(i).getValue() == desiredHour) {
                    hourSpinner.setValue(i);
                    break;
                }
            }
        }

        // Update minute choices
        updateMinutes(hours.get(hourSpinner.getValue()).getValue());
    }

    /**
     * Clones the day's Calendar so the stored slot is not altered, then sets hour and minute from
     * the selected slots; the lists must already be built.
     */
    public Calendar getDate() {
        Calendar calendar = (Calendar) dates.get(dateSpinner.getValue()).getValue().clone();
        calendar.set(Calendar.HOUR_OF_DAY, hours.get(hourSpinner.getValue()).getValue());
        calendar.set(Calendar.MINUTE, minutes.get(minuteSpinner.getValue() - minuteSpinner.getMinValue()).getValue());
        // Set to the beginning of the current minute
        calendar.set(Calendar.SECOND, 0);
        // Milliseconds are left as they were in the date slot's Calendar.
        return calendar;
    }

    public void setTime(long timeInMillis) {
        Calendar requiredTime = Calendar.getInstance();
        requiredTime.setTimeInMillis(timeInMillis);

        // The requested time is read in the device's default time zone; a day not in the list
        // leaves all three spinners unchanged.
        int daySelection = findDayIndex(requiredTime);
        if (daySelection >= 0) {
            dateSpinner.setValue(daySelection);
            // Update the hour options
            updateHours(daySelection, requiredTime.get(Calendar.HOUR_OF_DAY));
            // An exact minute match is needed; otherwise the minute stays where updateMinutes left
            // it.
            setMinute(requiredTime.get(Calendar.MINUTE));
        }
        this.onTimeChanged();
    }

    private int findDayIndex(Calendar requiredTime) {
        // Each slot's millis are copied into this default-zone Calendar so both sides are compared
        // in the same zone; the first slot with equal year and day of year wins, and -1 means no
        // match.
        Calendar dayTime = Calendar.getInstance();

        int requiredDayIndex = -1;
        for (int i = 0; i < dates.size(); i++) {
            dayTime.setTimeInMillis(dates.get(i).getValue().getTimeInMillis());
            if (requiredTime.get(Calendar.DAY_OF_YEAR) == dayTime.get(Calendar.DAY_OF_YEAR)
                    && requiredTime.get(Calendar.YEAR) == dayTime.get(Calendar.YEAR)) {
                requiredDayIndex = i;
                break;
            }
        }
        return requiredDayIndex;
    }

    private void setMinute(int desiredMinute) {
        // Collections.binarySearch needs the minute list sorted ascending; a negative result
        // leaves the spinner unchanged.
        int index = Collections.binarySearch((List) minutes, desiredMinute);
        if (index >= 0) {
            minuteSpinner.setValue(index + minuteSpinner.getMinValue());
        }
    }

    private void onTimeChanged() {
    }

    /**
     * Each entry pairs a day-month label with the slot's enabled flag, one per date, in list
     * order.
     */
    private NumberPicker.f[] toDateDisplayValues(List<TimeSlot<Calendar>> values) {
        NumberPicker.f[] displayValues = new NumberPicker.f[values.size()];
        for (int i = 0; i < values.size(); i++) {
            TimeSlot<Calendar> timeSlot = values.get(i);
            // Generate the string representation of the date.
            displayValues[i] = new NumberPicker.f(
                    DateTimeUtils.formatDayMonth(timeSlot.getValue().getTimeInMillis()),
                    timeSlot.isEnabled());
        }
        return displayValues;
    }

    private NumberPicker.f[] toHourDisplayValues(List<TimeSlot<Integer>> values) {
        NumberPicker.f[] displayValues = new NumberPicker.f[values.size()];
        for (int i = 0; i < values.size(); i++) {
            TimeSlot<Integer> timeSlot = values.get(i);
            // Hours are not padded, so 7 shows as "7", unlike minutes.
            String displayTime = String.valueOf(timeSlot.getValue());
            displayValues[i] = new NumberPicker.f(displayTime, timeSlot.isEnabled());
        }
        return displayValues;
    }

    private NumberPicker.f[] toMinuteDisplayValues(List<TimeSlot<Integer>> values) {
        NumberPicker.f[] displayValues = new NumberPicker.f[values.size()];
        for (int i = 0; i < values.size(); i++) {
            TimeSlot<Integer> timeSlot = values.get(i);

            // Ensure all times in the 24 hour system are displayed with two
            // digits
            String displayTime = formatTwoDigits(timeSlot.getValue());
            displayValues[i] = new NumberPicker.f(displayTime, timeSlot.isEnabled());
        }
        return displayValues;
    }

    /**
     * Parcel layout is config first, then dates, hours and minutes in turn, then the chosen time.
     * Each list is a count followed by value/enabled pairs, with a count of -1 for a null list.
     * Read and write order must stay identical.
     */
    private static class SavedState extends BaseSavedState {
        private PickupTimeConfig config;

        private List<TimeSlot<Calendar>> dates;

        private List<TimeSlot<Integer>> hours;

        private List<TimeSlot<Integer>> minutes;

        /**
         * The selected time in millis at save, or 0 when no dates had been loaded.
         */
        private long time;

        SavedState(Parcelable superState,
                PickupTimeConfig config,
                List<TimeSlot<Calendar>> dates,
                List<TimeSlot<Integer>> hours,
                List<TimeSlot<Integer>> minutes,
                long time) {
            super(superState);
            this.config = config;
            this.dates = dates;
            this.hours = hours;
            this.minutes = minutes;
            this.time = time;
        }

        private SavedState(Parcel in) {
            super(in);

            config = in.readParcelable(PickupTimeConfig.class.getClassLoader());

            int entriesSize = in.readInt();
            if (entriesSize >= 0) {
                dates = new ArrayList<TimeSlot<Calendar>>(entriesSize);
                for (int i = 0; i < entriesSize; i++) {
                    // Dates come back as default-zone Calendars rebuilt from the stored millis.
                    Calendar value = Calendar.getInstance();
                    value.setTimeInMillis(in.readLong());
                    // Any non-zero byte reads as enabled, matching the 1 or 0 written below.
                    Boolean enabled = in.readByte() != 0;
                    dates.add(new TimeSlot<Calendar>(value, enabled));
                }
            }

            entriesSize = in.readInt();
            if (entriesSize >= 0) {
                hours = new ArrayList<TimeSlot<Integer>>(entriesSize);
                for (int i = 0; i < entriesSize; i++) {
                    Integer value = in.readInt();
                    Boolean enabled = in.readByte() != 0;
                    hours.add(new TimeSlot<Integer>(value, enabled));
                }
            }

            entriesSize = in.readInt();
            if (entriesSize >= 0) {
                minutes = new ArrayList<TimeSlot<Integer>>(entriesSize);
                for (int i = 0; i < entriesSize; i++) {
                    Integer value = in.readInt();
                    Boolean enabled = in.readByte() != 0;
                    minutes.add(new TimeSlot<Integer>(value, enabled));
                }
            }
            time = in.readLong();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeParcelable(config, flags);

            if (dates != null) {
                out.writeInt(dates.size());
                for (TimeSlot<Calendar> timeSlot : dates) {
                    out.writeLong(timeSlot.getValue().getTimeInMillis());
                    out.writeByte((byte) (timeSlot.isEnabled() ? 1 : 0));
                }
            } else {
                // A count of -1 leaves the list null on restore, apart from an empty list, which
                // writes 0.
                out.writeInt(-1);
            }

            if (hours != null) {
                out.writeInt(hours.size());
                for (TimeSlot<Integer> timeSlot : hours) {
                    out.writeInt(timeSlot.getValue());
                    out.writeByte((byte) (timeSlot.isEnabled() ? 1 : 0));
                }
            } else {
                out.writeInt(-1);
            }

            if (minutes != null) {
                out.writeInt(minutes.size());
                for (TimeSlot<Integer> timeSlot : minutes) {
                    out.writeInt(timeSlot.getValue());
                    out.writeByte((byte) (timeSlot.isEnabled() ? 1 : 0));
                }
            } else {
                out.writeInt(-1);
            }
            out.writeLong(time);
        }

        public PickupTimeConfig getConfig() {
            return config;
        }

        public List<TimeSlot<Calendar>> getDates() {
            return dates;
        }

        public List<TimeSlot<Integer>> getHours() {
            return hours;
        }

        public List<TimeSlot<Integer>> getMinutes() {
            return minutes;
        }

        public long getTime() {
            return time;
        }

        /**
         * Used by the framework to rebuild a SavedState from a parcel through the private Parcel
         * constructor.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Only this view's own state goes into the container, so the three spinners get no entries
        // there.
        super.dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        super.dispatchThawSelfOnly(container);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // getDate needs the lists, so without dates the time is saved as 0 instead.
        return new SavedState(super.onSaveInstanceState(), config, dates, hours, minutes,
                dates != null ? getDate().getTimeInMillis() : 0);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The state must be the SavedState made by onSaveInstanceState above.
        PickupTimePicker.SavedState ss = (PickupTimePicker.SavedState) state;
        super.onRestoreInstanceState(((PickupTimePicker.SavedState) state).getSuperState());
        this.config = ss.getConfig();
        // The lists are taken from the saved state, not fetched again from the config.
        this.dates = ss.getDates();
        this.hours = ss.getHours();
        this.minutes = ss.getMinutes();
        if (dates != null) {
            // The spinners save nothing, so they are refilled from the restored lists with the
            // chosen time. Their old positions may lie past the ends of those lists.
            hourSpinner.setValue(0);
            minuteSpinner.setValue(minuteSpinner.getMinValue());
            // Resets the date range and labels before setTime looks up the day and moves the date
            // spinner.
            updateDates();
            setTime(ss.getTime());
        }
    }

}
