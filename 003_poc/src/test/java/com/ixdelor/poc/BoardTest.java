package com.ixdelor.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The inputs and outputs through the board stand-in, whose pins are files in a folder.
 */
public class BoardTest {

	@Rule
	public TemporaryFolder pins = new TemporaryFolder();

	@Before
	public void board() {
		// Without this property, the platform check in DigitalOut calls System.exit.
		System.setProperty("mraa.pins", pins.getRoot().getPath());
	}

	@After
	public void noBoard() {
		System.clearProperty("mraa.pins");
	}

	private void setPin(String pin, int value) throws Exception {
		Files.write(new File(pins.getRoot(), pin).toPath(), Integer.toString(value).getBytes());
	}

	private String pin(String pin) throws Exception {
		return new String(Files.readAllBytes(new File(pins.getRoot(), pin).toPath()));
	}

	/**
	 * Runs AnalogIn.main in a child JVM with the same class path, so its System.exit cannot end
	 * the test run. The off-board run passes some other property, so mraa.pins stays unset in the
	 * child.
	 */
	private Process analogInMain(boolean onTheBoard) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String board = onTheBoard ? "-Dmraa.pins=" + pins.getRoot().getPath() : "-Dno.board=true";
		// Standard error is merged into standard output so the platform message can be read from
		// one stream.
		return new ProcessBuilder(java, board, "-cp", System.getProperty("java.class.path"), "com.ixdelor.poc.AnalogIn")
				.redirectErrorStream(true).start();
	}

	@Test
	public void analogInScalesRawCountsAndKeepsItsHistoryNewestFirst() throws Exception {
		// Raw counts 0 to 1020 map linearly onto 0.0 to 4.6. For example, 510 is half the range
		// and gives 2.3.
		AnalogIn input = new AnalogIn(0, 0.0, 1020.0, 0.0, 4.6);

		setPin("aio0", 510);
		assertEquals(2.3, input.readScaled(), 1e-9);
		setPin("aio0", 1020);
		assertEquals(4.6, input.readScaled(), 1e-9);

		assertEquals(4.6, input.getHistory(0), 1e-9);
		assertEquals(2.3, input.getHistory(1), 1e-9);
		// Only two reads have been made, so history slot 2 still holds 0.0.
		assertEquals(0.0, input.getHistory(2), 0.0);
	}

	@Test
	public void analogInMainPrintsChannelZeroOnTheBoardAndExitsOffIt() throws Exception {
		setPin("aio0", 255);
		Process onBoard = analogInMain(true);
		try (BufferedReader out = new BufferedReader(new InputStreamReader(onBoard.getInputStream()))) {
			assertEquals("Testing Analog Inputs Inputs...", out.readLine());
			assertEquals("Raw = 255", out.readLine());
			// 255 is a quarter of 1020, so main scales it to a quarter of 4.6, which is 1.15.
			assertEquals(1.15, Double.parseDouble(out.readLine().substring("Scaled = ".length())), 1e-9);
		} finally {
			// The on-board run is ended with destroy rather than waited for.
			onBoard.destroy();
		}

		Process offBoard = analogInMain(false);
		String printed = new String(offBoard.getInputStream().readAllBytes());
		// The expected exit code is ERROR_INVALID_PLATFORM's value, which is 1.
		assertEquals(mraa.Result.ERROR_INVALID_PLATFORM.swigValue(), offBoard.waitFor());
		assertTrue(printed.contains("This program can only be run on edison"));
	}

	@Test
	public void digitalInReadsItsPinAndDigitalOutWritesOnlyChangesUnlessForced() throws Exception {
		setPin("gpio8", 1);
		assertEquals(1, new DigitalIn(8).read());

		DigitalOut out = new DigitalOut(2, 0);
		// The constructor's forced write puts the initial 0 into the file.
		assertEquals("0", pin("gpio2"));
		out.write(1);
		assertEquals("1", pin("gpio2"));

		setPin("gpio2", 0); // changed behind the output's back
		// This write is skipped because lastValue is already 1, so the file keeps the 0.
		out.write(1);
		assertEquals("0", pin("gpio2"));
		out.write(1, true);
		assertEquals("1", pin("gpio2"));
	}

	/**
	 * The timeout fails the test instead of hanging if main's loop never ends.
	 */
	@Test(timeout = 10000)
	public void digitalInMainEndsWhenBothInputsReadOne() throws Exception {
		setPin("gpio8", 1);
		setPin("gpio9", 1);

		DigitalIn.main(new String[0]);

		// The outputs mirrored the inputs, then went back to 0 before the loop ended.
		assertEquals("0", pin("gpio2"));
		assertEquals("0", pin("gpio3"));
	}
}
