package com.meldavo.listview;

/**
 * One day of the event in the sessions day selector.
 */
public class DateSpinnerItem {

    private final String date;
    private final long millis;

    public DateSpinnerItem(String date, long millis, int dayIndex) {
        this.date = date;
        this.millis = millis;
    }

    public String getDate() {
        return date;
    }

    public long getMillis() {
        return millis;
    }

    @Override
    public String toString() {
        return date;
    }
}
