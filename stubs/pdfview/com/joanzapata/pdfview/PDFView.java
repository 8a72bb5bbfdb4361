package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.joanzapata.pdfview.listener.OnDrawListener;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.joanzapata.pdfview.listener.OnPageChangeListener;

import java.io.File;

/**
 * Stand-in for the PDF renderer library, which no reachable registry serves. It renders no PDF:
 * it keeps the file it was given and draws that file's name, so a run can see what was opened.
 */
public class PDFView extends View {

	private File file;
	private final Paint paint = new Paint();

	public PDFView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.BLACK);
		paint.setTextSize(32);
	}

	public Configurator fromFile(File file) {
		return new Configurator(file);
	}

	public File getFile() {
		return file;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		if (file != null) {
			canvas.drawText(file.getName(), 16, 48, paint);
		}
	}

	public class Configurator {
		private final File file;

		Configurator(File file) {
			this.file = file;
		}

		/**
		 * Page, minimap and swipe settings are ignored here; the library applies them on load.
		 */
		public Configurator defaultPage(int page) {
			return this;
		}

		public Configurator showMinimap(boolean show) {
			return this;
		}

		public Configurator enableSwipe(boolean enable) {
			return this;
		}

		public Configurator onPageChange(OnPageChangeListener listener) {
			return this;
		}

		public Configurator onDraw(OnDrawListener listener) {
			return this;
		}

		public Configurator onLoad(OnLoadCompleteListener listener) {
			return this;
		}

		public void load() {
			PDFView.this.file = file;
			invalidate();
		}
	}
}
