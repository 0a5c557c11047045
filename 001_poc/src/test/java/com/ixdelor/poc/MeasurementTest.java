package com.ixdelor.poc;

import static org.junit.Assert.assertEquals;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;

import mongo.MongoStandIn;

import org.bson.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MeasurementTest {

	private static MongoServer server;
	private static MongoClient client;
	private static MongoDatabase poc;

	@BeforeClass
	public static void startDatabase() {
		server = MongoStandIn.start();
		client = new MongoClient();
		poc = client.getDatabase("poc");
	}

	@AfterClass
	public static void stopDatabase() {
		client.close();
		server.shutdownNow();
	}

	private static long stored() {
		return poc.getCollection("measurements").count();
	}

	@Test
	public void updateStoresOnlyPastTheDeltaOrOnceTheTimeIsUp() throws Exception {
		Database db = new Database();
		long before = stored();
		// With a delta of 1.0, 5.5 lies only 0.5 from 5.0 and is not stored, while 7.0 is more
		// than 1.0 from both earlier values.
		Measurement level = new Measurement("Fluid Level", true, db, 1.0, 600);

		level.update(5.0); // the first update always stores
		level.update(5.5);
		assertEquals(before + 1, stored());
		level.update(7.0);
		assertEquals(before + 2, stored());
		Document last = poc.getCollection("measurements").find(new Document("currentValue", 7.0)).first();
		assertEquals("Fluid Level", last.get("tagname"));
		// The stored lastValue is the previous update, 5.5, even though 5.5 itself was never
		// stored.
		assertEquals(5.5, last.get("lastValue"));

		// The delta of 100 is never reached, so both stores come from the time limit of 0. The 5
		// ms sleep lets time pass first, and the total becomes 2 + 2 over the baseline.
		Measurement timed = new Measurement("Pump HP", true, db, 100.0, 0);
		timed.update(1.0);
		Thread.sleep(5);
		timed.update(1.0);
		assertEquals(before + 4, stored());
	}

	@Test
	public void endOfDayStoresTheDaysFiguresAndResetsThem() {
		Measurement speed = new Measurement("Stroke Speed", true, new Database(), 0.5, 600);
		speed.update(8.0);
		speed.update(10.0);

		speed.endOfDay();

		Document day = poc.getCollection("gaugeOffData").find(new Document("tagname", "Stroke Speed")).first();
		assertEquals(18.0, day.get("dailyTotal"));
		// 8 + 10 = 18 over 2 updates gives 9.0. The cast selects the assertEquals overload that
		// takes a tolerance.
		assertEquals(9.0, (double) day.get("dailyAverage"), 1e-9);
		assertEquals(10.0, day.get("maxDailyValue"));
		assertEquals(8.0, day.get("minDailyValue"));
		assertEquals(0.0, speed.getTotal(), 0.0);
		assertEquals(0, speed.getNumMeasurements());
		// After the reset, one update of 6.0 makes the average, max and min all 6.0, so the old
		// 8.0 minimum is gone.
		speed.update(6.0);
		assertEquals(6.0, speed.getAverage(), 0.0);
		assertEquals(6.0, speed.getDailyMax(), 0.0);
		assertEquals(6.0, speed.getDailyMin(), 0.0);
	}
}
