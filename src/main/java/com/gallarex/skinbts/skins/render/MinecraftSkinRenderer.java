/*
 * Holds one skin bitmap that the UI thread and the GL thread share, and uploads it to a single GL
 * texture. The constructor decodes the starting bitmap from a drawable resource, and updateTexture
 * swaps in another bitmap and marks it changed. onSurfaceCreated gets a texture name, and the next
 * onDrawFrame uploads the pending bitmap once. The synchronized methods keep the bitmap and its
 * flag consistent between the two threads.
 */
package com.gallarex.skinbts.skins.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the 3D skin renderer: it keeps the texture it is given and loads it as the GL
 * texture on the GL thread, but draws no model.
 */
public class MinecraftSkinRenderer implements GLSurfaceView.Renderer {

    public final SkinCharacter mCharacter = new SkinCharacter();
    private Bitmap texture;
    private boolean textureChanged = true;
    private final int[] textureId = new int[1];

    /** slim, the model's arm width, goes to the model that this stand-in does not draw. */
    public MinecraftSkinRenderer(Context context, int drawable, boolean slim) {
        texture = BitmapFactory.decodeResource(context.getResources(), drawable);
    }

    public synchronized void updateTexture(Bitmap bitmap) {
        texture = bitmap;
        textureChanged = true;
    }

    @Override
    public synchronized void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glGenTextures(1, textureId, 0);
        // A new surface brings a new GL context whose textures are gone, so the current bitmap
        // must be uploaded again.
        textureChanged = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        if (textureChanged && texture != null) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);
            // Nearest filtering keeps each skin pixel a sharp block when it is scaled.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, texture, 0);
            textureChanged = false;
        }
    }
}
