package app.controller;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;

/**
 * Hands out Fresco controller builders for the image views.
 */
public final class DraweeControllerProvider {
	private DraweeControllerProvider() {
	}

	public static PipelineDraweeControllerBuilder newControllerBuilder() {
		return Fresco.newDraweeControllerBuilder();
	}
}
