/*
 * Loads an issue from its folder and holds it for the reader. load looks for the JSON document
 * and, when it is missing, extracts the folder's archives in place. It then reads the file whole
 * through InputStreamFactory, and parse fills the model: articles with their pages, one PDF
 * element and one anchor per page, and the menu bar items with their actions. The getters return
 * the live lists and maps, and look-ups scan them in reading order.
 */
package com.ralvavan.dp.reader.model;

import android.content.Context;
import android.graphics.Point;

import com.ralvavan.dp.reader.model.actions.AveActionParser;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarItemDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;
import com.ralvavan.utils.crypto.InputStreamFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A downloaded issue as the reader shows it: articles of pages, anchors and the menu bar.
 * It is read from the issue folder's {@link #DOCUMENT_FILE_NAME}; when the folder holds none, the downloaded
 * ZIP archives in it are first extracted in place.
 */
public class AVEDocument {

    public static final String DOCUMENT_FILE_NAME = "document.json";

    private final String _documentPath;
    private String _docTitle;
    private boolean _rightToLeftMode;
    private final List<Article> _articles = new ArrayList<>();
    /**
     * Every page of every article, in reading order; a page's position here is its document-wide
     * page index.
     */
    private final List<Page> _pages = new ArrayList<>();
    /**
     * Keyed by page id. parse adds one Page anchor per page, so with a duplicate id only the later
     * page's anchor is kept.
     */
    private final Map<String, Anchor> _anchors = new HashMap<>();
    private final MenuBarDescription _menuBar = new MenuBarDescription();
    private final TocItem _tocContent = new TocItem();
    private final ReaderSettings _readerSettings = new ReaderSettings();
    private AnnotationsManager _annotationsManager;

    private AVEDocument(String documentPath) {
        _documentPath = documentPath;
    }

