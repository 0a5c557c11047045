/*
 * Checks Card's stroke figures and Database's storing of cards, using hand-built cards whose
 * results can be worked out by hand. The card helper loads identical surface and downhole points,
 * so surface and downhole figures must agree. The in-memory server is bound for the whole class.
 * Database connects to it by itself, and only the last test opens a client, to look at what was
 * stored.
 */
package com.ixdelor.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;

import java.util.List;

import mongo.MongoStandIn;

import org.bson.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CardTest {

	private static MongoServer server;

	@BeforeClass
	public static void startDatabase() {
		server = MongoStandIn.start();
	}

	@AfterClass
	public static void stopDatabase() {
		server.shutdownNow();
	}

	/**
	 * An upstroke from 0 to 100 in at 10000 lbs and a downstroke that holds the load down to
	 * 40 in and drops to 5000 lbs by 30 in; the surface and downhole cards are the same.
	 */
	private static Card knownCard(long strokeNumber) {
		return card(strokeNumber, new double[][] { { 0, 5000 }, { 0, 10000 }, { 20, 10000 }, { 40, 10000 },
				{ 60, 10000 }, { 80, 10000 }, { 100, 10000 }, { 80, 10000 }, { 60, 10000 }, { 40, 10000 },
				{ 30, 5000 }, { 20, 5000 }, { 0, 5000 } });
	}

	/**
	 * Index i fills point i of all four series. setNumPointsUsed then tells the card how many of
	 * those points count.
	 */
	private static Card card(long strokeNumber, double[][] points) {
		Card card = new Card(strokeNumber);
		for (int i = 0; i < points.length; i++) {
			card.setSurfacePosition(i, points[i][0]);
			card.setDownholePosition(i, points[i][0]);
			card.setSurfaceLoad(i, points[i][1]);
			card.setDownholeLoad(i, points[i][1]);
		}
		card.setNumPointsUsed(points.length);
		return card;
	}

	@Test
	public void calcStrokeDataGivesTheKnownCardsFigures() {
		Card card = knownCard(1);

		// Stroke length 100 is the top position 100 less the bottom 0, and the load span 5000 is
		// 10000 less 5000.
		card.calcStrokeData(10, 0.45, 5000.0, 4000.0, 1.0, 3.0, 500.0, 228.0, 0.5, 0.4, 0.1);

		assertEquals(100.0, card.getSurfaceStrokeLength(), 1e-9);
		assertEquals(100.0, card.getDownholeGrossStrokeLength(), 1e-9);
		assertEquals(5000.0, card.getDownholeLoadSpan(), 1e-9);
		assertEquals(4500.0, card.getFluidLoad(), 1e-9);
		assertEquals(750.0, card.getPumpIntakePressure(), 1e-9);
		// The fluid level is the 750 intake pressure divided by the second argument, 0.45.
		assertEquals(750.0 / 0.45, card.getFluidLevel(), 1e-9);
		// Worked from the 4500 fluid load: 12 × 1000 × 4500 / 3.05e7, about 1.77.
		assertEquals(12.0 * 1000.0 * 4500.0 / 3.05E7, card.getTubingMovement(), 1e-12);
		// The peak load of 10000 is divided by the 228 argument.
		assertEquals(10000.0 / 228.0, card.getStructuralLoading(), 1e-9);
		assertTrue(card.getStrokeSpeed() > 0);
		assertTrue(card.getFillageEstimated() <= 100.0);
		assertTrue(card.getFillageCalculated() <= 100.0);
		// The oil is the fluid moved times the 0.4 argument.
		assertEquals(card.getFluidBBLMoved() * 0.4, card.getOilBBLMoved(), 1e-12);
	}

	/**
	 * Whole-number readings hold still at the bottom and the top. Over 10 slices of 10 in, slices
	 * 1 to 9 cross the upstroke at 10000 lbs and the downstroke at 5000 lbs; the last slice, on the
	 * maximum, meets no segment and adds nothing.
	 */
	@Test
	public void horsepowerIsTheSlicesLoadDifferenceWhenPositionsRepeat() throws InterruptedException {
		Card card = card(2, new double[][] { { 0, 5000 }, { 0, 10000 }, { 0, 10000 }, { 20, 10000 },
				{ 40, 10000 }, { 60, 10000 }, { 80, 10000 }, { 100, 10000 }, { 100, 5000 }, { 100, 5000 },
				{ 80, 5000 }, { 60, 5000 }, { 40, 5000 }, { 20, 5000 }, { 0, 5000 }, { 0, 5000 } });
		// The expected horsepower is built from whatever getStrokeSpeed reports after this pause,
		// so the check holds for any speed.
		Thread.sleep(20);

		card.calcStrokeData(10, 0.45, 5000.0, 4000.0, 1.0, 3.0, 500.0, 228.0, 0.5, 0.4, 0.1);

		// Each of the 9 slices adds 10/12 ft times the 5000 lb difference, for 37500 ft-lb per
		// stroke in all. That is then scaled by strokes per minute over 33000.
		double expected = 9 * (10.0 / 12.0) * (10000 - 5000) * (card.getStrokeSpeed() / 33000.0);
		assertEquals(expected, card.getPolishedRodHorsepower(), 1e-9);
		assertEquals(expected, card.getPumpHorsepower(), 1e-9);
	}

	@Test
	public void databaseStoresTheCardsPointsAndReturnsTheHighestStrokeNumber() {
		Database db = new Database();
		// On an empty collection the highest stroke number is 0.
		assertEquals(0, db.getLastStrokeNum());

		assertEquals(1, db.newCard(knownCard(9)));
		// newCard returns 1 and then 2, counting the cards stored, not their stroke numbers.
		assertEquals(2, db.newCard(knownCard(7)));

		// The answer is the highest stroke number, 9, not the 7 that was stored last.
		assertEquals(9, db.getLastStrokeNum());
		try (MongoClient client = new MongoClient()) {
			// strokeNumber is matched as 7L, a long value.
			Document stored = client.getDatabase("poc").getCollection("cards").find(new Document("strokeNumber", 7L)).first();
			// All 13 points of knownCard are stored.
			assertEquals(13, ((List<?>) stored.get("downhole_load")).size());
		}
		db.close();
	}
}
