/*
 * Wraps one int code; the no-argument form stores -1, which UnitTable reads as precision 0.
 */
package app.units;

public class UnitCode {

    public int code;

    public UnitCode() {
        this.code = -1;
    }

    public UnitCode(int code) {
        this.code = code;
    }
}
