/*
 * Assembles a street row at distance 245 from six child parts. Each part is kept in a public field
 * and made visible right after it is added. Only the HouseBlockTwo and HouseBlockThree parts
 * receive the street life model and the street.
 */
package app.town.cafe.row;

import americana.street.AmericanaStreetLife;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.street.Street;

public class StreetRowPart extends LandscapePart {
	public HouseBlockOne cafeHouseRow;
	public HouseBlockTwo cafeNightPart;
	public ShopBlock cafeRoofPart;
	public CafeSetPart cafeSetPart;
	public HouseBlockThree cafeSignPart;
	public HouseBlockFour cafeLampPart;

	public StreetRowPart(AmericanaStreetLife modelCustom, Street street, CarStreet carStreet ) {
		setDistance(245.0f);
		
		add(this.cafeHouseRow = new HouseBlockOne());
		this.cafeHouseRow.setVisible(true);
		HouseBlockTwo nightPart = new HouseBlockTwo(modelCustom);
		this.cafeNightPart = nightPart;
		// The street is assigned after construction but before the part is added to this row.
		nightPart.street = street;
		add(nightPart);
		this.cafeNightPart.setVisible(true);
		add(this.cafeRoofPart = new ShopBlock());
		this.cafeRoofPart.setVisible(true);
		add(this.cafeSetPart = new CafeSetPart());
		this.cafeSetPart.setVisible(true);
		HouseBlockThree signPart = new HouseBlockThree(modelCustom);
		this.cafeSignPart = signPart;
		signPart.street = street;
		add(signPart);
		this.cafeSignPart.setVisible(true);
		add(this.cafeLampPart = new HouseBlockFour());
		this.cafeLampPart.setVisible(true);
	}
}
