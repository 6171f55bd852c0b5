package net.neoforged.fml.earlydisplay;

import org.lwjgl.opengl.GL32C;
import org.lwjgl.stb.STBTTAlignedQuad;

/** What the scene shares with the window: the alpha to draw with, the frame's context and text drawing. */
final class RenderElement {
    /** 0 to 255, the alpha everything is drawn with; the window sets it each frame. */
    static int globalAlpha = 255;

    record DisplayContext(int scaledWidth, int scaledHeight, ElementShader elementShader) {}

    private RenderElement() {}

    static int atmLineHeight(SimpleFont font) {
        return font.lineHeight();
    }

    static int atmTextWidth(SimpleFont font, String text) {
        return font.width(text);
    }

    /** Draws text with its top left at (x, y) in a batch of its own, the font bitmap on unit 0. */
    static void atmText(SimpleFont font, SimpleBufferBuilder b, DisplayContext ctx, int x, int y, String text, int colour) {
        GL32C.glActiveTexture(GL32C.GL_TEXTURE0);
        GL32C.glBindTexture(GL32C.GL_TEXTURE_2D, font.texture());
        ctx.elementShader().updateTextureUniform(0);
        ctx.elementShader().updateRenderTypeUniform(ElementShader.RenderType.FONT);
        b.begin(SimpleBufferBuilder.Format.POS_TEX_COLOR, SimpleBufferBuilder.Mode.TRIANGLES);
        try (STBTTAlignedQuad q = STBTTAlignedQuad.malloc()) {
            float pen = x;
            for (char c : text.toCharArray()) {
                pen = font.glyph(c, pen, y, q);
                // Triangles 0-1-2 and 0-2-3 of the glyph's corners, clockwise from the top left.
                b.pos(q.x0(), q.y0()).tex(q.s0(), q.t0()).colour(colour).endVertex();
                b.pos(q.x1(), q.y0()).tex(q.s1(), q.t0()).colour(colour).endVertex();
                b.pos(q.x1(), q.y1()).tex(q.s1(), q.t1()).colour(colour).endVertex();
                b.pos(q.x0(), q.y0()).tex(q.s0(), q.t0()).colour(colour).endVertex();
                b.pos(q.x1(), q.y1()).tex(q.s1(), q.t1()).colour(colour).endVertex();
                b.pos(q.x0(), q.y1()).tex(q.s0(), q.t1()).colour(colour).endVertex();
            }
        }
        b.draw();
    }
}
