/*
 * Stand-in for the Foxit PDF SDK (a native PDF renderer that no registry serves). It is not a renderer:
 * it reads a PDF file's page objects and their MediaBox, so that pages open and have their size.
 */
package com.foxit.gsdk.pdf;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFDocument {

    private static final Pattern OBJECT = Pattern.compile("\\d+\\s+\\d+\\s+obj(.*?)endobj", Pattern.DOTALL);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    private static final Pattern PAGES = Pattern.compile("/Type\\s*/Pages");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

    private final List<float[]> _pageBoxes = new ArrayList<>();

    private PDFDocument() {
    }

    /**
     * Opens a PDF file.
     *
     * @throws IOException when the file can't be read or is no PDF with pages
     */
    public static PDFDocument open(String path) throws IOException {
        byte[] content;
        InputStream is = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            content = out.toByteArray();
        } finally {
            is.close();
        }
        String text = new String(content, "ISO-8859-1");
        if (!text.startsWith("%PDF-")) {
            throw new IOException("Not a PDF file: " + path);
        }

        PDFDocument document = new PDFDocument();
        float[] inherited = {0, 0, 612, 792};
        List<String> pageObjects = new ArrayList<>();
        // Only uncompressed "n g obj … endobj" text is scanned, so pages kept in compressed object
        // streams are missed. Pages come in file order rather than page-tree order, and pages
        // without their own MediaBox share one box: the last /Pages box found, else 612 by 792.
        // The real SDK reads a PDF's full structure.
        Matcher objects = OBJECT.matcher(text);
        while (objects.find()) {
            String body = objects.group(1);
            if (PAGES.matcher(body).find()) {
                float[] box = mediaBox(body);
                if (box != null) {
                    inherited = box;
                }
            } else if (PAGE.matcher(body).find()) {
                pageObjects.add(body);
            }
        }
        for (String body : pageObjects) {
            float[] box = mediaBox(body);
            document._pageBoxes.add(box != null ? box : inherited);
        }
        if (document._pageBoxes.isEmpty()) {
            throw new IOException("PDF without pages: " + path);
        }
        return document;
    }

    private static float[] mediaBox(String body) {
        Matcher m = MEDIA_BOX.matcher(body);
        if (m.find()) {
            return new float[]{Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2)), Float.parseFloat(m.group(3)), Float.parseFloat(m.group(4))};
        }
        return null;
    }

    /**
     * @throws IOException when there is no such page
     */
    public PDFPage getPage(int index) throws IOException {
        if (index < 0 || index >= _pageBoxes.size()) {
            throw new IOException("No page " + index);
        }
        float[] box = _pageBoxes.get(index);
        return new PDFPage(index, box[2] - box[0], box[3] - box[1]);
    }

    public void closePage(PDFPage page) {
    }

    public void close() {
        _pageBoxes.clear();
    }
}
