package app.touch;

/**
 * Plain holder of two strings; the constructor leaves tag, hint and enabled at their defaults.
 */
public class StringPair {

    public String tag;
    public String first;
    public String second;
    public String hint;
    public boolean enabled;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
