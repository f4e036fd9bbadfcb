/*
 * Stand-in for libGDX's Android backend class com.badlogic.gdx.backends.android.AndroidGL20 (JNI over
 * Android's GLES 2.0, which a JVM host lacks). Only what core libGDX's SpriteBatch, Texture, ShaderProgram
 * and ScreenUtils call.
 */
package com.badlogic.gdx.backends.android;

import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A GL20 that runs no shaders: it hands out object names, reports every shader compiled and
 * linked, and fills the triangles of glDrawElements into a plain RGBA framebuffer in software
 * (nearest texel of the bound texture times the vertex colour, positions through the last 4x4
 * matrix uniform), so glReadPixels gives back what was drawn. Shader attributes are the
 * "attribute" declarations of the shader sources. Calls not named here do nothing and return 0.
 */
class AndroidGL20 implements InvocationHandler {

    private static final Pattern ATTRIBUTE = Pattern.compile("attribute\\s+\\w+\\s+(\\w+)\\s*;");

    private final int mWidth, mHeight;
    private final int[] mPixels;
    private int mClearColor;
    private int mNextName = 1;
    private final Map<Integer, String> mShaderSources = new HashMap<>();
    private final Map<Integer, List<String>> mAttributes = new HashMap<>();
    private final Map<String, Integer> mUniformLocations = new HashMap<>();
    private final Map<Integer, Pointer> mPointers = new HashMap<>();
    private final Map<Integer, int[]> mTextures = new HashMap<>();
    private final float[] mMatrix = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    private int mProgram, mTexture;

    private static class Pointer {
        ByteBuffer bytes;
        FloatBuffer floats;
        int offset, size, type, stride;
    }

