package com.privatro.portal;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.google.ar.core.Frame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** Draws the camera image, which the AR session streams into an external texture, across the whole view. */
final class RoomCameraRenderer {
  // x, y in clip space then u, v, as a triangle strip. The image is turned a quarter, for a
  // portrait screen and a back camera mounted landscape.
  private final FloatBuffer quad = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer()
      .put(new float[] {-1, -1, 1, 1, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 0, 0});
  private int program, position, coordinate;
  /** Handed to Session.setCameraTextureName. */
  int texture;

  /** GL thread only. Throws RuntimeException when a shader does not compile or link. */
  void create() {
    int[] names = new int[1]; GLES20.glGenTextures(1, names, 0); texture = names[0];
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    program = GLES20.glCreateProgram();
    GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, "attribute vec4 a_Position; attribute vec2 a_TexCoord; varying vec2 v_TexCoord;"
        + " void main() { gl_Position = a_Position; v_TexCoord = a_TexCoord; }"));
    GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, "#extension GL_OES_EGL_image_external : require\nprecision mediump float;"
        + " varying vec2 v_TexCoord; uniform samplerExternalOES u_Camera; void main() { gl_FragColor = texture2D(u_Camera, v_TexCoord); }"));
    GLES20.glLinkProgram(program);
    int[] linked = new int[1]; GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
    if (linked[0] == 0) throw new RuntimeException(GLES20.glGetProgramInfoLog(program));
    position = GLES20.glGetAttribLocation(program, "a_Position"); coordinate = GLES20.glGetAttribLocation(program, "a_TexCoord");
  }

  /** Called after each session.update(), which has filled the texture with this frame's image. */
  void draw(Frame frame) {
    GLES20.glUseProgram(program);
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0); GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
    quad.position(0); GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
    quad.position(2); GLES20.glVertexAttribPointer(coordinate, 2, GLES20.GL_FLOAT, false, 16, quad);
    GLES20.glEnableVertexAttribArray(position); GLES20.glEnableVertexAttribArray(coordinate);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    GLES20.glDisableVertexAttribArray(position); GLES20.glDisableVertexAttribArray(coordinate);
  }

  private static int shader(int type, String source) {
    int shader = GLES20.glCreateShader(type); GLES20.glShaderSource(shader, source); GLES20.glCompileShader(shader);
    int[] compiled = new int[1]; GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
    if (compiled[0] == 0) throw new RuntimeException(GLES20.glGetShaderInfoLog(shader));
    return shader;
  }
}
