/*
 * Serves a local HTTP server as the LRS on a free port and drives the controller only through
 * connectivity state and broadcasts. A statement handed over while the network reads disconnected
 * must not reach the server. Once the network is marked connected and a broadcast is sent, it must
 * arrive as a POST. The server refuses that first post with 503, and the test waits until the
 * statement reappears in the controller's saved queue. A second broadcast must then send it again
 * with Basic credentials.
 */
package com.ralvavan.library.tincan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A TinCan statement the quiz content hands over while offline stays queued, and is sent to the LRS once the
 * connection returns; one the LRS turns down stays queued for the next return.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebServerRequestControllerTest {

    @Test
    public void statementQueuedOfflineIsSentWhenTheConnectionReturns() throws Exception {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Counts posts so that only the first one is answered with 503.
        final AtomicInteger posts = new AtomicInteger();
        // Port 0 lets the system choose a free port, which the endpoint below reads back.
        HttpServer lrs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        lrs.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Records method and path, the Authorization header and the body as one string for
                // the test thread to poll.
                received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + "\n"
                        + exchange.getRequestHeaders().getFirst("Authorization") + "\n"
                        + IOUtils.toString(exchange.getRequestBody(), "UTF-8"));
                // the first statement is turned down
                exchange.sendResponseHeaders(posts.incrementAndGet() == 1 ? 503 : 200, -1);
                exchange.close();
            }
        });
        lrs.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The controller is built while the active network reports disconnected, so the
            // request below has to wait.
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
            WebServerRequestController controller = new WebServerRequestController(context);

            File statement = File.createTempFile("statement", ".json");
            FileUtils.writeStringToFile(statement, "{\"actor\":{\"name\":\"Ada\"},\"verb\":{\"id\":\"http://adlnet.gov/expapi/verbs/completed\"},"
                    + "\"object\":{\"id\":\"http://127.0.0.1/quiz/1\"}}", "UTF-8");
            String endpoint = "http://127.0.0.1:" + lrs.getAddress().getPort() + "/xapi/";
            // The map pairs the key quiz with the path of the file holding the statement JSON.
            controller.onRequestReceived(endpoint, "user", "pa,ss", Collections.singletonMap("quiz", statement.getAbsolutePath()));
            // Half a second with nothing received is taken to show that nothing is sent while
            // offline.
            assertEquals(null, received.poll(500, TimeUnit.MILLISECONDS));

            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // The test signals the return of the network only by this broadcast, which is
            // delivered when the main looper runs.
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();

            // A generous wait, because the post and its answer pass through the server's own
            // thread.
            String post = received.poll(10, TimeUnit.SECONDS);
            assertNotNull(post);
            assertTrue(post, post.startsWith("POST /xapi/statements"));
            assertTrue(post, post.contains("Ada"));

            // turned down: queued again, and sent when the connection returns again, with the password that holds a comma
            SharedPreferences queue = context.getSharedPreferences(WebServerRequestController.class.getSimpleName(), Context.MODE_PRIVATE);
            // Polls up to 400 rounds of 25 ms, about 10 s, for the refused statement to show up
            // again in the set the controller keeps in preferences named after its class. The main
            // looper runs each round so that the controller's callbacks can finish.
            for (int i = 0; i < 400 && queue.getStringSet("PREFERENCES_KEY_WEBSERVER_PULL", Collections.<String>emptySet()).isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            // The network is still connected, so this repeated broadcast must send the statement
            // that was queued again.
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            String again = received.poll(10, TimeUnit.SECONDS);
            assertNotNull(again);
            assertTrue(again, again.contains("Ada"));
            // The header must be Basic with the Base64 of user:pa,ss, which shows that the comma
            // in the password survives the queue.
            assertTrue(again, again.contains("Basic " + Base64.encodeToString("user:pa,ss".getBytes("UTF-8"), Base64.NO_WRAP)));
        } finally {
            // Stops the server at once, even when an assertion has failed.
            lrs.stop(0);
        }
    }
}
