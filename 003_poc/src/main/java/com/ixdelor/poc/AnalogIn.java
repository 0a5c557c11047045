/*
 * Converts one analog input channel into engineering units using a straight line from the raw
 * range to the engineering-unit range. It keeps the last 100 scaled values in a shared history
 * buffer, newest first. The constructor opens the pin unless the channel is 99. readScaled reads
 * the pin, while readScaledSim takes a raw value from the caller, and both go through the same
 * scaling and history path. main reads channel 0 forever, printing raw and scaled values every 500
 * ms.
 */
package com.ixdelor.poc;

import mraa.Aio;
import mraa.Platform;
import mraa.Result;
import mraa.mraa;

public class AnalogIn {

	/**
	 * Rolling buffer of the 100 most recent scaled readings, with index 0 the newest; slots not
	 * yet written stay 0.0.
	 */
	private double[] history = new double[100];
	
	private Aio aioPin;
	private int channel;
	private double lastValue;

	private double rawMin, rawMax;
	private double euMin, euMax;

	/**
	 * Channel 99 skips the platform check and never creates aioPin. Any other channel on a
	 * platform other than INTEL_EDISON_FAB_C ends the process with the invalid-platform result
	 * code.
	 */
	AnalogIn(int channel, double rawMin, double rawMax, double euMin, double euMax) {
		this.channel = channel;

		if (this.channel != 99) {
			Platform platform = mraa.getPlatformType();
			if (platform != Platform.INTEL_EDISON_FAB_C) {
				System.err.println("Error: This program can only be run on edison");
				System.exit(Result.ERROR_INVALID_PLATFORM.swigValue());
			}

			this.aioPin = new Aio(this.channel);
		}

		this.rawMax = rawMax;
		this.rawMin = rawMin;
		this.euMax = euMax;
		this.euMin = euMin;
	}

	public double getHistory(int pointIndex) {
		return history[pointIndex];
	}

	public long readRaw() {
		return this.aioPin.read();
	}

	public double readScaled() {
		// Slope and intercept map rawMin to euMin and rawMax to euMax. With main's values (0,
		// 1020, 0, 4.6), m ≈ 0.00451 and b = 0, so a raw 510 scales to 2.3.
		double m = (this.euMax - this.euMin) / (this.rawMax - this.rawMin);
		double b = this.euMax - m * this.rawMax;
		double pv = m * this.aioPin.read() + b;
		this.lastValue = pv;

		// Shifting from index 98 down to 0 moves each entry one slot older before it is
		// overwritten, and the oldest value at 99 is dropped.
		for (int i = 98; i >= 0; i--) {
			this.history[i + 1] = this.history[i];
		}
		this.history[0] = this.lastValue; // returns the calculated value in
											// engineering units

		return pv;
	}
	
	public double readScaledSim(double simRaw) {
		double m = (this.euMax - this.euMin) / (this.rawMax - this.rawMin);
		double b = this.euMax - m * this.rawMax;
		double pv = m * simRaw + b;
		this.lastValue = pv;

		for (int i = 98; i >= 0; i--) {
			this.history[i + 1] = this.history[i];
		}
		this.history[0] = this.lastValue; // returns the calculated value in
											// engineering units

		return pv;
	}

	public static void main(String[] args) {
		System.out.println("Testing Analog Inputs Inputs...");

		boolean forceEnd = false;

		AnalogIn testIn0 = new AnalogIn(0, 0.0, 1020.0, 0.0, 4.6);

		do {

			try {
				System.out.println("Raw = " + testIn0.readRaw());
				System.out.println("Scaled = " + testIn0.readScaled());

				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		} while (!forceEnd);

	}

}
