package com.ixdelor.poc;

import mraa.Dir;
import mraa.Gpio;
import mraa.Platform;
import mraa.Result;
import mraa.mraa;

/**
 * Reads one GPIO input pin, set to input direction at construction unless the channel is 99. read
 * caches each pin value in lastValue. For channel 99 it returns that cached value, which stays 0.
 * main copies channels 8 and 9 to DigitalOut channels 2 and 3 and loops until both inputs read 1.
 */
public class DigitalIn {
	private Gpio gpioPin;
	private int channel;
	private int lastValue;

	DigitalIn(int channel) {
		this.channel = channel;

		// Any channel other than 99 on a platform other than INTEL_EDISON_FAB_C ends the process
		// with the invalid-platform result code.
		if (this.channel != 99) {
			Platform platform = mraa.getPlatformType();
			if (platform != Platform.INTEL_EDISON_FAB_C) {
				System.err
						.println("Error: This program can only be run on edison");
				System.exit(Result.ERROR_INVALID_PLATFORM.swigValue());
			}

			this.gpioPin = new Gpio(this.channel);
			this.gpioPin.dir(Dir.DIR_IN);
		}
	}

	public int read() {

		if (this.channel != 99) {
			this.lastValue = this.gpioPin.read();
		}
		return this.lastValue;
	}

	public static void main(String[] args) {
		System.out
				.println("Testing Digital Inputs. Script will loop until ch8 and ch9 both equal 1");

		boolean forceEnd = false;

		DigitalIn testIn8 = new DigitalIn(8);
		DigitalIn testIn9 = new DigitalIn(9);

		DigitalOut testOut2 = new DigitalOut(2, 0);
		DigitalOut testOut3 = new DigitalOut(3, 0);

		do {

			int in8val = testIn8.read();
			int in9val = testIn9.read();

			testOut2.write(in8val);
			testOut3.write(in9val);

			if (in8val == 1 && in9val == 1) {
				forceEnd = true;
			}

			// Both outputs are written with 0 right after the mirrored values on every pass,
			// including the last one.
			testOut2.write(0);
			testOut3.write(0);

		} while (!forceEnd);

	}
}
