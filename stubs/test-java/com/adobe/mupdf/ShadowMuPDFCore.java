/*
 * STAND-IN for the native MuPDF library (libmupdf.so), which can't be had on the host: a
 * Robolectric shadow of MuPDFCore's static initializer and native methods that opens and renders
 * the PDF with Apache PDFBox, so the app's MuPDF path (MuPdfDocument, PdfAssetRenderer) gets real
 * page bitmaps in tests and on the host start. MuPDFCore itself is unchanged; device builds still
 * need libmupdf.so. Registered in src/test/resources/robolectric.properties (shadows=).
 */
package com.adobe.mupdf;

import android.graphics.Bitmap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

@Implements(MuPDFCore.class)
public class ShadowMuPDFCore {

    private PDDocument _document;
    private PDFRenderer _renderer;
    private int _pageIndex = 0;

    /** Replaces System.loadLibrary("mupdf"). */
    @Implementation
    protected static void __staticInitializer__() {
        System.setProperty("java.awt.headless", "true");
    }

    /** @return a non-zero handle when the file opens as a PDF, 0 otherwise */
    @Implementation
    protected long openFile(String filename) {
        try {
            _document = PDDocument.load(new File(filename));
            _renderer = new PDFRenderer(_document);
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    @Implementation
    protected String fileFormatInternal() {
        return "PDF";
    }

    @Implementation
    protected int countPagesInternal() {
        return _document.getNumberOfPages();
    }

    @Implementation
    protected void gotoPageInternal(int localActionPageNum) {
        _pageIndex = localActionPageNum;
    }

    /** Width of the current page's crop box, in points. */
    @Implementation
    protected float getPageWidth() {
        return _document.getPage(_pageIndex).getCropBox().getWidth();
    }

    @Implementation
    protected float getPageHeight() {
        return _document.getPage(_pageIndex).getCropBox().getHeight();
    }

    /**
     * Draws the window (patchX, patchY, patchW, patchH) of the current page scaled to pageW x pageH
     * into the bitmap. The last argument is MuPDFCore's overlay flag: 1 keeps the background
     * transparent, 0 paints it white.
     */
    @Implementation
    protected void drawPage2(Bitmap bitmap, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH, int xStep) {
        PDRectangle cropBox = _document.getPage(_pageIndex).getCropBox();
        BufferedImage image = new BufferedImage(patchW, patchH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            // renderPageToGraphics clears the page area with the background colour
            g.setBackground(xStep == 1 ? new Color(0, 0, 0, 0) : Color.WHITE);
            g.clearRect(0, 0, patchW, patchH);
            g.translate(-patchX, -patchY);
            _renderer.renderPageToGraphics(_pageIndex, g, pageW / cropBox.getWidth(), pageH / cropBox.getHeight());
        } catch (IOException e) {
            throw new IllegalStateException("PDF page " + _pageIndex + " failed to render", e);
        } finally {
            g.dispose();
        }
        int[] pixels = new int[patchW * patchH];
        image.getRGB(0, 0, patchW, patchH, pixels, 0, patchW);
        bitmap.setPixels(pixels, 0, patchW, 0, 0, patchW, patchH);
    }

    @Implementation
    protected void destroying() {
        try {
            _document.close();
        } catch (IOException e) {
            // nothing left to release
        }
        _document = null;
        _renderer = null;
    }
}
