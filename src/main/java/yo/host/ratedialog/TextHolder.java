/*
 * Mutable holder for one string, which is null until set.
 */
package yo.host.ratedialog;

public final class TextHolder {
    private String text;

    public final String getText() {
        return this.text;
    }

    public final void setText(String text) {
        this.text = text;
    }
}
