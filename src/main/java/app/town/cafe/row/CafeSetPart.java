/*
 * Groups the cafe house with four chairs and two tables, all at distance 245, and exposes the
 * house through cafeHouse.
 */
package app.town.cafe.row;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class CafeSetPart extends LandscapePart {
	public CafeHousePart cafeHouse;

	public CafeSetPart() {
		super(null);
		float distance = 245.0f;
		CafeHousePart house = new CafeHousePart("cafe", distance);
		this.cafeHouse = house;
		add(house);
		// The house takes the visibility this set part has at construction time.
		this.cafeHouse.setVisible(getVisible());
		add(new StaticObjectPart("cafeChair1", distance));
		add(new StaticObjectPart("cafeChair2", distance));
		add(new StaticObjectPart("cafeTable1", distance));
		add(new StaticObjectPart("cafeChair3", distance));
		add(new StaticObjectPart("cafeChair4", distance));
		add(new StaticObjectPart("cafeTable2", distance));
	}
}
