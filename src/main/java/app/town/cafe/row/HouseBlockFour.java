/*
 * Builds the fourth house block: a window house, a for-sale sign and two fence pieces, each
 * created with 245.
 */
package app.town.cafe.row;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class HouseBlockFour extends LandscapePart {
    public WindowHousePart house;

    public HouseBlockFour() {
        super(null);

        house = new WindowHousePart("first_line_house_4", 245);
        add(house);
        // The house takes on the block's visibility as it is added.
        house.setVisible(getVisible());

        add(new StaticObjectPart("signForSale", 245));
        add(new StaticObjectPart("fence10", 245));
        add(new StaticObjectPart("fence11", 245));
    }
}
