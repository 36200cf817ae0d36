/*
 * Pairs a poster's display title with the symbol key that builds its graphic.
 */
package app.town.lineup;

public class PosterInfo {
	public String title;
	public String symbol;

	public PosterInfo(String title, String symbol) {
		this.title = title;
		this.symbol = symbol;
	}
}
