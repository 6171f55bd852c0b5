package net.neoforged.fml.earlydisplay;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.neoforged.fml.loading.progress.ProgressMeter;
import net.neoforged.fml.loading.progress.StartupNotificationManager;

import org.lwjgl.opengl.GL32C;
import org.lwjgl.system.MemoryUtil;

/**
 * All the Mods 10's loading screen: the cells of {@link AtmWorld} appear one by one in an isometric
 * projection as loading progresses, over a starry background, with a progress bar and stage text on top.
 */
final class AtmLoadingScene {

    private static final Path LOAD_TIME = Path.of("config", "atmmenu-loadtime.txt");
    private static final double DEFAULT_SECONDS = 150.0;
    private static final double APPEAR_SECONDS = 0.35; // duration of a cell's appear animation
    private static final int UNIT = 14;

    private static final int PURPLE = 0xB062FF, GOLD = 0xFFD45A, EMBER = 0xFF8A30;

    private static List<AtmWorld.Cell> cells;
    private static long[] shownAt;
    private static long startNanos, lastNanos;
    private static double expectedSeconds = DEFAULT_SECONDS, shown;
    private static boolean saved;
    private static float[][] stars;
    private static final List<float[]> motes = new ArrayList<>();

    // Atlas rectangles (x, y, w, h) per material from atmmenu_blocks.png/.txt. Materials without a
    // sprite are drawn as flat-coloured boxes.
    private static final Map<AtmWorld.Mat, int[]> SPRITES = new EnumMap<>(AtmWorld.Mat.class);
    private static int atlasW, atlasH, spriteScale;
    private static boolean atlasTried;
    private static float cx, cy, scale; // iso projection origin and block size, recomputed each frame
    private static int mode; // 0 none, 1 flat-coloured tris, 2 atlas tris

    private AtmLoadingScene() {}

