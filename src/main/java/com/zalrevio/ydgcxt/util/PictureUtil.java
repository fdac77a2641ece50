/*
 * Reads the GPU's maximum texture size using a throwaway EGL setup. It initializes the default
 * display, chooses an ES 2.0 config that supports pbuffers, and creates a context and a 1x1
 * pbuffer surface. It makes them current, reads GL_MAX_TEXTURE_SIZE, then unbinds and destroys
 * everything. glGetIntegerv needs a context current on the calling thread, which is why the
 * surface and context are made current before the query.
 */
package com.zalrevio.ydgcxt.util;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

/**
 * 图片相关
 */
public class PictureUtil {

    /**
     * GL 支持的最大纹理尺寸（像素）：建立一个临时的 OpenGL ES 2.0 上下文读取 GL_MAX_TEXTURE_SIZE
     */
    public static int getMaxTextureSize() {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major version goes into index 0 and the minor into index 1 of the same array.
        EGL14.eglInitialize(display, version, 0, version, 1);

        int[] configAttribs = {
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Asks for at most one matching config, which is then used for both the context and the
        // surface.
        EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfigs, 0);

        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        int[] surfaceAttribs = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
        EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttribs, 0);
        EGL14.eglMakeCurrent(display, surface, surface, context);

        int[] maxTextureSize = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);

        // Unbinding first leaves no context current on this thread once the objects are destroyed.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, surface);
        EGL14.eglDestroyContext(display, context);
        // Terminating releases the display's EGL resources after the query.
        EGL14.eglTerminate(display);
        return maxTextureSize[0];
    }
}
