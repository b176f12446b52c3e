package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import androidx.appcompat.widget.AppCompatImageView;
import io.getstream.photoview.PhotoViewAttacher;

/**
 * Stand-in for the JitPack-only PhotoView (com.github.chrisbanes.photoview): a zoomable ImageView
 * with the members the app calls. Zoom, pan and rotation are handed on to the attacher of
 * io.getstream:photoview (Maven Central); Java because that attacher is Kotlin-internal.
 */
public class PhotoView extends AppCompatImageView {
    private PhotoViewAttacher attacher;
    private ScaleType pendingScaleType;

    public PhotoView(Context context) { this(context, null); }
    public PhotoView(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        attacher = new PhotoViewAttacher(this);
        super.setScaleType(ScaleType.MATRIX);
        if (pendingScaleType != null) { attacher.setScaleType(pendingScaleType); pendingScaleType = null; }
    }

    @Override public ScaleType getScaleType() { return attacher == null ? super.getScaleType() : attacher.getScaleType(); }
    @Override public void setScaleType(ScaleType scaleType) {
        if (attacher == null) pendingScaleType = scaleType; else attacher.setScaleType(scaleType);
    }
    @Override public void setImageDrawable(Drawable drawable) { super.setImageDrawable(drawable); if (attacher != null) attacher.update(); }
    @Override public void setImageResource(int resId) { super.setImageResource(resId); if (attacher != null) attacher.update(); }
    @Override public void setImageURI(Uri uri) { super.setImageURI(uri); if (attacher != null) attacher.update(); }
    @Override protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        if (changed && attacher != null) attacher.update();
        return changed;
    }

    /** Turns the shown image to the given angle, in degrees. */
    public void setRotationTo(float rotationDegree) { attacher.setRotationTo(rotationDegree); }
}