    static void render(SimpleBufferBuilder buffer, RenderElement.DisplayContext ctx, int tick) {
        long now = System.nanoTime();
        // Lazy start: the clock, and the load time saved below, count from the first rendered
        // frame.
        if (cells == null) init(now);
        // The atlas is tried once; a failed load is not retried and leaves flat colours.
        if (!atlasTried) {
            atlasTried = true;
            loadAtlas();
        }
        double elapsedSec = (now - startNanos) / 1e9;
        // The step is capped at 0.1 s so a stalled frame can't jump the smoothing or the motes.
        // The first frame gets 0 because lastNanos starts at now.
        float dtSec = (float) Math.min(0.1, (now - lastNanos) / 1e9);
        lastNanos = now;
        double progress = progress(elapsedSec);
        // Eases shown toward progress at 4 per second. At 60 fps each frame closes about 6.7% of
        // the gap and never more than 40% (the dt cap), so shown lags but never overshoots.
        shown += (progress - shown) * Math.min(1.0f, dtSec * 4.0f);

        int a = RenderElement.globalAlpha;
        int sw = ctx.scaledWidth(), sh = ctx.scaledHeight();
        // Block size follows the viewport size; the projection is centred on screen.
        scale = (sw / 1.74f + sh) / 74f;
        cx = sw / 2f;
        cy = sh / 2f;

        // Publish the viewport aspect ratio as a system property.
        System.setProperty("atmmenu.loading.aspect", String.valueOf((double) sw / sh));

        // Straight-alpha colour blending; destination alpha accumulates as 1-(1-a)(1-dst).
        GL32C.glBlendFuncSeparate(GL32C.GL_SRC_ALPHA, GL32C.GL_ONE_MINUS_SRC_ALPHA, GL32C.GL_ONE, GL32C.GL_ONE_MINUS_SRC_ALPHA);

        mode = 0;
        begin(buffer, ctx, 1);
        quad(buffer, 0, 0, sw, 0, sw, sh, 0, sh,
                rgba(0x04050C, a), rgba(0x0B0A1E, a), rgba(0x160C26, a), rgba(0x0A1230, a));

        // Fixed stars: deterministic positions and sizes with a soft twinkle.
        for (int i = 0; i < stars.length; i++) {
            float[] st = stars[i];
            // Brightness factor swings between 0.1 and 1.0; rate follows the star's size, phase
            // its index.
            float tw = (float) (0.55 + 0.45 * Math.sin(elapsedSec * (1.5 + st[2]) + i));
            float s = Math.max(1f, scale * 0.05f * st[2]);
            int col = rgba(0xFFFFFF, (int) (a * 0.75f * tw));
            quad(buffer, st[0] * sw - s, st[1] * sh - s, st[0] * sw + s, st[1] * sh - s,
                    st[0] * sw + s, st[1] * sh + s, st[0] * sw - s, st[1] * sh + s, col, col, col, col);
        }

        float t = (float) elapsedSec;
        double pulse = 0.5 + 0.5 * Math.sin(elapsedSec * 3.0); // shared glow breath

        // Cells in painter's order; each appears once the shown progress reaches its threshold.
        for (int ci = 0; ci < cells.size(); ci++) {
            AtmWorld.Cell c = cells.get(ci);
            if (shown < c.at()) continue;
            // Skip cells whose projected bounds are off screen, with a margin.
            float[] cp = iso(c.x() + c.sx() / 2f, c.y() + c.sy() / 2f, c.z() + c.sz() / 2f);
            float rr = scale * (c.sx() + c.sy() + c.sz() + 1);
            float margin = scale * 3f;
            // The test uses the resting position; the onset offset offy is not included.
            if (cp[0] + rr < -margin || cp[0] - rr > sw + margin
                    || cp[1] + rr < -margin * 4 || cp[1] - rr > sh + margin) continue;
            // shownAt starts only when a cell first passes the cull, so a cell that becomes
            // visible later still plays its animation; 0 means not yet seen.
            if (shownAt[ci] == 0) shownAt[ci] = now;
            double rel = (now - shownAt[ci]) / 1e9;

            // Onset animation: DROP falls in from 4 blocks above, RISE comes up from just below and fades
            // in, GROW rises from below the ground and takes 1.5x as long.
            double k = Math.min(1.0, rel >= APPEAR_SECONDS * 1.5 ? 1.0
                    : rel / (APPEAR_SECONDS * (c.mode() == AtmWorld.Mode.GROW ? 1.5 : 1.0)));
            float offy = switch (c.mode()) {
                case DROP -> (float) (4.0 * Math.pow(1.0 - k, 2));
                // y + offy starts at -2 for every GROW cell, whatever its height.
                case GROW -> -(float) ((c.y() + 2) * Math.pow(1.0 - k, 2));
                case RISE -> (float) -(1.5 * Math.pow(1.0 - k, 2));
            };
            AtmWorld.Mat mat = c.mat();
            // DROP is opaque from the start; the others fade in and reach full alpha at k = 2/3.
            int alpha = c.mode() == AtmWorld.Mode.DROP ? a : (int) (a * Math.min(1.0, k * 1.5));
            int[] sp = SPRITES.get(mat);
            // A sprite is one atlas rectangle at the floored origin and ignores sx/sy/sz; non-unit
            // cells of non-natural materials get a box sized to the cell.
            if (sp != null && (c.unit() || mat.natural)) {
                // Textured sprite; glowing materials pulse toward their glow colour once settled.
                int shade = mat.glow >= 0 && rel > APPEAR_SECONDS
                        ? mix(0xFFFFFF, mat.glow, (float) (0.2 + 0.35 * pulse)) : 0xFFFFFF;
                // floor() snaps each sprite to whole block coordinates.
                sprite(buffer, ctx, sp, (float) Math.floor(c.x()),
                        (float) Math.floor(c.y()) + offy, (float) Math.floor(c.z()), rgba(shade, alpha));
            } else {
                int col = mat.glow >= 0 && rel > APPEAR_SECONDS
                        ? mix(mat.colour, mat.glow, (float) (0.25 + 0.5 * pulse)) : mat.colour;
                // sprite() may have left the batch textured; switch back before untextured
                // triangles.
                begin(buffer, ctx, 1);
                box(buffer, c.x(), c.y() + offy, c.z(), c.sx(), c.sy(), c.sz(), col, alpha);
            }
            // Landing burst: four dots spread outward and fade over 0.25s once a drop has settled.
            if (c.mode() == AtmWorld.Mode.DROP && c.sy() >= 1 && c.group() == 0
                    && rel >= APPEAR_SECONDS && rel < APPEAR_SECONDS + 0.25) {
                begin(buffer, ctx, 1);
                landing(buffer, c, (float) ((rel - APPEAR_SECONDS) / 0.25), a, 0xFFC890);
            }
        }

        // Fire glows, smoke, sparks and orbiting diamonds once loading is nearly done.
        begin(buffer, ctx, 1);
        // The time estimate alone stops at 0.9, so this needs the Minecraft Progress meter above
        // about 0.68 (0.75 + 0.25 * 0.68 = 0.92).
        if (shown > 0.92) live(buffer, t, dtSec, tick, pulse, a);

        buffer.draw();
        mode = 0;

        // Reaching 0.999 needs the meter at about 0.996. The time is written once per run, rounded
        // to whole seconds, for init to read on the next launch; write errors are ignored.
        if (progress >= 0.999 && !saved) {
            saved = true;
            try {
                Files.createDirectories(LOAD_TIME.getParent());
                Files.writeString(LOAD_TIME, String.valueOf(Math.round(elapsedSec)));
            } catch (Exception ignored) {}
        }
    }

