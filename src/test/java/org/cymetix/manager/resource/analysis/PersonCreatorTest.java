/*
 * Runs Person Creator against a local HTTP server that serves both the biography page and the chat
 * completion endpoint, then checks the request sent and the factoids produced. The other tests
 * call the static normalizeDialogJson directly on sample answers and check the object it builds or
 * the error it throws. The first test binds port 11434 and switches the default text service to
 * Ollama, restoring the previous policy and stopping the server in finally; binding fails if that
 * port is already in use.
 */
package org.cymetix.manager.resource.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Person Creator drafts location factoids from a biography through the default AI service, and
 * its dialog normalizing shapes the answers that Dialog Creator keeps.
 */
class PersonCreatorTest {

    /**
     * Served at /wiki/Jane_Doe and expected again inside the chat request.
     */
    private static final String BIOGRAPHY = "Jane Doe was born in Paris in 1820. She later went to war.";

    /**
     * The local Ollama service answers on this machine; a test server takes its port and answers
     * the chat request with location records, and also serves the biography page.
     */
    @Test
    void biographyBecomesLocationFactoids() throws Exception {
        // The JSON array is wrapped in prose and a json fence; the bornAt place record should
        // become a factoid, and the participatedIn event record should not.
        String records = """
                Here are the records:
                ```json
                [{"subject": "Jane_Doe", "relation": "bornAt", "target": "Paris", "targetType": "place",
                  "evidence": "Jane Doe was born in Paris in 1820", "date": "1820", "datePrecision": "year"},
                 {"subject": "Jane Doe", "relation": "participatedIn", "target": "War", "targetType": "event",
                  "evidence": "She later went to war"}]
                ```""";
        CopyOnWriteArrayList<String> chatRequests = new CopyOnWriteArrayList<>();
        // A backlog of 0 leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(11434), 0);
        server.createContext("/", exchange -> {
            // The body is read on every path, but only chat requests keep it.
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/wiki/Jane_Doe")) {
                respond(exchange, 200, "text/plain", BIOGRAPHY);
            } else if (path.equals("/v1/chat/completions")) {
                chatRequests.add(body);
                // A minimal chat completion with one choice whose message content is the records
                // text.
                respond(exchange, 200, "application/json", Json.createObjectBuilder()
                        .add("id", "chat-1").add("object", "chat.completion").add("created", 0).add("model", "llama3.2")
                        .add("choices", Json.createArrayBuilder().add(Json.createObjectBuilder()
                                .add("index", 0).add("finish_reason", "stop")
                                .add("message", Json.createObjectBuilder().add("role", "assistant").add("content", records))))
                        .build().toString());
            } else {
                respond(exchange, 404, "text/plain", "not found");
            }
        });
        server.start();
        // Saved before switching, so the finally block can put it back.
        AIService.DefaultTextServiceProvider previous = AIService.DefaultTextService.policy();
        AIService.DefaultTextService.policy(AIService.DefaultTextServiceProvider.OLLAMA);
        try {
            PersonCreator creator = new PersonCreator(() -> null, () -> null);
            creator.config();
            creator.personField.setText("Jane Doe");
            creator.wikipediaField.setText("http://localhost:11434/wiki/Jane_Doe");
            // perform starts the work on activeWorker; join waits up to 60 seconds, and the empty
            // invokeAndWait lets queued UI updates finish before the fields are read.
            creator.perform();
            creator.activeWorker.join(60_000);
            SwingUtilities.invokeAndWait(() -> { });

            // The page fetch goes to /wiki, so exactly one request reaches the chat endpoint.
            assertEquals(1, chatRequests.size());
            assertTrue(chatRequests.get(0).contains("Jane Doe was born in Paris"), "the biography is attached");
            assertTrue(chatRequests.get(0).contains("location evidence records"), "the location instructions are sent");
            String xml = creator.factoidArea.getText();
            assertTrue(xml.contains("object=\"Jane Doe\""), xml);
            assertTrue(xml.contains("[Location] has location = [Paris]"), xml);
            // The event record for War gives no location factoid.
            assertTrue(!xml.contains("[War]"), xml);
            assertTrue(creator.statusLabel.getText().startsWith("1 location factoid(s); 1 location claim(s)"),
                    creator.statusLabel.getText());
        } finally {
            AIService.DefaultTextService.policy(previous);
            server.stop(0);
        }
    }

    @Test
    void fencedArrayAnswerBecomesADialogObject() {
        // Prose and a fence surround a bare array; provider and model come from the arguments, not
        // from the answer.
        String normalized = PersonCreator.normalizeDialogJson(
                "Sure!\n```json\n[{\"question\": \"Who are you?\", \"response\": \"A reenactor.\"}]\n```\n",
                "Ollama", "llama3.2");

        JsonObject root = Json.createReader(new StringReader(normalized)).readObject();
        assertEquals("Ollama", root.getString("provider"));
        assertEquals("llama3.2", root.getString("model"));
        assertEquals("Who are you?", root.getJsonArray("dialog").getJsonObject(0).getString("question"));
        // An object root is what the upload accepts.
        assertNull(ChatDialogCreator.validateDialogJsonForUpload(normalized));
    }

    @Test
    void objectAnswerKeepsItsOwnKeysButNotItsProvider() {
        String normalized = PersonCreator.normalizeDialogJson(
                "{\"title\": \"Interview\", \"provider\": \"someone\", \"dialog\": []}", "OpenAI", "gpt-5.4-nano");

        JsonObject root = Json.createReader(new StringReader(normalized)).readObject();
        assertEquals("Interview", root.getString("title"));
        assertEquals("OpenAI", root.getString("provider"));
        assertTrue(root.getJsonArray("dialog").isEmpty());
    }

    @Test
    void answerWithoutDialogIsRejected() {
        // Three rejected cases: an object with no dialog, plain prose, and a truncated array.
        assertThrows(IllegalArgumentException.class, () -> PersonCreator.normalizeDialogJson("{\"answer\": 42}", "OpenAI", "m"));
        assertThrows(IllegalArgumentException.class, () -> PersonCreator.normalizeDialogJson("I can not help.", "OpenAI", "m"));
        assertThrows(IllegalArgumentException.class, () -> PersonCreator.normalizeDialogJson("[{\"question\": ", "OpenAI", "m"));
    }

    private static void respond(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        // The length sent is the UTF-8 byte count, not the character count, so multibyte text is
        // framed correctly; close then ends the exchange.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
