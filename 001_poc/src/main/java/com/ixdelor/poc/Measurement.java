/*
 * Keeps running statistics for one named analog value. Each update call moves the old reading into
 * lastValue and updates the mean, sum and daily extremes. It also writes a snapshot through
 * Database.newMeasurement when the value has moved more than sendDelta, or more than sendTimeDelta
 * seconds have passed. endOfDay writes a daily summary, pushes the total and average into 30-slot
 * histories and resets the daily figures, so later updates start a fresh day.
 */
package com.ixdelor.poc;

public class Measurement { //This class is used to store any non-scanned analog value
	private String tagName;
	
	private double currentValue;
	private double lastValue;
	private double average;
	private double total;
	private double dailyMax;
	private double dailyMin;
	
	/**
	 * Index 0 holds the most recent day; endOfDay shifts older days up and drops the one in slot
	 * 29.
	 */
	private double[] totalHistory = new double[30];
	private double[] averageHistory = new double[30];
	
	private long numMeasurements;
	
	private boolean storeInDatabase;
	
	private double lastSentValue;
	/**
	 * Smallest change from lastSentValue that triggers a database write.
	 */
	private double sendDelta;
	
	private Database db;
	
	private long lastSentTimestamp;
	/**
	 * Seconds; update multiplies this by 1000 to compare it with millisecond timestamps.
	 */
	private long sendTimeDelta;
	
	Measurement(String tagName, boolean storeInDatabase, Database db, double sendDelta, long sendTimeDelta) {
		this.tagName = tagName;
		average = 0;
		total = 0;
		numMeasurements = 0;
		// Limits start at the opposite extremes so the first update replaces both.
		dailyMax = -Double.MAX_VALUE;
		dailyMin = Double.MAX_VALUE;
		this.storeInDatabase = storeInDatabase;
		this.db = db;
		this.sendDelta = sendDelta;
		this.lastSentValue = 0;
		this.sendTimeDelta = sendTimeDelta;
	}
	
	//Without database and delta send
	Measurement(String tagName, boolean storeInDatabase) {
		// db, sendDelta and sendTimeDelta keep Java defaults here, null and zero.
		this.tagName = tagName;
		average = 0;
		total = 0;
		numMeasurements = 0;
		dailyMax = -Double.MAX_VALUE;
		dailyMin = Double.MAX_VALUE;
		this.storeInDatabase = storeInDatabase;
	}
	
	//Getters
	public double getCurrentValue() {
		return currentValue;
	}
	public double getLastValue() {
		return lastValue;
	}
	public double getAverage() {
		return average;
	}
	public double getTotal() {
		return total;
	}
	public long getNumMeasurements() {
		return numMeasurements;
	}
	public String getTagName() {
		return tagName;
	}
	public double getDailyMax() {
		return dailyMax;
	}
	public double getDailyMin() {
		return dailyMin;
	}
	
	//Methods
	public void update(double value) { //Update average, max, and min, store to mongoDB if requested
		long currentTimestamp = System.currentTimeMillis();
		// lastValue takes the previous reading before currentValue is overwritten. The mean below
		// updates without keeping past readings: old * (n-1)/n + value/n. For example, a mean of 4
		// after one reading and a new value of 10 give 4*0.5 + 10/2 = 7.
		lastValue = currentValue;
		currentValue = value;
		//Update number of measurements
		numMeasurements++;
		//Update average
		average = (average * (((float)numMeasurements - 1)/numMeasurements)) + (currentValue / (float) numMeasurements);
		//Update total
		total += value;
		//Check limits
		dailyMax = Math.max(dailyMax, currentValue);
		dailyMin = Math.min(dailyMin, currentValue);
		//Possibly store to mongoDB
		if (this.storeInDatabase && (Math.abs(currentValue - lastSentValue) > sendDelta || currentTimestamp - lastSentTimestamp > (sendTimeDelta * 1000))) {
			// Writes when the change since the last sent value exceeds sendDelta or when more than
			// sendTimeDelta seconds have passed; because lastSentTimestamp starts at zero, the
			// time test passes on the first update for any ordinary sendTimeDelta.
			db.newMeasurement(this);
			lastSentValue = currentValue;
			lastSentTimestamp = currentTimestamp;
		}
	}
	
	public void endOfDay() {
		//Save total, average, min, max to history spots
		if (this.storeInDatabase) {
			// The summary is written before the reset so the document carries the day's figures.
			db.newDailyTotal(this);
		}
		// Copying from the top down moves each value before it can be overwritten; the old value
		// in slot 29 is discarded.
		for (int i = 28; i>=0; i--) {
			//Shift data
			totalHistory[i+1] = totalHistory[i];
			averageHistory[i+1] = averageHistory[i];
		}
		totalHistory[0] = total;
		averageHistory[0] = average;
		//Reset max/min daily
		total = 0;
		average = 0;
		// Zeroing the count restarts the running mean, while lastValue and currentValue carry over
		// into the new day.
		numMeasurements = 0;
		dailyMax = -Double.MAX_VALUE;
		dailyMin = Double.MAX_VALUE;
	}
}
