/*
 * Street gate at the house door's enter x and at the street's z1 depth, which passes arriving
 * people to the block's BenchRouter; its exit script is null.
 */
package app.town.cafe.row;

import app.core.script.Script;

import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.GateLocation;
import yo.lib.gl.town.street.Road;

public class HouseBlockTwoGate extends GateLocation {
    private HouseBlockTwo block;

    public HouseBlockTwoGate(HouseBlockTwo block, String id) {
        this.block = block;

        this.id = id;
        // The block's house and street must already exist, which HouseBlockTwo.doStart ensures.
        Door door = block.house.door;

        Road street = this.road = block.street;
        x = door.enterScreenPoint.getX();
        z = street.z1;
    }

    @Override
    public Script createEnterScript(Man man) {
        // Uses the router's door-or-bench choice, which depends on whether the door is busy.
        return block.benchRouter.createEnterScript(man);
    }

    @Override
    public Script createExitScript(Man man, float x) {
        return null;
    }
}
