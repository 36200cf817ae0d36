/*
 * Builds the first house block: a smoking house, a bush, a fence and three thuya objects, each
 * created with 245.
 */
package app.town.cafe.row;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class HouseBlockOne extends LandscapePart {
    public SmokingHousePart house;

    public HouseBlockOne() {
        super(null);

        house = new SmokingHousePart("first_line_house_1", 245);
        add(house);
        // The house takes on the block's visibility as it is added.
        house.setVisible(getVisible());

        add(new StaticObjectPart("bush1", 245));
        add(new StaticObjectPart("fence1", 245));
        add(new StaticObjectPart("thuya1", 245));
        add(new StaticObjectPart("thuya2", 245));
        add(new StaticObjectPart("thuya3", 245));
    }
}
