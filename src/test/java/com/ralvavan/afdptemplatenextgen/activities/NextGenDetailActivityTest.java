/*
 * Follows an issue from a deep link to the reader. The launcher turns a view intent for issue 1001
 * into the intent for the detail activity. The test then waits for the tabs and texts, taps the
 * primary issue button through its "Free" and "Read" states, and builds the reader from the intent
 * that the detail activity starts. Each wait polls the main looper through
 * NextGenTestEnvironment.waitFor, and the private helpers walk view trees recursively.
 */
package com.ralvavan.afdptemplatenextgen.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.afdptemplatenextgen.NextGenTestEnvironment;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.glasspane.DocumentThumbnailsBrowserBar;
import com.ralvavan.dp.reader.glasspane.DocumentThumbnailsBrowserView;
import com.ralvavan.dp.reader.glasspane.Glasspane;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.view.detailview.StoreKitPagerView;
import com.ralvavan.storekit.view.detailview.issue.ButtonContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NextGenDetailActivityTest {

    /**
     * Polls until the primary issue button exists, is shown and carries the given text, then
     * returns it. The one-element array lets the anonymous condition hand the found view back out.
     * The test fails through waitFor if the text never appears.
     */
    private static ButtonContainer waitForButton(final NextGenDetailActivity detail, final String text) {
        final ButtonContainer[] button = new ButtonContainer[1];
        NextGenTestEnvironment.waitFor(new NextGenTestEnvironment.Condition() {
            @Override
            public boolean isMet() {
                button[0] = (ButtonContainer) detail.findViewById(R.id.sk_issue_button_prim);
                return button[0] != null && button[0].isShown() && text.equals(button[0].getTextView().getText().toString());
            }
        });
        return button[0];
    }

    /**
     * The free issue from its detail: the tab "Information" shows its description on opening, without a tap, and the
     * tab "Other issues", there whichever answer comes first, lists the title's other issue once chosen. "Free"
     * acquires the issue and downloads its content from the backend, "Read" opens the reader on the downloaded archive.
     */
    @Test
    public void freeIssueIsDownloadedThenRead() throws Exception {
        // What comes back is the intent the splash started, not the view intent passed in.
        Intent detailIntent = NextGenTestEnvironment.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("fanga://issue/1001")));
        final NextGenDetailActivity detail = Robolectric.buildActivity(NextGenDetailActivity.class, detailIntent).setup().get();
        final View page = detail.getWindow().getDecorView();
        // getTexts joins the texts in view-tree order with " | ", so the two tab labels and the
        // issue text must appear next to each other in this order.
        NextGenTestEnvironment.waitFor(() -> NextGenTestEnvironment.getTexts(page).contains("Information | Other issues | First issue, free"));
        // Tab index 1 is the second tab. findPager returns null when no pager is in the tree, and
        // the test would then stop here with a NullPointerException.
        findPager(page).getTabAt(1).select();
        NextGenTestEnvironment.waitFor(() -> NextGenTestEnvironment.getTexts(page).contains("Other issues | Fanga Daily #2"));

        waitForButton(detail, "Free").performClick();
        // Succeeds only once the same button's text has changed after the first click.
        waitForButton(detail, "Read").performClick();

        NextGenTestEnvironment.waitFor(new NextGenTestEnvironment.Condition() {
            @Override
            public boolean isMet() {
                return shadowOf(detail).peekNextStartedActivity() != null;
            }
        });
        Intent readerIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), readerIntent.getComponent().getClassName());
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, readerIntent).setup().get();
        // Advances the main looper by half a second before the document, indices and bars are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // the backend's archive of 1001: a cover then the article of its headline
        ReaderView readerView = reader.getReaderView();
        assertEquals("Fanga Daily - Fanga Daily #1", reader.getSupportActionBar().getTitle().toString());
        assertEquals("Opening day", readerView.getAveDocument().getArticles().get(1).getTitle());
        assertEquals(0, readerView.getCurrentArticleIndex());
        assertEquals(0, readerView.getCurrentPageIndex());
        // Stays null if no glasspane bar is a thumbnails bar, which makes the isShown check throw.
        // If several bars match, the last one wins.
        DocumentThumbnailsBrowserView thumbnails = null;
        for (Glasspane.ToolbarController bar : reader.getGlasspane().getBars()) {
            if (bar instanceof DocumentThumbnailsBrowserBar) {
                thumbnails = ((DocumentThumbnailsBrowserBar) bar).getThumbnailsView();
            }
        }
        assertTrue(thumbnails.isShown());
        assertTrue(countThumbnails(thumbnails) > 1);

        // next page: the first page of "Opening day"
        readerView.getAveActionController().onAveActionHappened(null, new AveActionDescription(-851));
        assertEquals(1, readerView.getCurrentArticleIndex());
        assertEquals(0, readerView.getCurrentPageIndex());
    }

    /**
     * Depth-first search that checks the view itself, then its children in order, and returns the
     * first StoreKitPagerView found. The loop condition doubles as the ViewGroup check, so a plain
     * view yields null.
     */
    private static StoreKitPagerView findPager(View view) {
        if (view instanceof StoreKitPagerView) {
            return (StoreKitPagerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            StoreKitPagerView pager = findPager(((ViewGroup) view).getChildAt(i));
            if (pager != null) {
                return pager;
            }
        }
        return null;
    }

    /**
     * Counts AsyncThumbnail views at any depth, including the view itself.
     */
    private static int countThumbnails(View view) {
        int count = view instanceof DocumentThumbnailsBrowserView.AsyncThumbnail ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += countThumbnails(((ViewGroup) view).getChildAt(i));
            }
        }
        return count;
    }
}
