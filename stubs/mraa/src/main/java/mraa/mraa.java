/*
 * Stand-in for the Edison board's I/O library (module functions), not the library itself: the
 * board can't be had here. The system property mraa.pins names a folder of pins, each a small
 * text file (aio0, gpio8, ...) holding its value. With the property set the board reports
 * INTEL_EDISON_FAB_C; without it another platform, so the callers' own platform check refuses.
 */
package mraa;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class mraa {

	public static Platform getPlatformType() {
		return System.getProperty("mraa.pins") == null ? Platform.UNKNOWN_PLATFORM : Platform.INTEL_EDISON_FAB_C;
	}

	/** The number held in the pin's file, 0 where there is none. */
	static int readPin(String pin) {
		try {
			String text = new String(Files.readAllBytes(pinFile(pin))).trim();
			return text.isEmpty() ? 0 : Integer.parseInt(text);
		} catch (NoSuchFileException e) {
			return 0;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static void writePin(String pin, int value) {
		try {
			Files.write(pinFile(pin), Integer.toString(value).getBytes());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static Path pinFile(String pin) {
		return Paths.get(System.getProperty("mraa.pins"), pin);
	}
}
