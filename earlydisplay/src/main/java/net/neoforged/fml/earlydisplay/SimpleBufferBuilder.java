package net.neoforged.fml.earlydisplay;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.lwjgl.opengl.GL32C;
import org.lwjgl.system.MemoryUtil;

/** Collects vertices (x, y, u, v as floats, then 0xAABBGGRR colour) and draws them in one call. */
final class SimpleBufferBuilder {
    enum Format { POS_TEX_COLOR }

    enum Mode { TRIANGLES }

    private static final int STRIDE = 20;
    private ByteBuffer data = MemoryUtil.memAlloc(STRIDE * 4096).order(ByteOrder.LITTLE_ENDIAN);
    private int vao, vbo, vertices;

    void begin(Format format, Mode mode) {
        data.clear();
        vertices = 0;
    }

    SimpleBufferBuilder pos(float x, float y) {
        // Doubles the buffer when a frame needs more; memRealloc keeps the bytes and position.
        if (data.remaining() < STRIDE)
            data = MemoryUtil.memRealloc(data, data.capacity() * 2).order(ByteOrder.LITTLE_ENDIAN);
        data.putFloat(x).putFloat(y);
        return this;
    }

    SimpleBufferBuilder tex(float u, float v) {
        data.putFloat(u).putFloat(v);
        return this;
    }

    /** Little-endian, so 0xAABBGGRR lands in memory as R, G, B, A. */
    SimpleBufferBuilder colour(int abgr) {
        data.putInt(abgr);
        return this;
    }

    void endVertex() {
        vertices++;
    }

    void draw() {
        if (vao == 0) {
            // A core context draws only from a bound VAO; the layout matches ElementShader's inputs.
            vao = GL32C.glGenVertexArrays();
            vbo = GL32C.glGenBuffers();
            GL32C.glBindVertexArray(vao);
            GL32C.glBindBuffer(GL32C.GL_ARRAY_BUFFER, vbo);
            GL32C.glVertexAttribPointer(0, 2, GL32C.GL_FLOAT, false, STRIDE, 0);
            GL32C.glVertexAttribPointer(1, 2, GL32C.GL_FLOAT, false, STRIDE, 8);
            GL32C.glVertexAttribPointer(2, 4, GL32C.GL_UNSIGNED_BYTE, true, STRIDE, 16);
            for (int i = 0; i < 3; i++) GL32C.glEnableVertexAttribArray(i);
        }
        GL32C.glBindVertexArray(vao);
        GL32C.glBindBuffer(GL32C.GL_ARRAY_BUFFER, vbo);
        GL32C.glBufferData(GL32C.GL_ARRAY_BUFFER, data.flip(), GL32C.GL_STREAM_DRAW);
        GL32C.glDrawArrays(GL32C.GL_TRIANGLES, 0, vertices);
        begin(Format.POS_TEX_COLOR, Mode.TRIANGLES);
    }
}