    /**
     * Reads the document of an issue folder.
     *
     * @param documentPath the issue folder
     * @return the document
     * @throws IOException when the folder holds no readable document
     */
    public static AVEDocument load(String documentPath) throws IOException {
        File file = new File(documentPath, DOCUMENT_FILE_NAME);
        // Archives are extracted only when the JSON file is missing, so an issue that was already
        // extracted is read directly.
        if (!file.isFile()) {
            extractArchives(new File(documentPath));
        }
        // Checked again because extraction may not yield the file, for example when no archive
        // contains it.
        if (!file.isFile()) {
            throw new IOException("No document in " + documentPath);
        }
        AVEDocument document = new AVEDocument(documentPath);
        try {
            // Opened through InputStreamFactory, as the archives are, and copied into memory in 8
            // KB chunks before being decoded as UTF-8 all at once.
            InputStream is = InputStreamFactory.getInstance().createInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                is.close();
            }
            document.parse(new JSONObject(out.toString("UTF-8")));
        } catch (IOException e) {
            // I/O errors pass through unchanged; JSON and any other errors are wrapped below, so
            // callers only handle IOException.
            throw e;
        } catch (Exception e) {
            throw new IOException("Unreadable document " + file.getName() + ": " + e.getMessage(), e);
        }
        // Valid JSON with no pages, such as an empty articles array, is still refused.
        if (document._pages.isEmpty()) {
            throw new IOException("Document without pages: " + file.getName());
        }
        return document;
    }

    /**
     * Extracts in place the ZIP archives of the folder (the downloaded source files); other files are left alone.
     */
    private static void extractArchives(File folder) throws IOException {
        // listFiles returns null when the path is not a readable directory, and this is reported
        // as a missing folder. The list is taken once, so files extracted below are not themselves
        // opened as archives.
        File[] files = folder.listFiles();
        if (files == null) {
            throw new IOException("No issue folder " + folder);
        }
        // The trailing separator keeps a sibling folder such as issue2 from matching the prefix of
        // issue.
        String folderPath = folder.getCanonicalPath() + File.separator;
        for (File archive : files) {
            // Every other plain file is opened as a ZIP; hidden files and subfolders are skipped.
            if (!archive.isFile() || archive.getName().startsWith(".")) {
                continue;
            }
            ZipInputStream zip = new ZipInputStream(InputStreamFactory.getInstance().createInputStream(archive));
            try {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    File target = new File(folder, entry.getName());
                    // An entry name such as ../x resolves outside the folder, and it stops the
                    // whole extraction with an IOException.
                    if (!target.getCanonicalPath().startsWith(folderPath)) {
                        throw new IOException("Entry outside the issue folder: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        target.mkdirs();
                        continue;
                    }
                    // Archives may list files without their folder entries, so the parent folders
                    // are created here; an existing file with the same name is overwritten.
                    target.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(target);
                    try {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = zip.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    } finally {
                        out.close();
                    }
                }
            } finally {
                zip.close();
            }
        }
    }

    private void parse(JSONObject json) throws JSONException {
        // The title defaults to an empty string and the reading direction to left-to-right.
        _docTitle = json.optString("title", "");
        _rightToLeftMode = json.optBoolean("rightToLeft", false);

        // Both articles and each article's pages are required; a missing one throws JSONException,
        // which load wraps.
        JSONArray articles = json.getJSONArray("articles");
        for (int a = 0; a < articles.length(); a++) {
            JSONObject jsonArticle = articles.getJSONObject(a);
            // An article without an id is named by its position, for example article0; a missing
            // title stays null.
            Article article = new Article(jsonArticle.optString("id", "article" + a), jsonArticle.optString("title", null));
            JSONArray pages = jsonArticle.getJSONArray("pages");
            for (int p = 0; p < pages.length(); p++) {
                JSONObject jsonPage = pages.getJSONObject(p);
                // A page without an id gets the article id and its index, so the third page of
                // article0 becomes article0-2.
                String pageId = jsonPage.optString("id", article.getID() + "-" + p);
                String thumb = jsonPage.optString("thumbnail", null);
                // _pages.size() is read before the page is added, which gives the page's
                // zero-based index in the whole document; the thumbnail path is made absolute
                // against the issue folder.
                Page page = new Page(pageId, article, a, p, _pages.size(), thumb != null ? new File(_documentPath, thumb).getAbsolutePath() : null, _readerSettings);

                // A page with no size defaults to 768 by 1024.
                Constants.Size pageSize = new Constants.Size(jsonPage.optDouble("width", 768), jsonPage.optDouble("height", 1024));
                // pdf is required, and pdfPage defaults to 0.
                LEPDFDescription pdf = new LEPDFDescription(new FileSource(_documentPath, jsonPage.getString("pdf")), jsonPage.optInt("pdfPage", 0));
                pdf.setID(pageId + "-pdf");
                // The relative frame 0, 0, 1, 1 spans the whole page of that size.
                pdf.setRelativeFrame(new Constants.Rect(0, 0, 1, 1), pageSize);
                // the whole PDF page, whose size in points is the page's size
                pdf.getSrcRect().set(new Constants.Rect(0, 0, pageSize.width, pageSize.height));
                page.addLayoutElement(pdf);

                article.getLayout().getPages().add(page);
                _pages.add(page);
                _anchors.put(pageId, new Anchor(pageId, Anchor.AnchorType.Page, a, p));
            }
            _articles.add(article);
        }

        AveActionParser actionParser = new AveActionParser(_documentPath);
        JSONArray items = json.optJSONArray("menuBar");
        if (items == null) {
            // The bookmark item (11) is offered when the document names no items
            items = new JSONArray().put(new JSONObject().put("type", 11));
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject jsonItem = items.getJSONObject(i);
            MenuBarItemDescription item = new MenuBarItemDescription();
            // type is required; order is the item's position in the array, so the first item gets
            // 0.
            item.setType(jsonItem.getInt("type"));
            item.setTitle(jsonItem.optString("title", null));
            item.setOrder(i);
            // A missing actions array yields null here, which is passed to the parser as it is.
            actionParser.parseActions(jsonItem.optJSONArray("actions"), item.getAveActions());
            _menuBar.getItems().add(item);
        }
    }

    public String getDocumentPath() {
        return _documentPath;
    }

    public String getDocTitle() {
        return _docTitle;
    }

    public boolean isRightToLeftMode() {
        return _rightToLeftMode;
    }

    public List<Article> getArticles() {
        return _articles;
    }

    public Article getArticle(int index) {
        return _articles.get(index);
    }

    /**
     * @return all pages of the document in reading order
     */
    public List<Page> getPages() {
        return _pages;
    }

    public int getIndexForArticle(String articleId) {
        for (int i = 0; i < _articles.size(); i++) {
            if (_articles.get(i).getID().equals(articleId)) {
                return i;
            }
        }
        return -1;
    }

    public int getIndexForSummaryArticle() {
        return 0;
    }

    public Map<String, Anchor> getAnchors() {
        return _anchors;
    }

    public Anchor getAnchor(String name) {
        return _anchors.get(name);
    }

    /**
     * Returns the first page in reading order with that id, or null.
     */
    public Page getPageWithPageId(Context context, String pageId) {
        for (Page page : _pages) {
            if (page.getID().equals(pageId)) {
                return page;
            }
        }
        return null;
    }

    /**
     * @return the article index (x) and the page index in that article (y) of a page index of the whole document
     */
    public Point convertPageIndexAVEPDFToMag(int pageIndex) {
        // Example: with articles of 3 and 2 pages, index 4 is the second page of the second
        // article and gives (1, 1); an index outside the page list gives (-1, -1).
        if (pageIndex >= 0 && pageIndex < _pages.size()) {
            Page page = _pages.get(pageIndex);
            return new Point(page.getArticleIndex(), page.getIndexInArticle());
        }
        return new Point(-1, -1);
    }

    /**
     * Returns the first match over all pages in reading order, or null; id must not be null, since
     * equals is called on it.
     */
    public LayoutElementDescription findLayoutElementDescriptionByID(String id) {
        for (Page page : _pages) {
            for (LayoutElementDescription description : page.getLayoutElements()) {
                if (id.equals(description.getID())) {
                    return description;
                }
            }
        }
        return null;
    }

    public String getPathForFileSource(FileSource fileSource) {
        return fileSource.getAbsoluteFilePath();
    }

    public MenuBarDescription getMenuBar() {
        return _menuBar;
    }

    public MenuBarDescription getSideToolbarDescription() {
        return null;
    }

    public TocItem getTocContent() {
        return _tocContent;
    }

    public AnnotationsManager getAnnotationsManager() {
        return _annotationsManager;
    }

    public void setAnnotationsManager(AnnotationsManager annotationsManager) {
        _annotationsManager = annotationsManager;
    }
}
