package app.canvas;

import android.content.Context;
import android.graphics.Bitmap;

import app.drawing.Canvas2DContext;

/**
 * What a Canvas2DContext draws for: a CanvasView on the page or an OffscreenCanvas. Java, so
 * that View and Canvas getters implement it and callers read it in property form.
 */
public interface CanvasHost {

    Context getContext();

    int getWidth();

    int getHeight();

    /**
     * A snapshot of what is drawn.
     */
    Bitmap getBitmap();

    String getCanvasId();

    Canvas2DContext getCanvasContext();

    /**
     * Draws the context's actions anew.
     */
    void flush();
}
