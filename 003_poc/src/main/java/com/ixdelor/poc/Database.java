/*
 * Stores stroke cards in the "cards" collection of the MongoDB database "poc" through a client
 * made with the driver's default constructor. newCard writes the stroke number and the four used
 * point arrays as one document and returns the collection's document count. getLastStrokeNum scans
 * every document for the highest strokeNumber. close releases the client, after which neither
 * method can use it.
 */
package com.ixdelor.poc;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

public class Database {

	private String pocDatabase = "poc";
	private MongoClient mongoClient = new MongoClient();
	private MongoDatabase database;

	Database() {
		
		this.database = mongoClient.getDatabase(pocDatabase);
		
	}
	
	/**
	 * Reads every document rather than querying for a maximum, and returns 0 when the collection
	 * is empty or all stroke numbers are 0 or lower.
	 */
	public long getLastStrokeNum() {
		
		MongoCollection<Document> collection = database.getCollection("cards");
		
		MongoCursor<Document> cursor = collection.find().iterator();
		
		long docStroke;
		long lastStroke = 0;
		
		try {
			while (cursor.hasNext()) {

				Document doc = cursor.next();
				
				// The cast relies on strokeNumber being stored as a long, which newCard does
				// through getStrokeNumber.
				docStroke = (long) doc.get("strokeNumber");
				if(docStroke > lastStroke) lastStroke = docStroke;
			}
		} finally {
			// The cursor is closed even if reading or casting a document throws.
			cursor.close();
		}
		
		return lastStroke;
		
	}
	
	public long newCard(Card inpCard) {
		MongoCollection<Document> collection = database.getCollection("cards");

		List<Double> s_p = new ArrayList<Double>(),
				s_l = new ArrayList<Double>(),
				d_p = new ArrayList<Double>(), 
				d_l = new ArrayList<Double>();
		
		int numPointsScan = inpCard.getNumPointsUsed();
		
		double[] sp = inpCard.getSurfacePosition(),
				sl = inpCard.getSurfaceLoad(),
				dp = inpCard.getDownholePosition(),
				dl = inpCard.getDownholeLoad();
		
		// Only the first numPointsUsed entries are copied, so unused array capacity is not stored.
		for(int i=0; i<numPointsScan; i++){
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

		return collection.count();
	}
	
	public void close() {
		mongoClient.close();		
	}
	
}
