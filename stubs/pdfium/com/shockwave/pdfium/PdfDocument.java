/*
 * Stand-in for PdfiumAndroid's PdfDocument (com.shockwave.pdfium; its pdfium library is Android-only
 * native code): an open PDF, held by PDFBox.
 */
package com.shockwave.pdfium;

import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfDocument {

    final PDDocument document;

    PdfDocument(PDDocument document) {
        this.document = document;
    }
}
