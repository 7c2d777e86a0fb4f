package net.evsavo.datasource.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

import net.evsavo.datasource.OrderReport;
import net.evsavo.env.DataConnectionException;

import org.junit.jupiter.api.Test;

/**
 * MongoDB (mongo-java-server on 127.0.0.1) fills the order report. The source signs in with the URI's user
 * (db.authenticate, SCRAM-SHA-1), which mongo-java-server does not serve: the backend here answers it for one user.
 */
class MongoDBDataSourceTest {
    /** An in-memory backend that also answers the SCRAM-SHA-1 sign-in of user "reporter", password "secret". */
    static class SignInBackend extends MemoryBackend {
        final byte[] salt = "order-salt".getBytes(StandardCharsets.US_ASCII);
        String clientFirst;
        String serverFirst;

        static byte[] hmac(byte[] key, String text) throws Exception {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        }

        static Map<String, String> fields(String message) {
            Map<String, String> m = new HashMap<>();
            for (String part : message.split(","))
                m.put(part.substring(0, 1), part.substring(2));
            return m;
        }

        static Document reply(boolean done, String payload) {
            return new Document("conversationId", 1).append("done", done)
                    .append("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8))).append("ok", 1);
        }

        @Override
        public Document handleCommand(Channel channel, String db, String command, Document query) {
            if (!command.startsWith("sasl"))
                return super.handleCommand(channel, db, command, query);
            try {
                String payload = new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
                if (command.equals("saslStart")) {
                    clientFirst = payload.substring(3);
                    serverFirst = "r=" + fields(clientFirst).get("r") + "server,s=" + Base64.getEncoder().encodeToString(salt) + ",i=4096";
                    return reply(false, serverFirst);
                }
                if (!payload.contains(",p="))
                    return reply(true, "");
                String authMessage = clientFirst + "," + serverFirst + "," + payload.substring(0, payload.indexOf(",p="));
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest("reporter:mongo:secret".getBytes(StandardCharsets.UTF_8)))
                    hex.append(String.format("%02x", b));
                byte[] salted = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                        .generateSecret(new PBEKeySpec(hex.toString().toCharArray(), salt, 4096, 160)).getEncoded();
                byte[] storedKey = MessageDigest.getInstance("SHA-1").digest(hmac(salted, "Client Key"));
                byte[] proof = Base64.getDecoder().decode(fields(payload).get("p"));
                byte[] signature = hmac(storedKey, authMessage);
                for (int i = 0; i < proof.length; i++)
                    proof[i] ^= signature[i];
                if (!fields(clientFirst).get("n").equals("reporter") || !Arrays.equals(MessageDigest.getInstance("SHA-1").digest(proof), storedKey))
                    return new Document("ok", 0).append("errmsg", "Authentication failed.").append("code", 18);
                return reply(false, "v=" + Base64.getEncoder().encodeToString(hmac(hmac(salted, "Server Key"), authMessage)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    void fillsTheOrderReport() throws Exception {
        MongoServer server = new MongoServer(new SignInBackend());
        server.bind("127.0.0.1", 0);
        int port = server.getLocalAddress().getPort();
        try {
            MongoClient client = new MongoClient("127.0.0.1", port);
            DB db = client.getDB("shop");
            db.getCollection("customers").insert(new BasicDBObject("name", "Ada Lovelace"));
            db.getCollection("items").insert(new BasicDBObject("name", "Pen").append("price", 1.50).append("n", 1));
            db.getCollection("items").insert(new BasicDBObject("name", "Ink").append("price", 4.25).append("n", 2));
            db.getCollection("items").insert(new BasicDBObject("name", "Paper").append("price", 3.00).append("n", 3));
            client.close();

            MongoDBDataSource source = new MongoDBDataSource("mongodb://reporter:secret@127.0.0.1:" + port + "/shop");
            assertEquals(List.of("Customer: Ada Lovelace", "Item 1: Pen costs 1.5", "Item 2: Ink costs 4.25", "Item 3: Paper costs 3.0",
                    "An item over 4"), OrderReport.lines("order-mongo.rtf", source));
            DataConnectionException e = assertThrows(DataConnectionException.class,
                    () -> new MongoDBDataSource("mongodb://reporter:wrong@127.0.0.1:" + port + "/shop"));
            assertTrue(e.getMessage().startsWith("Error in connection string!"), e.getMessage());
        } finally {
            server.shutdownNow();
        }
    }

    @Test
    void connectsWithoutCredentials() throws Exception {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", 0);
        int port = server.getLocalAddress().getPort();
        try {
            MongoClient client = new MongoClient("127.0.0.1", port);
            client.getDB("shop").getCollection("customers").insert(new BasicDBObject("name", "Ada Lovelace"));
            client.close();
            assertEquals(List.of("Ada Lovelace"), OrderReport.lines(OrderReport.rtf("<wr:out select=\"db.customers.find({}, {name: 1})\"/>"),
                    new MongoDBDataSource("mongodb://127.0.0.1:" + port + "/shop")));
        } finally {
            server.shutdownNow();
        }
    }
}
