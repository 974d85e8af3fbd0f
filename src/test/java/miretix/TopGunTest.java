/*
 * Runs two real Robocode battles once, when the class loads, and records every turn snapshot; the
 * battle tests then check TopGun's colours, radar, bullets, scores and reversals against those
 * recordings. The other tests build a TopGun on a proxy peer backed by the map `peer`, call its
 * handlers with hand-made events, and read back what it set. JUnit 4 makes a new instance for each
 * test, so each test starts with an empty map.
 */
package miretix;

import static org.junit.Assert.*;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.*;
import org.junit.Test;
import robocode.*;
import robocode.control.*;
import robocode.control.events.*;
import robocode.control.snapshot.*;
import robocode.robotinterfaces.peer.IAdvancedRobotPeer;
import robocode.util.Utils;

public class TopGunTest {

	// The duck lies 7 radar turns of 45° from TopGun at the start.
	static List<ITurnSnapshot> duck = battle("sample.SittingDuck", new RobotSetup(400.0, 100.0, 0.0), new RobotSetup(100.0, 400.0, 0.0));
	static List<ITurnSnapshot> walls = battle("sample.Walls");

	/**
	 * Plays five rounds on an 800×600 field and keeps each turn's snapshot in order. With no
	 * setups it passes null, so the robots start at random places. The tests read robot index 0 as
	 * TopGun.
	 */
	static List<ITurnSnapshot> battle(String enemy, RobotSetup... setups) {
		List<ITurnSnapshot> turns = new ArrayList<>();
		RobocodeEngine engine = new RobocodeEngine(new File("target"));
		engine.addBattleListener(new BattleAdaptor() {
			public void onTurnEnded(TurnEndedEvent e) {
				turns.add(e.getTurnSnapshot());
			}
		});
		engine.runBattle(new BattleSpecification(new BattlefieldSpecification(800, 600), 5, 450, 0.1, 50, false,
				engine.getLocalRepository("miretix.TopGun*," + enemy), setups.length > 0 ? setups : null), true);
		engine.close();
		return turns;
	}

	@Test
	public void startTakesColoursAndSweepsRadar() {
		IRobotSnapshot me = duck.get(0).getRobots()[0];
		assertArrayEquals(new int[] { Color.darkGray.getRGB(), Color.red.getRGB(), Color.white.getRGB(), Color.gray.getRGB() },
				new int[] { me.getBodyColor(), me.getGunColor(), me.getRadarColor(), me.getScanColor() });
		// The snapshot at index turn-1 should show turn×45°; for example, turn 7 gives 315°.
		for (int turn = 1; turn <= 7; turn++) {
			assertEquals(Utils.normalAbsoluteAngle(turn * Math.PI / 4), duck.get(turn - 1).getRobots()[0].getRadarHeading(), 1e-9);
		}
	}

	@Test
	public void radarStaysOnTheEnemy() {
		List<Boolean> locked = new ArrayList<>();
		for (ITurnSnapshot turn : duck) {
			IRobotSnapshot me = turn.getRobots()[0], enemy = turn.getRobots()[1];
			// This skips the opening sweep, which takes 7 turns to reach the duck, and any turn
			// after the duck dies.
			if (turn.getTurn() > 8 && enemy.getState() == RobotState.ACTIVE) {
				// atan2(dx, dy) gives a Robocode heading: 0 is north, and angles grow clockwise.
				double bearing = Math.atan2(enemy.getX() - me.getX(), enemy.getY() - me.getY());
				locked.add(Math.abs(Utils.normalRelativeAngle(me.getRadarHeading() - bearing)) < 0.2);
			}
		}
		// After a wall hit, a stale scan leaves the radar 10° off for a few turns.
		assertTrue(Collections.frequency(locked, true) > 0.9 * locked.size());
	}

