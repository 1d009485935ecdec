/*
 * Drives ReaderActivity on an issue written into files/zaves/ZAVE_ID as a ZIP named source-1. The
 * ZIP holds a JSON document, a three-page PDF and three PNG thumbnails. Each test writes that
 * source, or a broken document, then starts the reader with an intent pointing at the folder.
 * settle() advances the main looper by 500 ms so layout and posted work finish. The tests check
 * page moves, thumbnail selection, bar visibility, bookmarks and the error dialog. The last test
 * also starts a backend on port 8080 and checks that a quiz answer posted to the reader's local
 * server reaches that backend as an xAPI statement.
 */
package com.ralvavan.dp.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskwidgets.KioskTestSession;
import com.ralvavan.dp.reader.engine.AveActionController;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.glasspane.DocumentThumbnailsBrowserBar;
import com.ralvavan.dp.reader.glasspane.DocumentThumbnailsBrowserView;
import com.ralvavan.dp.reader.glasspane.Glasspane;
import com.ralvavan.dp.reader.layoutelements.pdf.LEPDF;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.PDFTileView;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.annotations.service.implementation.AnnotationServiceImpl;
import com.ralvavan.stub.backend.PublisherBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The reader moves, bookmarks and reports errors in a downloaded issue (a ZIP source in its folder); its opening on the
 * backend's archive is in NextGenDetailActivityTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReaderActivityTest {

    /**
     * Names the issue folder, is passed as the "ZaveId" extra, and is the key under which
     * bookmarks are read back.
     */
    private static final String ZAVE_ID = "issue-1-source-1";

    /**
     * Two articles: a1 has page p1 (PDF page 0), and a2 has p2 and p3 (PDF pages 1 and 2, with p3
     * at 842×595). Menu item 1 carries an action that goes to page index 1 of article a2.
     */
    private static final String DOCUMENT = "{\"title\":\"Issue 1\",\"articles\":["
            + "{\"id\":\"a1\",\"title\":\"Cover\",\"pages\":[{\"id\":\"p1\",\"pdf\":\"pages.pdf\",\"pdfPage\":0,\"width\":595,\"height\":842,\"thumbnail\":\"thumbs/p1.png\"}]},"
            + "{\"id\":\"a2\",\"title\":\"Story\",\"pages\":["
            + "{\"id\":\"p2\",\"pdf\":\"pages.pdf\",\"pdfPage\":1,\"width\":595,\"height\":842,\"thumbnail\":\"thumbs/p2.png\"},"
            + "{\"id\":\"p3\",\"pdf\":\"pages.pdf\",\"pdfPage\":2,\"width\":842,\"height\":595,\"thumbnail\":\"thumbs/p3.png\"}]}],"
            + "\"menuBar\":[{\"type\":11},{\"type\":30,\"title\":\"Story end\",\"actions\":[{\"type\":801,\"articleId\":\"a2\",\"pageIndex\":1}]}]}";

    /**
     * Three pages. The page tree's MediaBox is 595×842, and page 5 0 R overrides it with 842×595,
     * matching p3's size in the document.
     */
    private static final String PDF = "%PDF-1.4\n"
            + "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
            + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R 5 0 R] /Count 3 /MediaBox [0 0 595 842] >> endobj\n"
            + "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n"
            + "4 0 obj << /Type /Page /Parent 2 0 R >> endobj\n"
            + "5 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 842 595] >> endobj\n"
            + "trailer << /Root 1 0 R >>\n%%EOF\n";

    private File _issueFolder;

    @Before
    public void setUp() throws IOException {
        Application application = RuntimeEnvironment.getApplication();
        // Guarded so that initialization happens only once across the tests run in the same
        // process.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(application);
        }
        _issueFolder = new File(application.getFilesDir(), "zaves/" + ZAVE_ID);
        _issueFolder.mkdirs();
    }

    /**
     * Writes the downloaded source: one ZIP file holding the document, the PDF and the thumbnails.
     */
    private void writeSource() throws IOException {
        writeSource(DOCUMENT);
    }

    private void writeSource(String document) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(_issueFolder, "source-1")));
        try {
            putEntry(zip, "document.json", document.getBytes("UTF-8"));
            // ISO-8859-1 turns each character of the PDF literal into exactly one byte.
            putEntry(zip, "pages.pdf", PDF.getBytes("ISO-8859-1"));
            for (int i = 1; i <= 3; i++) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // Three identical solid 60×80 bitmaps, stored as PNG under the names thumbs/p1.png
                // to thumbs/p3.png.
                Bitmap thumb = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
                thumb.eraseColor(0xFF3366CC);
                thumb.compress(Bitmap.CompressFormat.PNG, 100, png);
                putEntry(zip, "thumbs/p" + i + ".png", png.toByteArray());
            }
        } finally {
            zip.close();
        }
    }

    private static void putEntry(ZipOutputStream zip, String name, byte[] content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }

    /**
     * Runs the main looper until the layout passes and posted work are done.
     */
    private static void settle() {
        // Advances the main looper clock by 500 ms, so delayed tasks within that window also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private ReaderActivity startReader() {
        Map<String, Object> extras = new HashMap<>();
        extras.put("ZaveId", ZAVE_ID);
        Intent intent = ReaderActivity.createIntent(RuntimeEnvironment.getApplication(), _issueFolder.getAbsolutePath(), extras);
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        settle();
        return controller.get();
    }

    @Test
    public void pageTurnAndGoToPageActionMoveTheReader() throws IOException {
        writeSource();
        ReaderActivity activity = startReader();
        ReaderView readerView = activity.getReaderView();
        AveActionController actions = readerView.getAveActionController();

        // next page (-851): the first page of the second article
        actions.onAveActionHappened(null, new AveActionDescription(-851));
        // Article a1 has only one page, so the next page after article 0 page 0 is article 1 page
        // 0.
        assertEquals(1, readerView.getCurrentArticleIndex());
        assertEquals(0, readerView.getCurrentPageIndex());

        // menu item 1 goes to page 1 of article "a2"
        assertTrue(shadowOf(activity).clickMenuItem(1));
        settle();
        assertEquals(1, readerView.getCurrentArticleIndex());
        assertEquals(1, readerView.getCurrentPageIndex());
        // The current layout's first element is an LEPDF whose tile view shows PDF page 2. Its
        // width of 842 shows that the landscape MediaBox override was applied.
        assertEquals(842, ((PDFTileView) ((LEPDF) readerView.getCurrentLayoutContainer().getLayoutElements().get(0)).getTileView()).getPdfPageSize().width, 0.01);
    }

    @Test
    public void thumbnailsSelectThePageShownInDocumentOrder() throws IOException {
        // the cover article has two pages (p1, p2), the story one (p3)
        writeSource(DOCUMENT.replace("]},{\"id\":\"a2\",\"title\":\"Story\",\"pages\":[", ",")
                .replace("\"thumbs/p2.png\"},", "\"thumbs/p2.png\"}]},{\"id\":\"a2\",\"title\":\"Story\",\"pages\":["));
        ReaderActivity activity = startReader();
        DocumentThumbnailsBrowserView thumbnails = null;
        // Picks out the thumbnails browser among the glasspane bars. If none is present,
        // thumbnails stays null and the assertions throw.
        for (Glasspane.ToolbarController bar : activity.getGlasspane().getBars()) {
            if (bar instanceof DocumentThumbnailsBrowserBar) {
                thumbnails = ((DocumentThumbnailsBrowserBar) bar).getThumbnailsView();
            }
        }

        activity.getReaderView().goToPageInArticle(0, 1);
        settle();
        // The first value is the page's position across the whole document. Article 0 page 1 is
        // p2, giving 1, and article 1 page 0 is p3, giving 2.
        assertArrayEquals(new int[]{1, 0}, thumbnails.getSelectedItem());
        activity.getReaderView().goToPageInArticle(1, 0);
        settle();
        assertArrayEquals(new int[]{2, 0}, thumbnails.getSelectedItem());
    }

    @Test
    public void barsShownAgainWhileSlidingOutStayShown() throws IOException {
        writeSource();
        ReaderActivity activity = startReader();
        View thumbnails = null;
        for (Glasspane.ToolbarController bar : activity.getGlasspane().getBars()) {
            if (bar instanceof DocumentThumbnailsBrowserBar) {
                thumbnails = bar.getView();
            }
        }

        // two quick taps: the bars start sliding out, then are asked back before the slide ends
        activity.toggleReaderUI();
        // The second toggle comes before any looper time passes, so it arrives while the hide
        // animation is still running.
        activity.toggleReaderUI();
        settle();

        assertTrue(activity.getGlasspane().isVisible());
        assertEquals(View.VISIBLE, thumbnails.getVisibility());
    }

    @Test
    public void bookmarkFromTheToolbarIsListed() throws IOException {
        writeSource();
        ReaderActivity activity = startReader();

        // menu item 0 is the bookmark item
        assertTrue(shadowOf(activity).clickMenuItem(0));

        // A fresh AnnotationServiceImpl reads the stored bookmark, so the toolbar action must
        // persist it. The reader opens on its first page, which gives the location "0/0".
        List<IAnnotation> bookmarks = new AnnotationServiceImpl(activity).getBookmarkList(null, ZAVE_ID);
        assertEquals(1, bookmarks.size());
        assertEquals("0/0", bookmarks.get(0).getLocation());
        assertEquals(Collections.singletonList(ZAVE_ID), new AnnotationServiceImpl(activity).getBookmarkedZaveIdList());

        // a second tap removes it
        assertTrue(shadowOf(activity).clickMenuItem(0));
        // A second tap removes the bookmark again.
        assertTrue(new AnnotationServiceImpl(activity).getBookmarkList(null, ZAVE_ID).isEmpty());
    }

    @Test
    public void unreadableIssueReportsItsError() throws IOException {
        // A truncated document.json is written straight into the folder, with no ZIP source, so
        // the document cannot be parsed.
        FileOutputStream out = new FileOutputStream(new File(_issueFolder, "document.json"));
        out.write("{\"title\":\"broken\",\"articles\":[".getBytes("UTF-8"));
        out.close();

        ReaderActivity activity = startReader();

        // No reader view is created for an unreadable issue; only the error dialog is shown.
        assertNull(activity.getReaderView());
        AlertDialog dialog = activity.getErrorDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("The issue can't be opened: Unreadable document document.json"));
        dialog.dismiss();
        // Dismissing the dialog finishes the activity once the looper has run.
        settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void quizAnswerSentToTheReadersServerReachesTheLrs() throws Exception {
        // the backend on the port its catalogue's LRS endpoint names (127.0.0.1:8080) gives the education settings
        PublisherBackend backend = new PublisherBackend().start(8080);
        // Binding port 0 reserves a free port, which is stored in QUIZZ_WEB_SERVER_PORT. The
        // socket is closed before the reader starts so that its server can bind the same port.
        ServerSocket freePort = new ServerSocket(0);
        ReaderConstants.QUIZZ_WEB_SERVER_PORT = freePort.getLocalPort();
        freePort.close();
        try {
            // The session is opened on this backend so that getEducationData returns its education
            // settings, which are passed to the reader.
            KioskKitController kkController = KioskTestSession.open(RuntimeEnvironment.getApplication(), backend);
            writeSource();
            Map<String, Object> extras = new HashMap<>();
            extras.put(ReaderActivity.EXTRA_EDUCATION_DATA, kkController.getEducationData());
            Intent intent = ReaderActivity.createIntent(RuntimeEnvironment.getApplication(), _issueFolder.getAbsolutePath(), extras);
            ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup();

            // the quiz content posts an answer to the reader's server
            HttpURLConnection quiz = (HttpURLConnection) new URL("http://127.0.0.1:" + ReaderConstants.QUIZZ_WEB_SERVER_PORT + "/").openConnection();
            quiz.setDoOutput(true);
            quiz.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream body = quiz.getOutputStream();
            // A URL-encoded form: verb answered, object q2, response "b", score 1 out of 2.
            body.write(("EDUCATION_DATAMAP_VERB_ID=http%3A%2F%2Fadlnet.gov%2Fexpapi%2Fverbs%2Fanswered&EDUCATION_DATAMAP_VERB_DISPLAY=answered"
                    + "&EDUCATION_DATAMAP_OBJECT_ID=http%3A%2F%2F127.0.0.1%2Fquiz%2F1%2Fq2&EDUCATION_DATAMAP_RESULT_REPONSE=b"
                    + "&EDUCATION_DATAMAP_RESULT_SCORE=1&EDUCATION_DATAMAP_RESULT_SCORE_MAX=2").getBytes("UTF-8"));
            body.close();
            assertEquals(200, quiz.getResponseCode());

            String statement = null;
            // Polls for up to 400 rounds of 25 ms of looper time plus 25 ms of sleep. Each round
            // keeps the latest recorded post whose path starts with /xapi/statements, and the loop
            // stops once one is found.
            for (int i = 0; i < 400 && statement == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
                Thread.sleep(25);
                for (String post : backend.getRecordedPosts()) {
                    statement = post.startsWith("/xapi/statements") ? post : statement;
                }
            }
            assertNotNull(statement);
            // The statement is expected to hold "completed", the response "b" and a raw score of
            // 1.
            assertTrue(statement, statement.contains("\"completed\""));
            assertTrue(statement, statement.contains("\"response\":\"b\""));
            assertTrue(statement, statement.contains("\"raw\":1"));
            reader.pause().stop().destroy();
        } finally {
            // Stopped in finally, so port 8080 is released even when an assertion fails.
            backend.stop();
        }
    }
}
