package net.neoforged.fml.earlydisplay;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.stb.STBTTAlignedQuad;
import org.lwjgl.stb.STBTTBakedChar;
import org.lwjgl.stb.STBTTFontinfo;
import org.lwjgl.stb.STBTruetype;
import org.lwjgl.system.MemoryStack;

/** Printable ASCII of a TrueType font from the classpath, baked by stb_truetype into a one-channel texture. */
final class SimpleFont {
    private static final int ATLAS = 512, FIRST = 32, COUNT = 95;

    private final STBTTBakedChar.Buffer chars = STBTTBakedChar.create(COUNT);
    private final int texture, ascent, lineHeight;

    SimpleFont(String name, int pixelHeight) throws IOException {
        ByteBuffer ttf = STBHelper.readFromClasspath(name, 512 * 1024);
        ByteBuffer bitmap = BufferUtils.createByteBuffer(ATLAS * ATLAS);
        STBTruetype.stbtt_BakeFontBitmap(ttf, pixelHeight, bitmap, ATLAS, ATLAS, FIRST, chars);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            STBTTFontinfo info = STBTTFontinfo.malloc(stack);
            STBTruetype.stbtt_InitFont(info, ttf);
            IntBuffer asc = stack.mallocInt(1), desc = stack.mallocInt(1), gap = stack.mallocInt(1);
            STBTruetype.stbtt_GetFontVMetrics(info, asc, desc, gap);
            // The bake used the same scale, so these match the glyph quads.
            float scale = STBTruetype.stbtt_ScaleForPixelHeight(info, pixelHeight);
            ascent = Math.round(asc.get(0) * scale);
            lineHeight = Math.round((asc.get(0) - desc.get(0) + gap.get(0)) * scale);
        }
        texture = GL32C.glGenTextures();
        GL32C.glBindTexture(GL32C.GL_TEXTURE_2D, texture);
        GL32C.glPixelStorei(GL32C.GL_UNPACK_ALIGNMENT, 1);
        GL32C.glTexImage2D(GL32C.GL_TEXTURE_2D, 0, GL32C.GL_R8, ATLAS, ATLAS, 0, GL32C.GL_RED, GL32C.GL_UNSIGNED_BYTE, bitmap);
        GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D, GL32C.GL_TEXTURE_MIN_FILTER, GL32C.GL_LINEAR);
        GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D, GL32C.GL_TEXTURE_MAG_FILTER, GL32C.GL_LINEAR);
    }

    int texture() {
        return texture;
    }

    int lineHeight() {
        return lineHeight;
    }

    int width(String text) {
        float w = 0;
        for (char c : text.toCharArray()) w += chars.get(index(c)).xadvance();
        return Math.round(w);
    }

    /** Fills q with glyph c's screen and atlas corners, for a line whose top is at top, and returns the next pen x. */
    float glyph(char c, float x, float top, STBTTAlignedQuad q) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer px = stack.floats(x), py = stack.floats(top + ascent);
            STBTruetype.stbtt_GetBakedQuad(chars, ATLAS, ATLAS, index(c), px, py, q, true);
            return px.get(0);
        }
    }

    // Characters the bake lacks are drawn as '?'.
    private static int index(char c) {
        return (c >= FIRST && c < FIRST + COUNT ? c : '?') - FIRST;
    }
}
