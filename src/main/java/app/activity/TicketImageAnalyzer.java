/*
 * Passes each CameraX frame to ActiveTicketsFragmentSlider.analyzeFrame, together with the slider
 * and scanner given at construction.
 */
package app.activity;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import it.norrezo.android.ticketappy.ActiveTicketsFragmentSlider;

import app.scan.ImageScanner;

public final class TicketImageAnalyzer implements ImageAnalysis.Analyzer {

	public final ImageScanner callback;
	public final ActiveTicketsFragmentSlider slider;

	public TicketImageAnalyzer(ActiveTicketsFragmentSlider slider, ImageScanner callback) {
		super();
		this.slider = slider;
		this.callback = callback;
	}

	@Override
	public final void analyze(ImageProxy image) {
		// The ImageProxy is not closed here, and CameraX stops delivering frames until it is
		// closed.
		ActiveTicketsFragmentSlider.analyzeFrame(slider, callback, image);
	}
}
