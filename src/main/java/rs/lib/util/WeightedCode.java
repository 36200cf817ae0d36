/*
 * Relative weight paired with the Producer that weightedPick runs when this entry is chosen.
 */
package rs.lib.util;

public class WeightedCode {

    public float weight = 0;
    public Producer code;

    public WeightedCode(float w, Producer c) {
        weight = w;
        code = c;
    }

}
