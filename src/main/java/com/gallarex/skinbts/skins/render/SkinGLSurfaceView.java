/*
 * Takes its renderer through an overload typed to MinecraftSkinRenderer and passes it to
 * GLSurfaceView, which then calls it on its own GL thread.
 */
package com.gallarex.skinbts.skins.render;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * The GL panel of the skin viewer.
 */
public class SkinGLSurfaceView extends GLSurfaceView {

    public SkinGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The density would scale touch drags into turns of the model, which the renderer does not draw. */
    public void setRenderer(MinecraftSkinRenderer renderer, float density) {
        super.setRenderer(renderer);
    }
}