    static GL20 create(int width, int height) {
        return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[]{GL20.class},
                new AndroidGL20(width, height));
    }

    private AndroidGL20(int width, int height) {
        mWidth = width;
        mHeight = height;
        mPixels = new int[width * height];
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "glGenTexture":
            case "glGenBuffer":
            case "glGenFramebuffer":
            case "glGenRenderbuffer":
            case "glCreateShader":
            case "glCreateProgram":
                return mNextName++;
            case "glShaderSource":
                mShaderSources.put((Integer) args[0], (String) args[1]);
                return null;
            case "glAttachShader":
                List<String> names = mAttributes.get((Integer) args[0]);
                if (names == null) {
                    mAttributes.put((Integer) args[0], names = new ArrayList<>());
                }
                Matcher matcher = ATTRIBUTE.matcher(String.valueOf(mShaderSources.get((Integer) args[1])));
                while (matcher.find()) {
                    names.add(matcher.group(1));
                }
                return null;
            case "glGetShaderiv":
            case "glGetProgramiv":
                int pname = (Integer) args[1];
                // Every shader reports compiled and every program linked, even with broken source,
                // where real GL reports failure and fills the info log (always empty here).
                int value = pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS ? 1 : 0;
                if (pname == GL20.GL_ACTIVE_ATTRIBUTES && mAttributes.containsKey((Integer) args[0])) {
                    value = mAttributes.get((Integer) args[0]).size();
                }
                ((IntBuffer) args[2]).put(0, value);
                return null;
            case "glGetActiveAttrib":
                ((IntBuffer) args[2]).put(0, 1);
                ((IntBuffer) args[3]).put(0, GL20.GL_FLOAT_VEC4);
                return mAttributes.get((Integer) args[0]).get((Integer) args[1]);
            case "glGetAttribLocation":
                List<String> attributes = mAttributes.get((Integer) args[0]);
                // Locations are positions in the attached shaders' declaration order;
                // glBindAttribLocation is ignored, where real GL lets the driver or that call
                // choose them.
                return attributes == null ? -1 : attributes.indexOf((String) args[1]);
            case "glGetUniformLocation":
                Integer location = mUniformLocations.get((String) args[1]);
                if (location == null) {
                    // Locations are keyed by name alone, across all programs, and are handed out
                    // even for names no shader declares, where real GL gives -1 for those. Uniform
                    // values other than 4x4 matrices are dropped.
                    mUniformLocations.put((String) args[1], location = mUniformLocations.size() + 1);
                }
                return location;
            case "glGetIntegerv":
                ((IntBuffer) args[1]).put(0, (Integer) args[0] == GL20.GL_MAX_TEXTURE_SIZE ? 4096 : 0);
                return null;
            case "glCheckFramebufferStatus":
                return GL20.GL_FRAMEBUFFER_COMPLETE;
            case "glGetString":
            case "glGetShaderInfoLog":
            case "glGetProgramInfoLog":
                return "";
            case "glUseProgram":
                mProgram = (Integer) args[0];
                return null;
            case "glUniformMatrix4fv":
                if (args[3] instanceof float[]) {
                    // A single matrix is kept for all programs and locations, and the count
                    // argument is ignored.
                    System.arraycopy((float[]) args[3], (Integer) args[4], mMatrix, 0, 16);
                } else {
                    FloatBuffer matrix = ((FloatBuffer) args[3]).duplicate();
                    matrix.get(mMatrix, 0, 16);
                }
                return null;
            case "glVertexAttribPointer":
                // The overload that takes an int offset into a bound vertex buffer records
                // nothing, so vertices drawn from buffer objects are not read, unlike in real GL.
                if (args[5] instanceof ByteBuffer || args[5] instanceof FloatBuffer) {
                    Pointer pointer = new Pointer();
                    if (args[5] instanceof ByteBuffer) {
                        pointer.bytes = ((ByteBuffer) args[5]).duplicate().order(ByteOrder.nativeOrder());
                    } else {
                        pointer.floats = ((FloatBuffer) args[5]).duplicate();
                    }
                    pointer.offset = ((Buffer) args[5]).position();
                    pointer.size = (Integer) args[1];
                    pointer.type = (Integer) args[2];
                    pointer.stride = (Integer) args[4];
                    mPointers.put((Integer) args[0], pointer);
                }
                return null;
            case "glBindTexture":
                mTexture = (Integer) args[1];
                return null;
            case "glTexImage2D":
                texImage((Integer) args[1], (Integer) args[3], (Integer) args[4], (Integer) args[6], (Buffer) args[8]);
                return null;
            case "glClearColor":
                mClearColor = rgba((Float) args[0], (Float) args[1], (Float) args[2], (Float) args[3]);
                return null;
            case "glClear":
                if (((Integer) args[0] & GL20.GL_COLOR_BUFFER_BIT) != 0) {
                    java.util.Arrays.fill(mPixels, mClearColor);
                }
                return null;
            case "glDrawElements":
                // Only GL_TRIANGLES drawn from client-side index buffers are rasterised;
                // glDrawArrays and indices held in buffer objects draw nothing.
                if (args[3] instanceof Buffer && (Integer) args[0] == GL20.GL_TRIANGLES) {
                    ShortBuffer indices = args[3] instanceof ShortBuffer ? (ShortBuffer) args[3]
                            : ((ByteBuffer) args[3]).order(ByteOrder.nativeOrder()).asShortBuffer();
                    for (int i = 0; i + 2 < (Integer) args[1]; i += 3) {
                        int at = indices.position() + i;
                        triangle(indices.get(at), indices.get(at + 1), indices.get(at + 2));
                    }
                }
                return null;
            case "glReadPixels":
                readPixels((Integer) args[0], (Integer) args[1], (Integer) args[2], (Integer) args[3], (ByteBuffer) args[6]);
                return null;
            default:
                // glGetError thus always gives 0, which is GL_NO_ERROR.
                return AndroidGraphics.nothing(method);
        }
    }

    /** Packs 0..1 channels as the framebuffer keeps them: 0xRRGGBBAA. */
    private static int rgba(float r, float g, float b, float a) {
        return Math.round(r * 255) << 24 | Math.round(g * 255) << 16 | Math.round(b * 255) << 8 | Math.round(a * 255);
    }

    /** Keeps level 0 of RGBA or RGB unsigned-byte data; other formats leave the texture blank. */
    private void texImage(int level, int width, int height, int format, Buffer data) {
        if (level != 0 || !(data instanceof ByteBuffer)) {
            return;
        }
        ByteBuffer bytes = ((ByteBuffer) data).duplicate();
        int channels = format == GL20.GL_RGBA ? 4 : format == GL20.GL_RGB ? 3 : 0;
        int[] texels = new int[width * height + 2];
        texels[0] = width;
        texels[1] = height;
        for (int i = 0; channels > 0 && i < width * height; i++) {
            int at = bytes.position() + i * channels;
            int a = channels == 4 ? bytes.get(at + 3) & 0xff : 0xff;
            texels[i + 2] = (bytes.get(at) & 0xff) << 24 | (bytes.get(at + 1) & 0xff) << 16 | (bytes.get(at + 2) & 0xff) << 8 | a;
        }
        mTextures.put(mTexture, texels);
    }

    /**
     * Attribute component of a vertex, from a FloatBuffer (offset in floats) or a ByteBuffer
     * (offset in bytes; unsigned bytes read as 0..1), the stride in bytes.
     */
    private float attribute(String name, int vertex, int component, float fallback) {
        List<String> attributes = mAttributes.get(mProgram);
        Pointer pointer = attributes == null ? null : mPointers.get(attributes.indexOf(name));
        if (pointer == null || component >= pointer.size) {
            return fallback;
        }
        if (pointer.floats != null) {
            return pointer.floats.get(pointer.offset + vertex * pointer.stride / 4 + component);
        }
        int at = pointer.offset + vertex * pointer.stride;
        if (pointer.type == GL20.GL_UNSIGNED_BYTE) {
            return (pointer.bytes.get(at + component) & 0xff) / 255f;
        }
        return pointer.bytes.getFloat(at + component * 4);
    }

    private void triangle(int... vertices) {
        float[] x = new float[3], y = new float[3];
        for (int i = 0; i < 3; i++) {
            float px = attribute("a_position", vertices[i], 0, 0), py = attribute("a_position", vertices[i], 1, 0);
            float w = mMatrix[3] * px + mMatrix[7] * py + mMatrix[15];
            x[i] = ((mMatrix[0] * px + mMatrix[4] * py + mMatrix[12]) / w + 1) / 2 * mWidth;
            y[i] = ((mMatrix[1] * px + mMatrix[5] * py + mMatrix[13]) / w + 1) / 2 * mHeight;
        }
        float area = (x[1] - x[0]) * (y[2] - y[0]) - (x[2] - x[0]) * (y[1] - y[0]);
        if (area == 0) {
            return;
        }
        int left = Math.max(0, (int) Math.floor(Math.min(x[0], Math.min(x[1], x[2]))));
        int right = Math.min(mWidth - 1, (int) Math.ceil(Math.max(x[0], Math.max(x[1], x[2]))));
        int bottom = Math.max(0, (int) Math.floor(Math.min(y[0], Math.min(y[1], y[2]))));
        int top = Math.min(mHeight - 1, (int) Math.ceil(Math.max(y[0], Math.max(y[1], y[2]))));
        int[] texels = mTextures.get(mTexture);
        for (int py = bottom; py <= top; py++) {
            for (int px = left; px <= right; px++) {
                float cx = px + 0.5f, cy = py + 0.5f;
                float w0 = ((x[1] - cx) * (y[2] - cy) - (x[2] - cx) * (y[1] - cy)) / area;
                float w1 = ((x[2] - cx) * (y[0] - cy) - (x[0] - cx) * (y[2] - cy)) / area;
                float w2 = 1 - w0 - w1;
                if (w0 < 0 || w1 < 0 || w2 < 0) {
                    continue;
                }
                int texel = 0xffffffff;
                if (texels != null) {
                    float u = w0 * attribute("a_texCoord0", vertices[0], 0, 0) + w1 * attribute("a_texCoord0", vertices[1], 0, 0)
                            + w2 * attribute("a_texCoord0", vertices[2], 0, 0);
                    float v = w0 * attribute("a_texCoord0", vertices[0], 1, 0) + w1 * attribute("a_texCoord0", vertices[1], 1, 0)
                            + w2 * attribute("a_texCoord0", vertices[2], 1, 0);
                    int tx = Math.min(texels[0] - 1, Math.max(0, (int) (u * texels[0])));
                    int ty = Math.min(texels[1] - 1, Math.max(0, (int) (v * texels[1])));
                    texel = texels[2 + ty * texels[0] + tx];
                }
                int alpha = Math.round((texel & 0xff) * attribute("a_color", vertices[0], 3, 1));
                if (alpha > 0) {
                    // The pixel is overwritten with no blending, even when GL_BLEND is enabled,
                    // and no depth or scissor test is applied.
                    mPixels[py * mWidth + px] = texel & 0xffffff00 | alpha;
                }
            }
        }
    }

    /** Rows from the bottom, as GL gives them, four bytes R, G, B, A per pixel. */
    private void readPixels(int x, int y, int width, int height, ByteBuffer out) {
        ByteBuffer target = out.duplicate();
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int px = x + column, py = y + row;
                // Pixels outside the framebuffer read as 0, and the format and type arguments are
                // ignored: the output is always four RGBA bytes per pixel.
                int pixel = px < mWidth && py < mHeight ? mPixels[py * mWidth + px] : 0;
                target.putInt((row * width + column) * 4, pixel);
            }
        }
    }
}
