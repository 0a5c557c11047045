/*
 * Stores card point arrays and Measurement readings as documents in three collections of one
 * MongoDB database, and reads back the highest stored stroke number. The constructor opens a
 * single client that every method shares, so close should only be called after the last read or
 * write. Each insert method builds a Document from the getters of its input, inserts it, and
 * returns the collection's document count afterwards.
 */
package com.ixdelor.poc;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bson.Document;

public class Database {
	/**
	 * Name of the database the constructor opens; the cards, measurements and gaugeOffData
	 * collections all live in it.
	 */
	private String pocDatabase = "poc";
	private MongoClient mongoClient;
	private MongoDatabase database;
	
	/**
	 * The no-argument MongoClient connects to the driver's default host and port and holds its
	 * connections until close is called.
	 */
	Database() {
		//INIT
		mongoClient = new MongoClient();
		database = mongoClient.getDatabase(pocDatabase);
	}
	
	public long getLastStrokeNum() {
		MongoCollection<Document> collection = database.getCollection("cards");
		// Scans every card document and keeps the largest strokeNumber, so stored strokes 3, 7 and
		// 5 return 7, and an empty collection returns 0.
		MongoCursor<Document> cursor = collection.find().iterator();
		long docStroke;
		long lastStroke = 0;
		try {
		    while (cursor.hasNext()) {
		    	// The cast unboxes the stored value, so strokeNumber must come back as a Long; an
		    	// Integer or a missing field throws here.
		    	docStroke = (long) cursor.next().get("strokeNumber");
		    	if (docStroke > lastStroke) {
		    		lastStroke = docStroke;
		    	}
		    }
		} finally {
		    // Closing in finally releases the cursor even when a cast fails partway through the
		    // scan.
		    cursor.close();
		}
		return lastStroke;
	}
	
	public long newCard(Card inpCard) {
		MongoCollection<Document> collection = database.getCollection("cards");
		List<Double> s_p = new ArrayList<Double>();
		List<Double> s_l = new ArrayList<Double>();
		List<Double> d_p = new ArrayList<Double>();
		List<Double> d_l = new ArrayList<Double>();
		// Only the first numPointsUsed entries of each array are stored, so all four arrays need
		// at least that many elements; zero gives four empty lists.
		int numPointsScan = inpCard.getNumPointsUsed();
		double sp[] = inpCard.getSurfacePosition();
		double sl[] = inpCard.getSurfaceLoad();
		double dp[] = inpCard.getDownholePosition();
		double dl[] = inpCard.getDownholeLoad();
		for (int i = 0; i < numPointsScan; i++) {
			s_p.add(sp[i]);
			s_l.add(sl[i]);
			d_p.add(dp[i]);
			d_l.add(dl[i]);
		}
		Document doc = new Document("strokeNumber", inpCard.getStrokeNumber())
						.append("surface_position", s_p)
						.append("surface_load", s_l)
						.append("downhole_position", d_p)
						.append("downhole_load", d_l);
		collection.insertOne(doc);
		// Returns the number of documents now in the collection, not an identifier of the inserted
		// card.
		return collection.count();
	}
	
	public void close() {
		mongoClient.close();
	}
	
	public long newMeasurement(Measurement inpMeasurement) {
		// Local time at the call, with zero-padded fields from year down to seconds, so the
		// strings sort in time order.
		String df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
		MongoCollection<Document> collection = database.getCollection("measurements");
		Document doc = new Document("tagname", inpMeasurement.getTagName())
						.append("currentValue", inpMeasurement.getCurrentValue())
						.append("lastValue", inpMeasurement.getLastValue())
						.append("timestamp", df);
		collection.insertOne(doc);
		return collection.count();
	}
	
	public long newDailyTotal(Measurement inpMeasurement) {
		String df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
		// Daily summaries go to their own collection and carry the day's extremes, mean and sum as
		// they stand before endOfDay resets them.
		MongoCollection<Document> collection = database.getCollection("gaugeOffData");
		Document doc = new Document("tagname", inpMeasurement.getTagName())
						.append("currentValue", inpMeasurement.getCurrentValue())
						.append("maxDailyValue", inpMeasurement.getDailyMax())
						.append("minDailyValue", inpMeasurement.getDailyMin())
						.append("dailyAverage", inpMeasurement.getAverage())
						.append("dailyTotal", inpMeasurement.getTotal())
						.append("timestamp", df);
		collection.insertOne(doc);
		return collection.count();
	}
}
