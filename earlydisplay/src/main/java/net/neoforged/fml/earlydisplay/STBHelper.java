package net.neoforged.fml.earlydisplay;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.stb.STBImage;

/** Reads resources from the classpath into the direct buffers that stb and GL take. */
final class STBHelper {
    private STBHelper() {}

    /** The resource's bytes, ready to read; initialCapacity is only a hint, as readAllBytes sizes itself. */
    static ByteBuffer readFromClasspath(String name, int initialCapacity) throws IOException {
        try (InputStream in = STBHelper.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) throw new FileNotFoundException(name);
            byte[] bytes = in.readAllBytes();
            return BufferUtils.createByteBuffer(bytes.length).put(bytes).flip();
        }
    }

    /** RGBA pixels for MemoryUtil.memFree to free, or null when the image is missing or undecodable. */
    static ByteBuffer loadImageFromClasspath(String name, int initialCapacity, int[] w, int[] h, int[] channels) {
        try {
            return STBImage.stbi_load_from_memory(readFromClasspath(name, initialCapacity), w, h, channels, 4);
        } catch (IOException missing) {
            return null;
        }
    }
}
