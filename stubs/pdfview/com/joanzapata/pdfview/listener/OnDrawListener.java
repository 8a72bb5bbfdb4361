package com.joanzapata.pdfview.listener;

import android.graphics.Canvas;

/** Stand-in for the PDF renderer library's listener: PDFView's stand-in never calls it. */
public interface OnDrawListener {
	void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage);
}
