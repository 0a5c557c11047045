package com.ixdelor.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Collections;

import mongo.MongoStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Compiled into 001_poc and 002_poc alike, so each part's Well meets the same expectations.
 */
public class WellTest {

	private static final String WELL_JSON = "../sample/well.json";
	private static final String SIM_FILE = "../sample/surface.sim";

	@ClassRule
	public static TemporaryFolder pins = new TemporaryFolder();

	private static MongoServer server;
	private static MongoClient client;

	@BeforeClass
	public static void startDatabaseAndBoard() {
		server = MongoStandIn.start();
		client = new MongoClient();
		System.setProperty("mraa.pins", pins.getRoot().getPath());
	}

	@AfterClass
	public static void stopDatabaseAndBoard() {
		System.clearProperty("mraa.pins");
		client.close();
		server.shutdownNow();
	}

	interface Job {
		void run() throws Exception;
	}

	/** What the job prints to System.out and System.err. */
	private static String output(Job job) throws Exception {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream capture = new PrintStream(printed, true, "UTF-8");
		System.setOut(capture);
		System.setErr(capture);
		try {
			job.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return printed.toString("UTF-8");
	}

	private static long count(String collection) {
		return client.getDatabase("poc").getCollection(collection).count();
	}

	private static int occurrences(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	private static void setPin(String pin, long value) throws Exception {
		Files.write(new File(pins.getRoot(), pin).toPath(), Long.toString(value).getBytes());
	}

	private static String pin(String pin) throws Exception {
		return new String(Files.readAllBytes(new File(pins.getRoot(), pin).toPath()));
	}

	@Test
	public void mainReplaysTheSampleIntoCardsTotalsAndStoredMeasurements() throws Exception {
		long measurementsBefore = count("measurements");

		String out = output(() -> Well.main(new String[] { WELL_JSON, SIM_FILE }));

		assertTrue(out.contains("--- INPUT PARAMETERS ---"));
		assertEquals(3, occurrences(out, "│ Taper "));
		// The sample turns from down to up three times, and each turn closes a card.
		assertEquals(3, occurrences(out, "surf_pos,surf_load,down_pos,down_load"));
		assertEquals(3, occurrences(out, "│ Fill % (Est.) "));
		assertEquals(3, occurrences(out, "│ Measuremnt "));
		assertFalse(out.contains("Infinity"));
		assertFalse(out.contains("NaN"));
		assertTrue(count("measurements") > measurementsBefore);
	}

	@Test
	public void mainReportsMissingFilesAndStillPrintsTheTables() throws Exception {
		String out = output(() -> Well.main(new String[] { "missing.json", "missing.sim" }));

		assertTrue(out.contains("FileNotFoundException"));
		assertTrue(out.contains("missing.sim"));
		assertTrue(out.contains("--- INPUT PARAMETERS ---"));
	}

	@Test
	public void liveRunStoresEachCardAndANewWellContinuesTheNumbering() throws Exception {
		Well well = new Well("Live", 0, 1, 2);
		well.parseJSONFile(WELL_JSON);
		well.checkSafeties();
		well.start("test");
		Simulation sim = new Simulation(SIM_FILE);
		long cardsBefore = count("cards");

		String out = output(() -> {
			for (int i = 0; i < sim.getNumPoints(); i++) {
				setPin("aio0", Math.round(sim.getPositionAtIndex(i)));
				setPin("aio1", Math.round(sim.getLoadAtIndex(i)));
				well.eval();
				// RUNNING comes once more strokes than startupStrokes have closed.
				assertEquals(well.getStrokesSinceStart() > well.getStartupStrokes() ? Well.RUNSTATUS_RUNNING : Well.RUNSTATUS_STARTING,
						well.getRunStatus());
			}
		});

		assertEquals(cardsBefore + 3, count("cards"));
		assertTrue(out.contains("Cards in DB: " + (cardsBefore + 3)));
		assertEquals(well.getStrokesLifetime(), new Well("Again", 0, 1, 2).getStrokesLifetime());
	}

	@Test
	public void runCommandFollowsStartsAndStopsThatTheRulesAllow() throws Exception {
		Well well = new Well("Run", SIM_FILE, 99, 99, 3);
		well.parseJSONFile(WELL_JSON);

		well.start("test"); // refused: checkSafeties has not set the permissive yet
		well.eval(0);
		assertEquals(Well.RUNSTATUS_STOPPED, well.getRunStatus());
		assertEquals("0", pin("gpio3"));

		well.start("test");
		well.eval(1);
		assertEquals(Well.RUNSTATUS_STARTING, well.getRunStatus());
		assertEquals("1", pin("gpio3"));

		well.stop("test");
		well.stop("test"); // refused: only STARTING or RUNNING stop
		well.eval(2);
		assertEquals(Well.RUNSTATUS_STOPPED, well.getRunStatus());
		assertEquals("0", pin("gpio3"));

		well.start("test");
		well.eval(3);
		well.allOutputsOff();
		assertEquals("0", pin("gpio3"));
	}

	@Test
	public void downholeValuesWaitForEveryTaperWindowAndFollowTheWaveEquation() throws Exception {
		Well well = new Well("Model", SIM_FILE, 99, 99, 99);
		well.parseJSONFile(WELL_JSON);

		// The sample's tapers need windows of 9, 11 and 11 samples, each taper starting on the
		// sample that fills the one above, so calc has no good point before sample 28.
		for (int i = 0; i < 28; i++) {
			well.eval(i);
			assertEquals(0.0, well.getCurrentDownholePosition(), 0.0);
			assertEquals(0.0, well.getCurrentDownholeLoad(), 0.0);
		}
		well.eval(28);
		assertNotEquals(0.0, well.getCurrentDownholePosition(), 0.0);

		for (int i = 29; i <= 120; i++) {
			well.eval(i);
		}
		// Both parts give this point of the damped wave equation's solution at sample 120.
		assertEquals(79.877529530723, well.getCurrentDownholePosition(), 1e-6);
		assertEquals(1591.2404708762, well.getCurrentDownholeLoad(), 1e-4);
	}

	@Test
	public void aSteadySampleGivesTheClosedFormOfTheDampedRodSolution() throws Exception {
		File json = pins.newFile("rod.json");
		Files.write(json.toPath(), ("{ \"deltaT\": 0.025, \"fluidGradient\": 0.0, \"tapers\": [ { \"length\": 3000.0,"
				+ " \"diameter\": 0.875, \"material\": \"steel\", \"dampingFactor\": 0.5 } ] }").getBytes());
		File sim = pins.newFile("rod.sim");
		Files.write(sim.toPath(), String.join("", Collections.nCopies(40, "30.0,10000.0\n")).getBytes());
		Well well = new Well("Rod", sim.getPath(), 99, 99, 99);
		well.parseJSONFile(json.getPath());

		for (int i = 0; i < 40; i++) {
			well.eval(i);
		}
		// One steel taper in no fluid, held still: top position p (the surface's, in ft with the sign
		// that calc gives it) and effective load f (surface load less the rod's weight). With wave speed a, damping c and
		// x = cL/2a, the solution at the pump is p(cosh x - (x/2) sinh x) + (2af/(cEA)) sinh x, which
		// is p + fL/EA, Hooke's stretch, as c goes to 0.
		double ea = 30.5e6 * Math.PI / 4.0 * 0.875 * 0.875;
		double a = Math.sqrt(32.2 * ea / 2.224);
		double p = -30.0 / 12.0, f = 10000.0 - 2.224 * 3000.0, x = 0.5 * 3000.0 / (2.0 * a);
		double pump = p * (Math.cosh(x) - x / 2.0 * Math.sinh(x)) + 2.0 * a * f / (0.5 * ea) * Math.sinh(x);
		assertEquals(-12.0 * pump, well.getCurrentDownholePosition(), 1e-4);
	}

	@Test
	public void updateTapersAgainGivesTheSameTaperModel() throws Exception {
		Well well = new Well("Twice", 99, 99, 99);
		well.parseJSONFile(WELL_JSON);
		String once = output(well::printTapers);

		well.updateTapers();

		assertEquals(once, output(well::printTapers));
	}

	@Test
	public void rodWeightBracketsIncludeTheirUpperBound() {
		assertEquals(2.224, Well.lookupRodWeightPerFoot(30.5, 0.875), 0.0);
		assertEquals(2.904, Well.lookupRodWeightPerFoot(30.5, 0.876), 0.0);
		assertEquals(0.72, Well.lookupRodWeightPerFoot(30.5, 0.3), 0.0);
		assertEquals(0.0, Well.lookupRodWeightPerFoot(30.5, 2.1), 0.0);
		assertEquals(1.2879, Well.lookupRodWeightPerFoot(7.2, 1.25), 0.0);
		assertEquals(0.0, Well.lookupRodWeightPerFoot(7.2, 1.3), 0.0);
		assertEquals(0.0, Well.lookupRodWeightPerFoot(29.0, 1.0), 0.0);
	}

	@Test
	public void parseJSONFileKeepsTheValuesOfMissingKeys() throws Exception {
		File json = pins.newFile("partial.json");
		Files.write(json.toPath(), "{ \"fluidGradient\": 0.5, \"tapers\": [ { \"length\": 1000.0 } ] }".getBytes());
		Well well = new Well("Partial", 99, 99, 99);
		well.setDt(0.04);
		well.setPumpDiameter(2.0);

		well.parseJSONFile(json.getPath());

		assertEquals(0.04, well.getDt(), 0.0);
		assertEquals(2.0, well.getPumpDiameter(), 0.0);
		assertEquals(Math.PI, well.getPumpArea(), 1e-12);
		assertEquals(0.5, well.getFluidGradient(), 0.0);
		assertEquals(1, well.getNumTapers());
		assertEquals(1000.0, well.getRodLength(1), 0.0);
	}
}
