/*
 * Runs ZaveDownloadManager against a local HTTP server and checks what its listener reports and
 * what it leaves on disk. The server's answer depends on the end of the path: a whole file, a
 * small part, a slow stream for cancelling, or a 404. Each test registers a recorder that appends
 * one string per callback to _events and starts a download with getZave. It then idles the main
 * looper in waitForEnd until the last event ends the download.
 */
package com.ralvavan.utils.zave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ralvavan.framework.utils.net.exceptions.HttpException;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TasksManagerProxy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZaveDownloadManagerTest {

    private HttpServer _server;
    private String _baseUrl;
    private final byte[] _source = new byte[200000];
    private final List<String> _events = new ArrayList<>();
    private Exception _exception;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < _source.length; i++) {
            // i * 31 cast to byte gives a repeating, non-constant pattern, so bytes written at a
            // wrong offset fail the array comparison.
            _source[i] = (byte) (i * 31);
        }
        // Port 0 lets the system pick a free port; _baseUrl reads it back once the server has
        // started.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (path.endsWith("slow.pdf")) {
                    // Announces 100 copies of the source, 20,000,000 bytes, and sends one copy
                    // every 50 ms, about five seconds in all, so a cancel can land mid-download.
                    exchange.sendResponseHeaders(200, _source.length * 100L);
                    OutputStream out = exchange.getResponseBody();
                    // A write that fails because the client closed the connection ends the loop
                    // without an error.
                    try {
                        for (int i = 0; i < 100; i++) {
                            out.write(_source);
                            out.flush();
                            Thread.sleep(50);
                        }
                    } catch (IOException | InterruptedException e) {
                        // the client went away
                    }
                    exchange.close();
                    return;
                }
                byte[] body = path.endsWith("issue.pdf") ? _source : path.endsWith("part1.jpg") ? new byte[] {1, 2, 3} : null;
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
                exchange.close();
            }
        });
        _server.start();
        _baseUrl = "http://127.0.0.1:" + _server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        _server.stop(0);
    }

    private ZaveDownloadManager.ZaveDownloadManagerListener recorder() {
        return new ZaveDownloadManager.ZaveDownloadManagerListener() {
            @Override
            public void onProgressChanged(String zaveId, HashMap<String, Object> tags, int globalProgress, int firstPartProgress) {
                _events.add("progress " + globalProgress + " " + firstPartProgress);
            }

            @Override
            public void onFirstPartCompleted(String zaveId, HashMap<String, Object> tags, boolean hasMultiplePart) {
                _events.add("first " + hasMultiplePart);
            }

            @Override
            public void onCompleted(String zaveId, HashMap<String, Object> tags) {
                // Reads issueId from the tags, so the event names the userInfo given to getZave;
                // tags without that key print null.
                _events.add("completed " + tags.get("issueId"));
            }

            @Override
            public void onCanceled(String zaveId, HashMap<String, Object> tags) {
                _events.add("canceled");
            }

            @Override
            public void onExceptionOccurred(String zaveId, HashMap<String, Object> tags, Exception e) {
                _exception = e;
                _events.add("exception");
            }
        };
    }

    /**
     * Runs up to 500 rounds, each idling the main looper so callbacks posted there reach the
     * recorder, then sleeping 10 ms. It returns on completed, exception or canceled. After the
     * last round it returns without a sign, and the assertions that follow fail.
     */
    private void waitForEnd() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String last = _events.isEmpty() ? "" : _events.get(_events.size() - 1);
            if (last.startsWith("completed") || last.equals("exception") || last.equals("canceled")) {
                return;
            }
            Thread.sleep(10);
        }
    }

    @Test
    public void multipartZaveIsDownloadedWithProgressFirstPartAndCompletion() throws Exception {
        ZaveDownloadManager manager = ZaveDownloadManager.getInstance(RuntimeEnvironment.getApplication());
        manager.addListener(recorder());
        HashMap<String, Object> userInfo = new HashMap<>();
        userInfo.put("issueId", "42");

        // One MULTIPART zave: the main file issue.pdf plus a single part part1.jpg, with issueId
        // 42 in the userInfo.
        manager.getZave(RuntimeEnvironment.getApplication(), "42-content", _baseUrl + "issue.pdf", null, null,
                ZaveDownloadManager.ZaveType.MULTIPART, null, null,
                Collections.singletonList(new ZavePart(_baseUrl + "part1.jpg", null)), userInfo);
        // A task id above zero exists as soon as getZave returns.
        assertTrue(manager.getDownloadTaskIdForZaveId("42-content") > 0);
        waitForEnd();

        assertEquals("completed 42", _events.get(_events.size() - 1));
        assertTrue(_events.contains("first true"));
        assertTrue(_events.indexOf("first true") < _events.size() - 1);
        assertTrue(_events.get(0).startsWith("progress"));
        assertTrue(manager.isDownloaded("42-content"));
        assertEquals(100, manager.getGlobalProgress("42-content"));
        assertEquals(-1, manager.getDownloadTaskIdForZaveId("42-content"));
        File directory = new File(manager.getFinalDestPath("42-content"));
        // Each file is stored under the zave's final path with the name taken from its URL, byte
        // for byte as served.
        assertArrayEquals(_source, Files.readAllBytes(new File(directory, "issue.pdf").toPath()));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(directory, "part1.jpg").toPath()));
    }

    @Test
    public void downloadCancelledThroughItsTaskIsReportedAndRemoved() throws Exception {
        ZaveDownloadManager manager = ZaveDownloadManager.getInstance(RuntimeEnvironment.getApplication());
        manager.addListener(recorder());
        manager.getZave(RuntimeEnvironment.getApplication(), "9-content", _baseUrl + "slow.pdf", null, null,
                ZaveDownloadManager.ZaveType.SINGLEPART, null, null, null, new HashMap<String, Object>());
        // Waits, up to 500 rounds, for a progress event with both values at 1, so bytes are
        // flowing before the cancel.
        for (int i = 0; i < 500 && !_events.contains("progress 1 1"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // The download is cancelled through the tasks manager, found by the task id the manager
        // reported, and not through ZaveDownloadManager itself.
        TasksManagerProxy.getInstance(RuntimeEnvironment.getApplication()).find(manager.getDownloadTaskIdForZaveId("9-content"),
                new TasksManagerProxy.SearchTaskRequestListener() {
                    @Override
                    public void onTaskRequestReturned(Task<?, ?, ?> task) {
                        task.head().cancel(false);
                    }
                });
        waitForEnd();

        assertEquals("canceled", _events.get(_events.size() - 1));
        assertFalse(manager.isDownloaded("9-content"));
        // Nothing of a cancelled download is kept: the zave counts as not downloaded and its final
        // folder does not exist.
        assertFalse(new File(manager.getFinalDestPath("9-content")).exists());
    }

    @Test
    public void httpErrorIsReportedAsAnExceptionAndNothingIsKept() throws Exception {
        ZaveDownloadManager manager = ZaveDownloadManager.getInstance(RuntimeEnvironment.getApplication());
        manager.addListener(recorder());

        manager.getZave(RuntimeEnvironment.getApplication(), "7-preview", _baseUrl + "missing.pdf", null, null,
                ZaveDownloadManager.ZaveType.SINGLEPART, null, null, null, new HashMap<String, Object>());
        waitForEnd();

        assertEquals("exception", _events.get(_events.size() - 1));
        // The server's 404 reaches the listener as an HttpException carrying the status code.
        assertEquals(404, ((HttpException) _exception).getStatusCode());
        assertFalse(manager.isDownloaded("7-preview"));
        assertFalse(new File(manager.getFinalDestPath("7-preview")).exists());
    }
}
