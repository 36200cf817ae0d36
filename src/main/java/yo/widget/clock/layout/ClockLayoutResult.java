/*
 * A plain holder that calculate fills in full; alarmTime is null whenever showAlarm is false.
 */
package yo.widget.clock.layout;

/**
 * What ClockLayoutCalculator decided for one clock widget layout. Text sizes are in dp.
 */
public class ClockLayoutResult {
    public boolean showAmPm;
    /**
     * TextClock time zone of the location, like "GMT+0300".
     */
    public String timezone;
    public int clockTextSize;
    public int amPmTextSize;
    public String dateFormat;
    /**
     * True when the title goes on its own line below the date.
     */
    public boolean locationBelow;
    public boolean showAlarm;
    public String alarmTime;
}
