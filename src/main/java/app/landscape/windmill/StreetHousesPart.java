/*
 * Assembles a street from child parts, all at distance 170: a barrel, seven houses of several
 * kinds, the station terminal and a tower. Each child is added in a fixed order and made visible
 * right after. Fields keep the house, terminal and tower references; the barrel is added without a
 * field. Getters expose some of these references. Attach and start only call the base class.
 */
package app.landscape.windmill;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLife;

/**
 * Street with a barrel, houses, the station terminal and a tower
 */
public final class StreetHousesPart extends LandscapePart {
	private DoorHouseC house1;
	private DoorHouseB house2;
	private StationHousePart house3;
	private TerminalHousePart terminal;
	private SmokeHouseC house4;
	private SmokeHouseB house5;
	private PlainHouse house6;
	private TowerHousePart tower;
	private EmptyHouse house7;

	static {
		// Creates one Companion at class load and keeps no reference to it.
		new Companion();
	}

	public StreetHousesPart(StreetLife streetLife, Street street) {
		super();
		// The barrel is the first child added and has no field.
		add(new StaticObjectPart("barrel", 170.0F));
		this.house1 = new DoorHouseC("house1", 170.0F);
		add(this.house1);
		this.house1.setVisible(true);
		this.house2 = new DoorHouseB("house2", 170.0F);
		add(this.house2);
		this.house2.setVisible(true);
		this.house3 = new StationHousePart("house3", 170.0F);
		add(this.house3);
		this.house3.setVisible(true);
		this.terminal = new TerminalHousePart("terminal", 170.0F);
		add(this.terminal);
		this.terminal.setVisible(true);
		this.house4 = new SmokeHouseC("house4", 170.0F);
		add(this.house4);
		this.house4.setVisible(true);
		this.house5 = new SmokeHouseB("house5", 170.0F);
		add(this.house5);
		this.house5.setVisible(true);
		this.house6 = new PlainHouse("house6", 170.0F);
		add(this.house6);
		this.house6.setVisible(true);
		this.tower = new TowerHousePart("tower", 170.0F);
		add(this.tower);
		this.tower.setVisible(true);
		this.house7 = new EmptyHouse("house7", 170.0F);
		add(this.house7);
		this.house7.setVisible(true);
	}

	/**
	 * Returns the instance created in the constructor, so it is never null after construction.
	 */
	public final DoorHouseC getHouse1() {
		return this.house1;
	}

	public final DoorHouseB getHouse2() {
		return this.house2;
	}

	public final StationHousePart getHouse3() {
		return this.house3;
	}

	public final SmokeHouseC getHouse4() {
		return this.house4;
	}

	@Override
	protected void doAttach() {
		super.doAttach();
	}

	@Override
	protected void doStart() {
		super.doStart();
	}

	public final SmokeHouseB getHouse5() {
		return this.house5;
	}

	public final TerminalHousePart getTerminal() {
		return this.terminal;
	}

	/**
	 * Has only a private constructor and no members, so only this class can create it.
	 */
	public static final class Companion {
		private Companion() {
		}
	}
}
