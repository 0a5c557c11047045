/*
 * Stores cards and measurements as documents in a MongoDB database named poc and reads back stroke
 * numbers. Field initializers open the client, so constructing a Database connects, and close must
 * be called to release it. Cards are saved as a stroke number plus four arrays trimmed to the used
 * point count; measurements and daily totals go to separate collections with a local-time text
 * timestamp. Every insert method returns the collection's document count after inserting, not an
 * id.
 */
package com.ixdelor.poc;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bson.Document;

public class Database {
    
    private String pocDatabase = "poc";
    /**
     * The no-argument client uses the driver's default host and port.
     */
    private MongoClient mongoClient = new MongoClient();
    private MongoDatabase database = mongoClient.getDatabase(pocDatabase);
    
    Database() {
    }
    
    public long getLastStrokeNum() {
        MongoCollection<Document> collection = database.getCollection("cards");
        // Scans every card document to find the largest strokeNumber; an empty collection returns
        // 0.
        MongoCursor<Document> cursor = collection.find().iterator();
        long lastStroke = 0;

        try {
            while (cursor.hasNext()) {
                // The cast assumes strokeNumber was stored as a 64-bit integer, as newCard does
                // through the long getter.
                long docStroke = (long)cursor.next().get("strokeNumber");
                if (docStroke > lastStroke) {
                    lastStroke = docStroke;
                }
            }
        } finally {
            cursor.close();
        }
        return lastStroke;
    }
    
    public long newCard(Card inpCard) {
        MongoCollection<Document> collection = database.getCollection("cards");
        List<Double> s_p = new ArrayList<>();
        List<Double> s_l = new ArrayList<>();
        List<Double> d_p = new ArrayList<>();
        List<Double> d_l = new ArrayList<>();
        
        int numPointsScan = inpCard.getNumPointsUsed();
        double[] sp = inpCard.getSurfacePosition(); 
        double[] sl = inpCard.getSurfaceLoad(); 
        double[] dp = inpCard.getDownholePosition(); 
        double[] dl = inpCard.getDownholeLoad(); 
        
        // Copies only the used prefix, so unused trailing zeros in the 1500-slot arrays never
        // reach the database.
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
        // Counts every document in the collection after the insert, so the result is a total, not
        // this card's position.
        return collection.count();
    }
    
    public void close() {
        mongoClient.close();
    }
    
    public long newMeasurement(Measurement inpMeasurement) {
        // Timestamp is the local time of insertion as text, such as
        // year-month-day_hour-minute-second, which sorts chronologically as a string.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String date = df.format(new Date());
        MongoCollection<Document> collection = database.getCollection("measurements");
        Document doc = new Document("tagname", inpMeasurement.getTagName())
                        .append("currentValue", inpMeasurement.getCurrentValue())
                        .append("lastValue", inpMeasurement.getLastValue())
                        .append("timestamp", date);
        collection.insertOne(doc);
        return collection.count();
    }
    
    /**
     * Same shape as newMeasurement, adding the daily maximum, minimum, average and total, written
     * to the gaugeOffData collection.
     */
    public long newDailyTotal(Measurement inpMeasurement) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String date = df.format(new Date());
        MongoCollection<Document> collection = database.getCollection("gaugeOffData");
        Document doc = new Document("tagname", inpMeasurement.getTagName())
                        .append("currentValue", inpMeasurement.getCurrentValue())
                        .append("maxDailyValue", inpMeasurement.getDailyMax())
                        .append("minDailyValue", inpMeasurement.getDailyMin())
                        .append("dailyAverage", inpMeasurement.getAverage())
                        .append("dailyTotal", inpMeasurement.getTotal())
                        .append("timestamp", date);   
        collection.insertOne(doc);
        return collection.count();
    }
}
