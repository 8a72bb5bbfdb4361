package com.joanzapata.pdfview.listener;

/** Stand-in for the PDF renderer library's listener: PDFView's stand-in never calls it. */
public interface OnLoadCompleteListener {
	void loadComplete(int nbPages);
}
