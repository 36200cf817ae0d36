/*
 * Holds shared color constants as integer values, plus one alpha value, DENSE_HUD_ALPHA. The class
 * has no state or behavior. Some names share a value: ATTENTION_RED and HOLIDAY_RED are both
 * 11475200, so changing one constant leaves the other as it was.
 */
package yo.lib.gl.ui;

public class YoColor
{
  public static final int ATTENTION_RED = 11475200;
  public static final int BRAND_COLOR = 1146545;
  public static final int CALENDAR_WEATHER = 13751783;
  public static final float DENSE_HUD_ALPHA = 0.9F;
  public static final int ERROR_COLOR = 14818589;
  public static final int ERROR_COLOR_NOT_PROVIDED = 5921370;
  public static final int FOCUS_DAY = 2844564;
  public static final int FOCUS_NIGHT = 1783891;
  public static final int GREEN_DARK_HIGHLIGHT = 3494425;
  public static final int GREEN_HIGHLIGHT = 6791472;
  public static final int HOLIDAY_RED = 11475200;
  public static final int HOLIDAY_RED_BACKGROUND = 13596006;
  public static final int LIGHT_GRAY = 13421772;
  public static final int LIVE = 3123456;
  public static final int LIVE_BACKGROUND = 8571750;
  public static final int LIVE_LIGHT = 4386816;
  public static final int ORANGE = 15181838;
  public static final int OUTDATED_WEATHER_COLOR = 8469761;
  public static final int PWS_DATA_COLOR = 9795;
  public static final int SALE_HIGHLIGHT = 16754445;
}
