/*
 * Stand-in for the publisher's backend (part of PublisherBackend): builds the file an issue source download
 * answers, in the format the app's reader reads (ReaderActivity: document.json and the files it names): a ZIP holding document.json,
 * a PDF whose pages are plain solid rectangles in the issue's colour, and a solid PNG thumbnail per page.
 */
package com.ralvavan.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The ZIP of one source, or of one part of a multi-part source.
 */
final class IssueArchive
{
    private static final int PAGE_WIDTH = 595;
    private static final int PAGE_HEIGHT = 842;

    private IssueArchive()
    {
    }

    /**
     * @param title     the issue's title name
     * @param name      the issue's name
     * @param headlines the issue's headlines (one article each after the cover)
     * @param pages     the number of pages of the source
     * @param parts     the number of parts of the source (1 for a single part)
     * @param part      the part to build, 1..parts, or 0 for the whole source
     * @param colour    the issue's colour, 0xRRGGBB
     * @param time      the date of every ZIP entry (so a source always gives the same bytes)
     */
    static byte[] build(String title, String name, List<String> headlines, int pages, int parts, int part, int colour, long time)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            if (part <= 1)
            {
                put(zip, "document.json", document(title + " - " + name, headlines, pages, parts).getBytes(StandardCharsets.UTF_8), time);
            }
            for (int p = 1; p <= parts; p++)
            {
                if (part == 0 || part == p)
                {
                    int first = firstPage(pages, parts, p);
                    int count = firstPage(pages, parts, p + 1) - first;
                    put(zip, pdfName(p, parts), pdf(count, colour), time);
                    for (int page = first; page < first + count; page++)
                    {
                        int shade = page % 2 == 0 ? colour : (colour >> 1) & 0x7F7F7F;
                        put(zip, "thumbs/p" + (page + 1) + ".png", PlaceholderPng.solid(shade, 60, 85), time);
                    }
                }
            }
            zip.close();
            return bytes.toByteArray();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The 0-based first page of a part (part parts + 1 gives the page count). */
    private static int firstPage(int pages, int parts, int part)
    {
        return (part - 1) * pages / parts;
    }

    private static String pdfName(int part, int parts)
    {
        return parts > 1 ? "pages" + part + ".pdf" : "pages.pdf";
    }

    private static void put(ZipOutputStream zip, String name, byte[] data, long time) throws IOException
    {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(time);
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    /** document.json: a cover article (page 1), then the remaining pages shared among the headlines. */
    private static String document(String title, List<String> headlines, int pages, int parts)
    {
        List<String> articleTitles = new ArrayList<>();
        articleTitles.add("Cover");
        articleTitles.addAll(headlines.isEmpty() ? Collections.singletonList("Pages") : headlines);
        int articles = Math.min(articleTitles.size(), pages);
        JsonArray articleList = new JsonArray();
        for (int a = 0; a < articles; a++)
        {
            int from = a == 0 ? 0 : 1 + (a - 1) * (pages - 1) / (articles - 1);
            int to = a == 0 ? 1 : 1 + a * (pages - 1) / (articles - 1);
            JsonArray pageList = new JsonArray();
            for (int page = from; page < to; page++)
            {
                int part = 1;
                while (part < parts && page >= firstPage(pages, parts, part + 1))
                {
                    part++;
                }
                JsonObject pageJson = new JsonObject();
                pageJson.addProperty("id", "p" + (page + 1));
                pageJson.addProperty("pdf", pdfName(part, parts));
                pageJson.addProperty("pdfPage", page - firstPage(pages, parts, part));
                pageJson.addProperty("width", PAGE_WIDTH);
                pageJson.addProperty("height", PAGE_HEIGHT);
                pageJson.addProperty("thumbnail", "thumbs/p" + (page + 1) + ".png");
                pageList.add(pageJson);
            }
            JsonObject article = new JsonObject();
            article.addProperty("id", "a" + (a + 1));
            article.addProperty("title", articleTitles.get(a));
            article.add("pages", pageList);
            articleList.add(article);
        }
        JsonObject document = new JsonObject();
        document.addProperty("title", title);
        document.add("articles", articleList);
        return document.toString();
    }

    /** A PDF of the given number of pages, each one a solid rectangle. */
    private static byte[] pdf(int pages, int colour)
    {
        String fill = String.format(Locale.ROOT, "%.3f %.3f %.3f rg 40 40 %d %d re f",
                ((colour >> 16) & 0xFF) / 255.0, ((colour >> 8) & 0xFF) / 255.0, (colour & 0xFF) / 255.0,
                PAGE_WIDTH - 80, PAGE_HEIGHT - 80);
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int page = 0; page < pages; page++)
        {
            kids.append(3 + 2 * page).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages + " >>");
        for (int page = 0; page < pages; page++)
        {
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + PAGE_WIDTH + " " + PAGE_HEIGHT + "] /Contents "
                    + (4 + 2 * page) + " 0 R >>");
            objects.add("<< /Length " + fill.length() + " >>\nstream\n" + fill + "\nendstream");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++)
        {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets)
        {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
