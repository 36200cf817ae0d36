/*
 * Holds fixed calendar moments, built with DateUtil.fromDate, that NewYearMonitor compares against
 * the stage moment to decide when the snowman and garlands appear.
 */
package yo.lib.gl.stage.landscape.monitors;

import rs.lib.mp.time.DateUtil;

public class NewYear {
	public static final long CHRISTMAS_START = DateUtil.fromDate(2009, 12, 12);
	public static final long CHRISTMAS_END = DateUtil.fromDate(2009, 12, 26);
	public static final long NY_START = DateUtil.fromDate(2009, 12, 29);
	public static final long NY_END = DateUtil.fromDate(2010, 1, 10);
	public static final long CIS_NY_END = DateUtil.fromDate(2010, 1, 15);
	public static long AVERAGE_SUMMER_START = DateUtil.fromDate(2009, 6, 1);
}