    /** Screen-space overlay: progress bar, current stage name, percentage and latest message. */
    static void overlay(SimpleFont font, SimpleBufferBuilder b, RenderElement.DisplayContext ctx, int tick) {
        int a = RenderElement.globalAlpha;
        int width = ctx.scaledWidth(), height = ctx.scaledHeight();
        // At least 240 px wide and 4 px tall.
        int barW = Math.max(240, (int) (width * 0.38f)), barH = Math.max(4, height / 160);
        int x0 = (width - barW) / 2, x1 = x0 + barW;
        int lh = RenderElement.atmLineHeight(font);
        int barY = height - Math.max(28, height / 16) - lh; // sit clear under the label/percent band

        ctx.elementShader().updateTextureUniform(0);
        ctx.elementShader().updateRenderTypeUniform(ElementShader.RenderType.BAR);
        b.begin(SimpleBufferBuilder.Format.POS_TEX_COLOR, SimpleBufferBuilder.Mode.TRIANGLES);

        // Dark gradient behind the text and bar, transparent at the top.
        int ink = 0x0C0806;
        quad(b, 0, barY - lh * 1.8f, width, barY - lh * 1.8f, width, height, 0, height,
                rgba(ink, 0), rgba(ink, 0), rgba(ink, (int) (a * 0.45f)), rgba(ink, (int) (a * 0.45f)));
        // Backing plate + three-segment metal gradient fill + moving highlight sweep.
        int uiShade = rgba(0, (int) (a * 0.6f));
        quad(b, x0 - 1, barY - 1, x1 + 1, barY - 1, x1 + 1, barY + barH + 1, x0 - 1, barY + barH + 1,
                uiShade, uiShade, uiShade, uiShade);
        float p = (float) Math.max(0, Math.min(1, shown));
        int fillEnd = x0 + Math.round(barW * p);
        var stops = AtmWorld.METALS;
        for (int seg = 0; seg < 3; seg++) {
            // Integer thirds: with barW 300 the segments are 0-100, 100-200, 200-300 from x0, and
            // the last always ends exactly at x1.
            int s0 = x0 + barW * seg / 3, s1 = x0 + barW * (seg + 1) / 3;
            if (fillEnd <= s0) break;
            int e = Math.min(fillEnd, s1);
            // Inner segment ends use METALS midpoints, so neighbours meet in the same colour;
            // METALS needs at least 3 entries.
            int c0opaque = rgba(seg == 0 ? stops[0] : mix(stops[seg - 1], stops[seg], 0.5f), a);
            int c1opaque = rgba(seg == 2 ? stops[2] : mix(stops[seg], stops[seg + 1], 0.5f), a);
            // A partly filled segment ends in the colour the full bar has at fillEnd: at p 0.5
            // with barW 300 the middle segment ends halfway between its end colours.
            int right = e == s1 ? c1opaque : rgba(mix(seg == 0 ? stops[0] : mix(stops[seg - 1], stops[seg], 0.5f),
                    seg == 2 ? stops[2] : mix(stops[seg], stops[seg + 1], 0.5f),
                    (float) (e - s0) / (s1 - s0)), a);
            quad(b, s0, barY, e, barY, e, barY + barH, s0, barY + barH,
                    c0opaque, right, right, c0opaque);
        }
        if (fillEnd > x0 + 4) {
            double sweepCycle = 1.6;
            // The highlight crosses the filled part every 1.6 s; its 24 px tail is clipped at x0.
            float sweepX = x0 + (fillEnd - x0) * (float) ((System.nanoTime() / 1e9 % sweepCycle) / sweepCycle);
            int hotA = rgba(0xFFFFFF, (int) (a * 0.45f)), hotO = rgba(0xFFFFFF, 0);
            quad(b, Math.max(x0, sweepX - 24), barY, sweepX, barY, sweepX, barY + barH, Math.max(x0, sweepX - 24), barY + barH,
                    hotO, hotA, hotA, hotO);
        }
        b.draw();

        // Above the bar: the current stage (with its step count) and the percentage.
        String current = "All the Mods 10";
        var progressMeters = StartupNotificationManager.getCurrentProgress();
        if (!progressMeters.isEmpty()) {
            ProgressMeter meter = progressMeters.get(0);
            current = meter.label().getText();
            // The Minecraft Progress meter gets no step count; progress() reads it instead.
            if (meter.steps() > 0 && !"Minecraft Progress".equals(meter.name()))
                current += "  " + meter.current() + "/" + meter.steps();
        }
        String percent = Math.round(p * 100) + "%";
        int tCol = rgba(0xF2ECE2, a), tDim = rgba(0xC8B8A4, (int) (a * 0.8f)), tGold = rgba(0xF7E21C, a);
        RenderElement.atmText(font, b, ctx, x0, barY - lh - 4, asciiLine(current), tCol);
        RenderElement.atmText(font, b, ctx, x1 - RenderElement.atmTextWidth(font, percent), barY - lh - 4, percent, tGold);

        // Below the bar: the latest startup message, ASCII-only and truncated to the bar width.
        var messages = StartupNotificationManager.getMessages();
        if (!messages.isEmpty()) {
            String message = asciiLine(messages.get(0).message().getText());
            // The width of "m" stands for every character; max(1, ...) avoids dividing by zero.
            // Cut text keeps maxChars - 3 characters plus "...", maxChars in all.
            int maxChars = barW / Math.max(1, RenderElement.atmTextWidth(font, "m"));
            if (message.length() > maxChars) message = message.substring(0, Math.max(0, maxChars - 3)) + "...";
            RenderElement.atmText(font, b, ctx, x0, barY + barH + 6, message, tDim);
        }
        // Restore the plain alpha blend.
        GL32C.glBlendFunc(GL32C.GL_SRC_ALPHA, GL32C.GL_ONE_MINUS_SRC_ALPHA);
    }

