/*
 * Lays out a main street at distance 300 with two line houses, a church, a cinema, a town hall, a
 * flag, a school and a third line house. Each house goes in a public field, is placed at distance
 * 310 and is made visible after it is added. The town hall takes only a name.
 */
package app.town.lineup;

import app.town.townhall.TownHallPart;

import yo.lib.gl.effects.flag.FlagPart;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * Street landscape part.
 */
public class MainStreetPart extends LandscapePart {
	public LivingHousePart lineHouse1;
	public GlowHousePart church;
	public PosterHousePart cinema;
	public TownHallPart townHall;
	public SchoolHousePart school;
	public LivingWindowHousePart lineHouse2;
	public EmptyHousePart lineHouse3;

	public MainStreetPart(String name) {
		super(name);
		setDistance(300.0f);
		
		float distance = 310.0f;
		LivingHousePart house = new LivingHousePart("second_line_house_1", distance);
		this.lineHouse1 = house;
		add(house);
		house.setVisible(true);
		GlowHousePart church = new GlowHousePart("church", distance);
		this.church = church;
		add(church);
		church.setVisible(true);
		PosterHousePart cinema = new PosterHousePart("cinema", distance);
		this.cinema = cinema;
		add(cinema);
		cinema.setVisible(true);
		add(townHall = new TownHallPart("town_hall"));
		townHall.setVisible(true);
		// The static flag stand is added hidden and not interactive. The FlagPart added after it
		// keeps its own default visibility.
		StaticObjectPart flagStand = new StaticObjectPart("flag", distance);
		flagStand.interactive = false;
		flagStand.setVisible(false);
		add(flagStand);
		FlagPart flag = new FlagPart("flag2", distance);
		// These values put the flag's top at 860, its height at 40 and its x and y at (650, 1030),
		// all in vector units.
		flag.vectorTopY = 860.0f;
		flag.vectorHeight = 40.0f;
		flag.vectorX = 650.0f;
		flag.vectorY = 1030.0f;
		add(flag);
		SchoolHousePart school = new SchoolHousePart("school", distance);
		this.school = school;
		add(school);
		school.setVisible(true);
		LivingWindowHousePart house2 = new LivingWindowHousePart("second_line_house_2", distance);
		this.lineHouse2 = house2;
		add(house2);
		house2.setVisible(true);
		EmptyHousePart house3 = new EmptyHousePart("second_line_house_3", distance);
		this.lineHouse3 = house3;
		add(house3);
		house3.setVisible(true);
	}
}
