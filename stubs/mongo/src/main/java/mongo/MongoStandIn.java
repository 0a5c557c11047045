/*
 * Stand-in for a MongoDB server, not MongoDB itself: mongo-java-server with its memory backend on
 * the driver's default address, 127.0.0.1:27017. The data lasts while it runs.
 */
package mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {

	/** Binds a new server; tests start it in-process and shut it down. */
	public static MongoServer start() {
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", 27017);
		return server;
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("MongoDB stand-in listening on 127.0.0.1:27017; stop it with Ctrl-C");
		Thread.currentThread().join();
	}
}
