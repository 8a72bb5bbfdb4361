package com.joanzapata.pdfview.listener;

/** Stand-in for the PDF renderer library's listener: PDFView's stand-in never calls it. */
public interface OnPageChangeListener {
	void onPageChanged(int page, int pageCount);
}
