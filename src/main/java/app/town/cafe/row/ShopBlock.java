/*
 * Builds the shop block: the shop house, an orange tree, a fruit stall and a bench object that is
 * added but hidden.
 */
package app.town.cafe.row;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class ShopBlock extends LandscapePart {
    public ShopHouse shop;

    public ShopBlock() {
        super(null);

        shop = new ShopHouse("shop", 245);
        add(shop);
        shop.setVisible(getVisible());

        add(new StaticObjectPart("orangeTree", 245));

        LandscapePart bench = new StaticObjectPart("bench2", 245);
        add(bench);
        // The bench stays in the block but is never shown.
        bench.setVisible(false);

        add(new StaticObjectPart("fruitStall", 245));
    }
}
