/*
 * Checks the annotation service against a local table seeded before each test with one note, one
 * highlight and one bookmark of user u1. Term searches must keep the three kinds apart, and
 * deleting by id must drop a row from the per-user lists. Results come back through a listener
 * that replaces a shared list, and each assertion right after a call relies on that listener
 * having run before the call returns.
 */
package com.ralvavan.dp.reader.model.annotations.service.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralvavan.dp.reader.model.annotations.Annotation;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.AnnotationsEntities;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.annotations.data.AnnotationDataBridge;
import com.ralvavan.dp.reader.model.annotations.service.interfaces.AnnotationServiceRequestListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Notes, highlights and bookmarks of the local annotations table: searches by kind and deletion.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnnotationServiceImplTest {

    private AnnotationServiceImpl _service;
    /**
     * Holds only the latest result, because each callback clears it first, so an empty result
     * leaves it empty.
     */
    private final List<IAnnotation> _found = new ArrayList<>();
    private final AnnotationServiceRequestListener _listener = new AnnotationServiceRequestListener() {
        @Override
        public void onRequestAnnotationGot(List<IAnnotation> annotations) {
            _found.clear();
            _found.addAll(annotations);
        }
    };

    @Before
    public void setUp() {
        Application application = RuntimeEnvironment.getApplication();
        // The service below is given only the application, so the test relies on it reading the
        // same table these rows are saved into.
        AnnotationsEntities entities = new AnnotationsEntities(AnnotationDataBridge.getInstance(application));
        Annotation note = new Annotation("NOTE-1", "u1", "zave-1", AnnotationTypeEnum.NOTE, "0/1");
        note.setTitle("Beach holidays");
        entities.getAnnotationRepository().save(note);
        // Highlight on zave-2 with "beach" in its text, which the note search must still leave
        // out.
        Annotation highlight = new Annotation("HL-1", "u1", "zave-2", AnnotationTypeEnum.HIGHLIGHT, "0/2");
        highlight.setColor(0xFFFFEB3B);
        highlight.setText("the beach at dawn");
        entities.getAnnotationRepository().save(highlight);
        // Bookmark on zave-1 with nothing containing "beach".
        entities.getAnnotationRepository().save(new Annotation("BOOKMARK-zave-1-0/0", "u1", "zave-1", AnnotationTypeEnum.BOOKMARK, "0/0"));
        _service = new AnnotationServiceImpl(application);
    }

    @Test
    public void searchesTellNotesHighlightsAndBookmarksApart() {
        _service.retrieveNotesWithTerm("beach", _listener);
        assertEquals(1, _found.size());
        assertEquals("NOTE-1", _found.get(0).getId());

        _service.retrieveHighlightsWithTerm("beach", _listener);
        assertEquals(1, _found.size());
        assertEquals("HL-1", _found.get(0).getId());

        // The empty term finds the bookmark but "beach" finds none, so bookmarks are filtered by
        // the term rather than all listed.
        _service.retrieveBookmarksWithTerm("", _listener);
        assertEquals(1, _found.size());
        _service.retrieveBookmarksWithTerm("beach", _listener);
        assertEquals(0, _found.size());
        // Only zave-1 is listed, and the highlighted zave-2 is left out.
        assertEquals(Collections.singletonList("zave-1"), _service.getNoteZaveIdList("u1"));
    }

    @Test
    public void deletedAnnotationsAreNoLongerListed() {
        _service.deleteAnnotationList(Collections.singletonList("NOTE-1"));

        assertTrue(_service.getNoteList("u1", "zave-1").isEmpty());
        // Three seeded rows minus the deleted note leave the highlight and the bookmark.
        assertEquals(2, _service.getAnnotationList("u1").size());
    }
}