	@Test
	public void firesWithDistanceScaledPowerAndBeatsSittingAndStraightMovingEnemies() {
		Set<Integer> fired = new HashSet<>();
		for (int i = 1; i < duck.size(); i++) {
			// The positions come from the turn before, because a bullet first shows up in the
			// snapshot after the turn it was fired.
			IRobotSnapshot me = duck.get(i - 1).getRobots()[0], enemy = duck.get(i - 1).getRobots()[1];
			for (IBulletSnapshot bullet : duck.get(i).getBullets()) {
				// add returns false for an id already seen, so each bullet is checked only once.
				if (bullet.getOwnerIndex() == 0 && fired.add(bullet.getBulletId())) {
					// At 240 px this gives 3 − 0.58 = 2.42; at 1200 px it falls to 0.1.
					double power = 3 - 2.9 * Math.hypot(enemy.getX() - me.getX(), enemy.getY() - me.getY()) / 1200;
					// It may fire on a scan a turn older: 8 px off.
					assertEquals(power, bullet.getPower(), 2.9 * 8 / 1200);
					assertEquals(Color.yellow.getRGB(), bullet.getColor());
				}
			}
		}
		assertTrue(fired.size() > 10);
		for (List<ITurnSnapshot> battle : Arrays.asList(duck, walls)) {
			IScoreSnapshot[] scores = battle.get(battle.size() - 1).getIndexedTeamScores();
			assertTrue(scores[0].getTotalScore() > 4 * scores[1].getTotalScore());
		}
	}

	@Test
	public void reversesDirectionWithinEachRound() {
		// It starts forward, and nothing else drives it backward.
		assertEquals(5, duck.stream().filter(t -> t.getRobots()[0].getVelocity() < 0).map(ITurnSnapshot::getRound).distinct().count());
		topGun().onScannedRobot(new ScannedRobotEvent("enemy", 100, 0, 240, 0, 0));
		assertEquals(-Math.PI / 2, (double) peer.get("setTurnBody"), Math.PI / 4);
	}

	Map<String, Object> peer = new HashMap<>();

	// Its peer answers from the map, and records there what it is told.
	TopGun topGun() {
		TopGun robot = new TopGun();
		robot.setPeer((IAdvancedRobotPeer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IAdvancedRobotPeer.class },
				(proxy, method, args) -> {
					// This keeps only the first argument, under the method's name.
					if (args != null) peer.put(method.getName(), args[0]);
					// The gun has still to turn what it was last told.
					Object answer = peer.getOrDefault(method.getName().replace("getGunTurnRemaining", "setTurnGun"), 0.0);
					// Other return types get null.
					return method.getReturnType() == double.class ? answer : null;
				}));
		return robot;
	}

	@Test
	public void turnsAlongTheWallItHits() {
		TopGun robot = topGun();
		// A wall at bearing −π/2 should give a turn of +π/2 and a move of 80.
		robot.onHitWall(new HitWallEvent(-Math.PI / 2));
		assertEquals(Math.PI / 2, peer.get("setTurnBody"));
		assertEquals(80.0, peer.get("setMove"));
		robot.onHitWall(new HitWallEvent(Math.PI / 2));
		assertEquals(-Math.PI / 2, peer.get("setTurnBody"));
	}

	@Test
	public void halvesPowerBelow20EnergyAndHoldsFireUntilGunIsOnTheClampedAim() {
		TopGun robot = topGun();
		peer.put("getX", 400.0);
		peer.put("getY", 100.0);
		peer.put("getEnergy", 10.0);
		peer.put("getBattleFieldWidth", 800.0);
		peer.put("getBattleFieldHeight", 600.0);
		robot.onScannedRobot(new ScannedRobotEvent("enemy", 100, 0, 240, 0, 0));
		// Energy 10 is below 20, so the power is halved: (3 − 0.58) / 2 = 1.21.
		assertEquals((3 - 2.9 * 240 / 1200) / 2, peer.remove("setFire"));
		// The aim at the enemy running east from (700, 400) stops 18 px short of the wall.
		robot.onScannedRobot(new ScannedRobotEvent("enemy", 100, Math.PI / 4, 300 * Math.sqrt(2), Math.PI / 2, 8));
		assertEquals(Math.atan2(800 - 18 - 400, 300), (double) peer.get("setTurnGun"), 1e-9);
		// The gun still has setTurnGun left to turn, so no fire is set.
		assertNull(peer.get("setFire"));
	}
}
