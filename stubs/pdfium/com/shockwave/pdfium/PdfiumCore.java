/*
 * Stand-in for PdfiumAndroid's PdfiumCore (com.shockwave.pdfium; its pdfium library is Android-only
 * native code). It hands on to PDFBox: opening a document, rendering a page into a Bitmap, and the
 * page text search the reader and the offline book search call.
 */
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PdfiumCore {

    private static final int EXCERPT_CHARS = 40;

    public PdfiumCore(Context context) {
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        byte[] bytes;
        try (FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            bytes = in.readAllBytes();
        }
        return new PdfDocument(Loader.loadPDF(bytes));
    }

    public long openPage(PdfDocument doc, int pageIndex) {
        doc.document.getPage(pageIndex);
        // Gives back the page index, where PdfiumAndroid gives a native page pointer.
        return pageIndex;
    }

    public void closeDocument(PdfDocument doc) {
        try {
            doc.document.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Draws the page scaled to drawSizeX x drawSizeY at (startX, startY) of the bitmap.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY, boolean renderAnnot) {
        try {
            PDRectangle box = doc.document.getPage(pageIndex).getMediaBox();
            // The smaller ratio keeps the aspect ratio, where pdfium stretches to fill drawSizeX x
            // drawSizeY; renderAnnot is ignored. E.g. 612x792 at 1224x1000 scales by 1000/792 ≈
            // 1.26.
            BufferedImage image = new PDFRenderer(doc.document).renderImage(pageIndex,
                    Math.min(drawSizeX / box.getWidth(), drawSizeY / box.getHeight()));
            int width = Math.min(image.getWidth(), bitmap.getWidth() - startX);
            int height = Math.min(image.getHeight(), bitmap.getHeight() - startY);
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            bitmap.setPixels(pixels, 0, width, startX, startY, width, height);
        } catch (IOException e) {
            throw new IllegalStateException("could not render page " + pageIndex, e);
        }
    }

    /**
     * Finds the query in the page's text, case-insensitively. Each hit is a line
     * "x,y,width,height,excerpt" with the rectangle in a page of width x height (origin top left;
     * the reader reads it as a hotspot Position) and the text around the hit.
     */
    public String[] searchPage(PdfDocument doc, int pageIndex, String query, int width, int height) throws IOException {
        final List<TextPosition> positions = new ArrayList<>();
        final StringBuilder text = new StringBuilder();
        PDFTextStripper stripper = new PDFTextStripper() {
            @Override
            protected void writeString(String string, List<TextPosition> textPositions) {
                for (TextPosition position : textPositions) {
                    positions.add(position);
                    text.append(position.getUnicode().isEmpty() ? " " : position.getUnicode().substring(0, 1));
                }
                positions.add(null);
                text.append(' ');
            }
        };
        stripper.setStartPage(pageIndex + 1);
        stripper.setEndPage(pageIndex + 1);
        stripper.getText(doc.document);

        PDRectangle box = doc.document.getPage(pageIndex).getMediaBox();
        float scaleX = width / box.getWidth();
        float scaleY = height / box.getHeight();
        String haystack = text.toString().toLowerCase(Locale.ROOT);
        String needle = query.toLowerCase(Locale.ROOT);
        List<String> hits = new ArrayList<>();
        for (int at = haystack.indexOf(needle); at >= 0 && !needle.isEmpty(); at = haystack.indexOf(needle, at + needle.length())) {
            float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = 0, bottom = 0;
            for (int i = at; i < at + needle.length(); i++) {
                TextPosition position = positions.get(i);
                if (position == null) {
                    continue;
                }
                left = Math.min(left, position.getXDirAdj());
                top = Math.min(top, position.getYDirAdj() - position.getHeightDir());
                right = Math.max(right, position.getXDirAdj() + position.getWidthDirAdj());
                bottom = Math.max(bottom, position.getYDirAdj());
            }
            String excerpt = text.substring(Math.max(0, at - EXCERPT_CHARS), Math.min(text.length(), at + needle.length() + EXCERPT_CHARS));
            hits.add(Math.round(left * scaleX) + "," + Math.round(top * scaleY) + "," + Math.round((right - left) * scaleX) + ","
                    + Math.round((bottom - top) * scaleY) + "," + excerpt.trim());
        }
        return hits.toArray(new String[0]);
    }
}