    /** Replaces every character outside printable ASCII with '?'. */
    private static String asciiLine(String s) {
        StringBuilder clean = new StringBuilder(s.length());
        // Keeps chars 32..126; control and non-ASCII chars become '?', a surrogate pair becomes
        // "??".
        for (char c : s.toCharArray()) clean.append(c >= 32 && c < 127 ? c : '?');
        return clean.toString();
    }

    /** Ambient effects: flickering fire glows, smoke, sparks and orbiting gold diamonds. */
    private static void live(SimpleBufferBuilder buffer, float t, float dt, int tick, double pulse, int a) {
        // Flickering glows at the two fire sites.
        float flick = (float) (0.75 + 0.15 * Math.sin(t * 7) + 0.1 * Math.sin(t * 17.3));
        float[] site = iso((float) AtmWorld.FIRES[1][0], (float) AtmWorld.FIRES[1][1] + 0.5f, (float) AtmWorld.FIRES[1][2]);
        fan(buffer, site[0], site[1], scale * 1.6f * flick, rgba(EMBER, (int) (a * 0.45f)), rgba(EMBER, 0));
        site = iso((float) AtmWorld.FIRES[0][0] + 0.5f, (float) AtmWorld.FIRES[0][1] + 0.6f, (float) AtmWorld.FIRES[0][2] + 0.5f);
        fan(buffer, site[0], site[1], scale * 1.9f * flick, rgba(EMBER, (int) (a * 0.4f)), rgba(EMBER, 0));

        // A smoke puff every 3rd tick, a burst of five sparks every 11th.
        if (tick % 3 == 0) {
            var s = AtmWorld.SMOKE[(int) (Math.random() * AtmWorld.SMOKE.length)];
            motes.add(new float[] {(float) s[0] + (float) (Math.random() - 0.5) * 0.4f,
                    (float) s[1], (float) s[2] + (float) (Math.random() - 0.5) * 0.4f, 0, 0});
        }
        if (tick % 11 == 0) {
            var s = AtmWorld.SPARKS[(int) (Math.random() * AtmWorld.SPARKS.length)];
            for (int i = 0; i < 5; i++) motes.add(new float[] {(float) s[0], (float) s[1], (float) s[2], 0, 1 + i});
        }
        // Backwards so remove(i) doesn't skip a mote. Each mote is {x, y, z, age, kind}: kind 0 is
        // smoke, 1..5 a spark's burst index.
        for (int i = motes.size() - 1; i >= 0; i--) {
            float[] m = motes.get(i);
            m[3] += dt;
            if (m[4] >= 1) { // spark: arcs up and dies fast
                float life = 0.7f;
                if (m[3] > life) { motes.remove(i); continue; }
                // Horizontal direction fanned by the burst index.
                float heading = m[4] * 1.7f;
                // Height 1.6t - 3.5t^2 peaks about 0.18 blocks up at 0.23 s and is about 0.6 below
                // the start when the spark dies at 0.7 s.
                float[] ip = iso(m[0] + (float) Math.cos(heading) * m[3] * 1.4f,
                        m[1] + m[3] * 1.6f - m[3] * m[3] * 3.5f,
                        m[2] + (float) Math.sin(heading) * m[3] * 1.4f);
                float sr = Math.max(1f, scale * 0.05f);
                int col = rgba(0xCFE4FF, (int) (a * (1 - m[3] / life)));
                quad(buffer, ip[0] - sr, ip[1] - sr, ip[0] + sr, ip[1] - sr,
                        ip[0] + sr, ip[1] + sr, ip[0] - sr, ip[1] + sr, col, col, col, col);
            } else { // smoke: drifts up and sideways, growing and fading
                if (m[3] > 4) { motes.remove(i); continue; }
                // Smoke lives 4 s; radius grows 0.35 to 1.05 blocks while alpha falls to 0.
                float age = m[3] / 4.0f;
                float[] ip = iso(m[0] + m[3] * 0.25f, m[1] + m[3] * 0.7f, m[2] - m[3] * 0.1f);
                fan(buffer, ip[0], ip[1], scale * (0.35f + 0.7f * age),
                        rgba(0x55575E, (int) (a * 0.55f * (1 - age))), rgba(0x55575E, 0));
            }
        }

        // Four gold diamonds circling a fixed point (phases 90deg apart, with a vertical bob).
        float orbX = 10.85f, orbY = 1.55f, orbZ = 17.2f;
        for (int i = 0; i < 4; i++) {
            // One orbit takes 2*pi/2.6, about 2.4 s; the bob uses 2*ph, so it rises and falls
            // twice per orbit.
            double ph = t * 2.6 + i * Math.PI / 2;
            float[] ip = iso(orbX + (float) Math.cos(ph) * 0.42f,
                    orbY + 0.12f * (float) Math.sin(ph * 2),
                    orbZ + (float) Math.sin(ph) * 0.42f);
            float s = Math.max(1.5f, scale * 0.09f);
            int col = rgba(GOLD, a);
            quad(buffer, ip[0], ip[1] - s, ip[0] + s * 0.6f, ip[1], ip[0], ip[1] + s, ip[0] - s * 0.6f, ip[1], col, col, col, col);
        }
    }

