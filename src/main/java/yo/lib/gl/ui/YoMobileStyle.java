/*
 * Holds one shared Shadow in a public static field, null until assigned.
 */
package yo.lib.gl.ui;

import rs.lib.gl.display.Shadow;

public class YoMobileStyle
{
  public static Shadow shadow;
}
