/*
 * Shows the PDF named by the "path" extra from BMSPlugin.invokeReader, starting at page 1 with
 * minimap and swipe; its listener callbacks do nothing.
 */
package com.zenreno.plugins;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.Bundle;

import com.zenreno.opdivo.R;
import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnDrawListener;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.joanzapata.pdfview.listener.OnPageChangeListener;

import java.io.File;

public class PdfReader extends Activity implements OnPageChangeListener,
		OnDrawListener, OnLoadCompleteListener {

	PDFView pdfView;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pdf_view);
		// The extra is appended without a separator, as in resolveInFilesDir; a missing file
		// leaves only the empty layout.
		File pdfFile = new File(getFilesDir() + getIntent().getStringExtra(
						"path"));
		if (pdfFile.exists()) {
			// The view id is looked up by name, so a layout without it loads nothing.
			pdfView = findViewById(getResources().getIdentifier(
					"pdfView", "id", getPackageName()));
			if (pdfView != null) {
				pdfView.fromFile(pdfFile).defaultPage(1).showMinimap(true)
						.enableSwipe(true).onPageChange(this).onDraw(this)
						.onLoad(this).load();
			}
		}

	}

	@Override
	public void onPageChanged(int page, int pageCount) {

	}

	@Override
	public void loadComplete(int nbPages) {

	}

	@Override
	public void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight,
			int displayedPage) {

	}

}