    /** Time-based progress estimate (capped at 90%, 2.5 min by default or the last recorded load time)
     *  raised by the "Minecraft Progress" meter (75-100%). */
    private static double progress(double elapsedSeconds) {
        // With expectedSeconds 150, 75 s gives 0.45, and from 150 s on it stays at 0.9. Only the
        // first Minecraft Progress meter counts and it can only raise the result: meter 0.5 gives
        // 0.875.
        double time = Math.min(0.9, elapsedSeconds / expectedSeconds * 0.9);
        for (var meter : StartupNotificationManager.getCurrentProgress())
            if ("Minecraft Progress".equals(meter.name()))
                return Math.max(time, 0.75 + meter.progress() * 0.25);
        return time;
    }

    private static void init(long now) {
        startNanos = now;
        lastNanos = now;
        try {
            // Values under 10 s become 10; a missing or unparsable file means 150 s. The path is
            // relative to the working directory.
            expectedSeconds = Math.max(10, Double.parseDouble(Files.readString(LOAD_TIME).trim()));
        } catch (Exception ignored) {
            expectedSeconds = DEFAULT_SECONDS;
        }
        // Cells outside group 1 that aren't hidden in the iso view, sorted by the sum of their centre
        // coordinates so nearer cells are painted after the ones they occlude.
        List<AtmWorld.Cell> live = new ArrayList<>();
        for (var c : AtmWorld.cells()) if (c.group() != 1 && !c.isoHidden()) live.add(c);
        // List.sort is stable, so cells with equal keys keep their AtmWorld.cells() order.
        live.sort(Comparator.comparingDouble(c -> c.x() + c.sx() / 2f + c.y() + c.sy() / 2f
                + c.z() + c.sz() / 2f));
        cells = live;
        shownAt = new long[cells.size()];
        // Fixed seed: the same stars every launch. Size is 0.4 plus 1.2 times a product of two
        // uniforms, so 0.4..1.6, mostly small.
        Random rng = new Random(10);
        stars = new float[220][];
        for (int i = 0; i < stars.length; i++) {
            // x, y, size
            stars[i] = new float[] {rng.nextFloat(), rng.nextFloat(), 0.4f + rng.nextFloat() * rng.nextFloat() * 1.2f};
        }
    }

