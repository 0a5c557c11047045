package com.ixdelor.poc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Surface samples for Well.eval(int), read from a text file with one "position,load" line a
 * sample, raw values as AnalogIn scales them. A file that can't be read is reported and leaves
 * no samples.
 */
public class Simulation {

	private List<Double> position = new ArrayList<>();
	private List<Double> load = new ArrayList<>();

	Simulation(String simFileName) {
		try {
			for (String line : Files.readAllLines(Paths.get(simFileName))) {
				String[] values = line.split(",");
				position.add(Double.parseDouble(values[0]));
				load.add(Double.parseDouble(values[1]));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public double getPositionAtIndex(int i) {
		return position.get(i);
	}

	public double getLoadAtIndex(int i) {
		return load.get(i);
	}

	public int getNumPoints() {
		return position.size();
	}
}
