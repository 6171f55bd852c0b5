/*
 * Opens an 854x480 window with an OpenGL 3.2 core, forward-compatible context on a thread of its
 * own and redraws it until close() clears the running flag or the user closes the window. start()
 * builds the object and starts that thread. The thread owns GLFW, the context, the shader, the
 * vertex buffer and the font for its whole life. Each frame fits the viewport and shader to the
 * framebuffer, resets the global alpha, draws the scene and its overlay, swaps, polls events and
 * sleeps out the rest of a sixtieth of a second.
 */
package net.neoforged.fml.earlydisplay;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.locks.LockSupport;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.system.MemoryUtil;

/**
 * The loading screen's window, started by the game: an OpenGL 3.2 core window whose render thread
 * draws AtmLoadingScene about 60 times a second until close() or the window's own close button.
 */
public final class DisplayWindow {
    /**
     * 1_000_000_000 / 60 truncates to 16,666,666 ns, about 16.67 ms per frame.
     */
    private static final long FRAME_NANOS = 1_000_000_000L / 60;

    private final Thread renderThread = new Thread(this::run, "atmmenu-render");
    /**
     * Volatile because close() writes it from another thread and the render loop must see that
     * write.
     */
    private volatile boolean running = true;

    private DisplayWindow() {}

    public static DisplayWindow start() {
        DisplayWindow window = new DisplayWindow();
        window.renderThread.start();
        return window;
    }

    /** Ends the render loop and waits until the window is destroyed. */
    public void close() {
        running = false;
        try {
            renderThread.join();
        } catch (InterruptedException e) {
            // join's InterruptedException clears the interrupt flag, so it is set again for the
            // caller; close() then returns without waiting for the window to go.
            Thread.currentThread().interrupt();
        }
    }

    private void run() {
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start");
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        long window = GLFW.glfwCreateWindow(854, 480, "Loading", MemoryUtil.NULL, MemoryUtil.NULL);
        if (window == MemoryUtil.NULL) throw new IllegalStateException("no OpenGL 3.2 core window");
        try {
            GLFW.glfwMakeContextCurrent(window);
            // Must follow glfwMakeContextCurrent on this same thread, or the GL calls below have
            // no context.
            GL.createCapabilities();
            ElementShader shader = new ElementShader();
            SimpleBufferBuilder buffer = new SimpleBufferBuilder();
            SimpleFont font = new SimpleFont("DejaVuSansMono.ttf", 16);
            GL32C.glEnable(GL32C.GL_BLEND);
            GL32C.glClearColor(0, 0, 0, 1);
            int[] w = new int[1], h = new int[1];
            for (int tick = 0; running && !GLFW.glfwWindowShouldClose(window); tick++) {
                // Taken before drawing, so the wait at the loop's end subtracts this frame's work;
                // a frame over 16.67 ms gives a negative wait and parkNanos returns at once.
                long frameStart = System.nanoTime();
                // The framebuffer size, not the window size, feeds both the viewport and
                // screenSize, so one shader unit stays one framebuffer pixel.
                GLFW.glfwGetFramebufferSize(window, w, h);
                GL32C.glViewport(0, 0, w[0], h[0]);
                GL32C.glClear(GL32C.GL_COLOR_BUFFER_BIT);
                shader.activate();
                shader.updateScreenSizeUniform(w[0], h[0]);
                // Reset to 255 before the scene draws, so a value left by the previous frame does
                // not carry over.
                RenderElement.globalAlpha = 255;
                RenderElement.DisplayContext ctx = new RenderElement.DisplayContext(w[0], h[0], shader);
                AtmLoadingScene.render(buffer, ctx, tick);
                AtmLoadingScene.overlay(font, buffer, ctx, tick);
                GLFW.glfwSwapBuffers(window);
                GLFW.glfwPollEvents();
                // Paces frames itself: a virtual display may not wait for vertical sync.
                LockSupport.parkNanos(FRAME_NANOS - (System.nanoTime() - frameStart));
            }
        } catch (IOException e) {
            // SimpleFont's constructor declares IOException; run() is the thread's Runnable and
            // cannot throw checked exceptions, so it is wrapped.
            throw new UncheckedIOException(e);
        } finally {
            // Reached after the loop ends or throws, so the window and GLFW are torn down on this
            // thread either way.
            GLFW.glfwDestroyWindow(window);
            GLFW.glfwTerminate();
        }
    }
}