    /** Loads the material sprite atlas (atmmenu_blocks.png) and its manifest (atmmenu_blocks.txt) from the
     *  classpath and uploads the image as an RGBA GL texture on slot 14. Missing or broken assets leave
     *  SPRITES empty, so every material falls back to flat colours. */
    private static void loadAtlas() {
        ByteBuffer maniBuf = null, pngBuf = null;
        try {
            maniBuf = STBHelper.readFromClasspath("atmmenu_blocks.txt", 16 * 1024);
            byte[] bytes = new byte[maniBuf.remaining()];
            maniBuf.get(bytes);
            String text = new String(bytes, StandardCharsets.UTF_8);
            int scale = 0;
            Map<AtmWorld.Mat, int[]> rects = new EnumMap<>(AtmWorld.Mat.class);
            // Lines are "scale N" or "MATERIAL x y w h"; trim() drops a trailing \r, and rows with
            // too few tokens or a leading # are skipped.
            for (String line : text.split("\n")) {
                String[] p = line.trim().split("\\s+");
                if (p.length < 2) continue;
                if (p[0].equals("scale")) scale = Integer.parseInt(p[1]);
                else if (p.length >= 5 && !p[0].startsWith("#")) try {
                    // NumberFormatException is an IllegalArgumentException, so a row with bad
                    // numbers is skipped too. A bad scale value reaches the outer catch and drops
                    // the whole atlas.
                    rects.put(AtmWorld.Mat.valueOf(p[0]), new int[] {
                            Integer.parseInt(p[1]), Integer.parseInt(p[2]),
                            Integer.parseInt(p[3]), Integer.parseInt(p[4]) });
                } catch (IllegalArgumentException skip) { // a row naming a material this build doesn't know
                }
            }
            int[] w = new int[1], h = new int[1], ch = new int[1];
            pngBuf = STBHelper.loadImageFromClasspath("atmmenu_blocks.png", 4 * 1024 * 1024, w, h, ch);
            // Without an image or a positive scale nothing is uploaded and SPRITES stays empty;
            // finally still frees the pixels.
            if (pngBuf == null || scale <= 0) return;
            int tex = GL32C.glGenTextures();
            GL32C.glActiveTexture(GL32C.GL_TEXTURE14); // slot 14, sampled by the TEXTURE render type
            GL32C.glBindTexture(GL32C.GL_TEXTURE_2D, tex);
            GL32C.glTexImage2D(GL32C.GL_TEXTURE_2D, 0, GL32C.GL_RGBA, w[0], h[0], 0,
                    GL32C.GL_RGBA, GL32C.GL_UNSIGNED_BYTE, pngBuf);
            GL32C.glGenerateMipmap(GL32C.GL_TEXTURE_2D);
            GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D, GL32C.GL_TEXTURE_MIN_FILTER, GL32C.GL_LINEAR_MIPMAP_LINEAR);
            GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D, GL32C.GL_TEXTURE_MAG_FILTER, GL32C.GL_LINEAR);
            // Mip levels 0..3 only.
            GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D, GL32C.GL_TEXTURE_MAX_LEVEL, 3);
            GL32C.glActiveTexture(GL32C.GL_TEXTURE0); // leave the default active texture unit selected
            atlasW = w[0];
            atlasH = h[0];
            spriteScale = scale;
            // SPRITES is filled only after the upload succeeds, so an earlier throw leaves it
            // empty.
            SPRITES.putAll(rects);
        } catch (Throwable ignored) {
            SPRITES.clear();
        } finally {
            // glTexImage2D copies the pixels, so the buffer can be freed after upload.
            if (pngBuf != null) MemoryUtil.memFree(pngBuf);
        }
    }

    /** Batch switch: flushes the current primitive run on a mode change. */
    private static void begin(SimpleBufferBuilder buffer, RenderElement.DisplayContext ctx, int m) {
        // The same mode keeps appending to the open batch. Mode 0 means no batch is open, so
        // nothing is flushed; render() resets mode to 0 after its last draw.
        if (mode == m) return;
        if (mode != 0) buffer.draw();
        if (m == 2) { // textured tris sample the atlas on slot 14
            ctx.elementShader().updateTextureUniform(14);
            ctx.elementShader().updateRenderTypeUniform(ElementShader.RenderType.TEXTURE);
        } else {
            ctx.elementShader().updateTextureUniform(0);
            ctx.elementShader().updateRenderTypeUniform(ElementShader.RenderType.BAR);
        }
        buffer.begin(SimpleBufferBuilder.Format.POS_TEX_COLOR, SimpleBufferBuilder.Mode.TRIANGLES);
        mode = m;
    }

    /** One atlas sprite drawn as a screen-aligned quad centred on the projected block centre, tinted
     *  by col. */
    private static void sprite(SimpleBufferBuilder buffer, RenderElement.DisplayContext ctx, int[] s,
                        float x, float y, float z, int col) {
        begin(buffer, ctx, 2);
        float[] o = iso(x + 0.5f, y + 0.5f, z + 0.5f);
        // pp is screen pixels per atlas pixel: with spriteScale 32 and scale 16 a 64-wide
        // rectangle is 32 px wide. Size follows the rectangle, not the cell.
        float pp = scale / spriteScale;
        float hw = s[2] * pp / 2, hh = s[3] * pp / 2;
        float u0 = s[0] / (float) atlasW, v0 = s[1] / (float) atlasH;
        float u1 = (s[0] + s[2]) / (float) atlasW, v1 = (s[1] + s[3]) / (float) atlasH;
        vertex(buffer, o[0] - hw, o[1] - hh, u0, v0, col); vertex(buffer, o[0] + hw, o[1] - hh, u1, v0, col);
        vertex(buffer, o[0] + hw, o[1] + hh, u1, v1, col);
        vertex(buffer, o[0] - hw, o[1] - hh, u0, v0, col); vertex(buffer, o[0] + hw, o[1] + hh, u1, v1, col);
        vertex(buffer, o[0] - hw, o[1] + hh, u0, v1, col);
    }

    private static void centredBox(SimpleBufferBuilder buffer, float centreX, float y, float z, float sx, float sy, float sz, int col, int alpha) {
        // x and z are the centre; y is the bottom face.
        box(buffer, centreX - sx / 2, y, z - sz / 2, sx, sy, sz, col, alpha);
    }

    private static void landing(SimpleBufferBuilder buffer, AtmWorld.Cell c, float k, int a, int col) {
        float[] o = iso(c.x() + 0.5f, c.y() + 1.0f, c.z() + 0.5f);
        int fade = rgba(col, (int) (a * (1 - k)));
        for (int i = 0; i < 4; i++) {
            // Dots start 0.2 blocks out and reach 0.8 at k 1; halving y flattens the spread onto
            // the iso ground.
            float ang = (float) (i * Math.PI / 2 + 0.6), d = scale * (0.2f + 0.6f * k);
            float px = o[0] + (float) Math.cos(ang) * d, py = o[1] + (float) Math.sin(ang) * d * 0.5f;
            float s = scale * 0.08f;
            quad(buffer, px - s, py - s, px + s, py - s, px + s, py + s, px - s, py + s, fade, fade, fade, fade);
        }
    }

    /** Glow disc made of 16 radial triangles, inner colour at the centre blending to edge at the rim. */
    private static void fan(SimpleBufferBuilder buffer, float centreX, float centreY, float r, int inner, int edge) {
        // 16 triangles, 48 vertices; uv stays 0 because fans are drawn only in untextured mode.
        int steps = 16;
        for (int i = 0; i < steps; i++) {
            double a1 = i * Math.PI * 2 / steps, a2 = (i + 1) * Math.PI * 2 / steps;
            vertex(buffer, centreX, centreY, 0, 0, inner);
            vertex(buffer, centreX + (float) Math.cos(a1) * r, centreY + (float) Math.sin(a1) * r, 0, 0, edge);
            vertex(buffer, centreX + (float) Math.cos(a2) * r, centreY + (float) Math.sin(a2) * r, 0, 0, edge);
        }
    }

    /** Isometric projection: world +x reads down-right, +z down-left, y is up-screen; world point
     *  (16.5, 0, 13) lands on the screen origin (cx, cy). */
    private static float[] iso(float x, float y, float z) {
        // 0.866 and 0.5 are cos and sin of 30 degrees: one block along +x moves about 11.7 px
        // right and 6.75 px down at scale 13.5.
        float dx = x - 16.5f, dz = z - 13f;
        return new float[] {
                cx + (dx - dz) * scale * 0.866f,
                cy + (dx + dz) * scale * 0.5f - y * scale
        };
    }

    /** Iso box: three shaded-face quads (top brightest, left, right darkest). */
    private static void box(SimpleBufferBuilder buffer, float x, float y, float z, float sx, float sy, float sz, int col, int alpha) {
        int top = rgba(col, alpha), left = rgba(shade(col, 0.80f), alpha), right = rgba(shade(col, 0.64f), alpha);
        float x2 = x + sx, y2 = y + sy, z2 = z + sz;
        // Only the top (y2), front-left (z2) and front-right (x2) faces are built; corner (x, y,
        // z) is never needed.
        float[] a = iso(x, y2, z), b = iso(x2, y2, z), c = iso(x2, y2, z2), d = iso(x, y2, z2);
        float[] e = iso(x2, y, z), f = iso(x2, y, z2), g = iso(x, y, z2);
        quad(buffer, a[0], a[1], b[0], b[1], c[0], c[1], d[0], d[1], top, top, top, top);     // top
        quad(buffer, d[0], d[1], c[0], c[1], f[0], f[1], g[0], g[1], left, left, left, left); // left (front-left)
        quad(buffer, c[0], c[1], b[0], b[1], e[0], e[1], f[0], f[1], right, right, right, right); // right (front-right)
    }

    private static void quad(SimpleBufferBuilder buffer, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4,
                      int c1, int c2, int c3, int c4) {
        // Triangles 1-2-3 and 1-3-4: corners must go around the quad in order.
        vertex(buffer, x1, y1, 0, 0, c1); vertex(buffer, x2, y2, 0, 0, c2); vertex(buffer, x3, y3, 0, 0, c3);
        vertex(buffer, x1, y1, 0, 0, c1); vertex(buffer, x3, y3, 0, 0, c3); vertex(buffer, x4, y4, 0, 0, c4);
    }

    private static void vertex(SimpleBufferBuilder buffer, float x, float y, float u, float v, int col) {
        buffer.pos(x, y).tex(u, v).colour(col).endVertex();
    }

    private static int rgba(int rgb, int a) {
        // Packs as 0xAABBGGRR with alpha clamped to 0..255; rgba(0xFF8A30, 255) is 0xFF308AFF. mix
        // and shade take 0xRRGGBB, so their results go in here, never the reverse.
        return (Math.max(0, Math.min(255, a)) << 24) | (rgb & 0xFF) << 16 | ((rgb >> 8) & 0xFF) << 8 | ((rgb >> 16) & 0xFF);
    }

    private static int shade(int rgb, float f) {
        // Scales each channel and truncates; shade(0xB062FF, 0.80f) is 0x8C4ECC. Input alpha bits
        // are dropped.
        return ((int) (((rgb >> 16) & 0xFF) * f)) << 16 | ((int) (((rgb >> 8) & 0xFF) * f)) << 8 | (int) ((rgb & 0xFF) * f);
    }

    /**
     * Per-channel linear blend, truncated: t 0 gives a, 1 gives b, and mix(0xFFFFFF, 0xFFD45A,
     * 0.5f) is 0xFFE9AC. t is not clamped.
     */
    static int mix(int a, int b, float t) {
        int r = (int) (((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = (int) (((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return r << 16 | g << 8 | bl;
    }
}
