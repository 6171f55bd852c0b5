/*
 * Compiles and links the single shader program the loading screen draws with and keeps the
 * locations of its three uniforms. The vertex stage maps pixel positions, origin at the top left,
 * into clip space. The fragment stage chooses plain colour, textured colour or font coverage by
 * the renderType integer. Callers activate() first and then set the uniforms, since the setters
 * act on the program in use.
 */
package net.neoforged.fml.earlydisplay;

import org.lwjgl.opengl.GL32C;

/** The GLSL 150 program everything is drawn with; positions are scaled-screen pixels from the top left. */
final class ElementShader {
    /**
     * The ordinals 0, 1 and 2 are the integers the fragment shader compares, so reordering changes
     * what each type draws.
     */
    enum RenderType { BAR, TEXTURE, FONT }

    /**
     * For an 854x480 screen, pixel (0, 0) maps to clip (-1, 1) and (854, 480) to (1, -1); y is
     * negated because pixel y grows downward.
     */
    private static final String VERTEX = """
            #version 150
            in vec2 position;
            in vec2 uv;
            in vec4 colour;
            uniform vec2 screenSize;
            out vec2 fUv;
            out vec4 fColour;
            void main() {
                fUv = uv;
                fColour = colour;
                gl_Position = vec4(position / screenSize * vec2(2.0, -2.0) + vec2(-1.0, 1.0), 0.0, 1.0);
            }
            """;
    // renderType is RenderType's ordinal: BAR the colour alone, TEXTURE texture times colour,
    // FONT the colour with the one-channel font bitmap as alpha.
    private static final String FRAGMENT = """
            #version 150
            in vec2 fUv;
            in vec4 fColour;
            uniform sampler2D tex;
            uniform int renderType;
            out vec4 fragColour;
            void main() {
                if (renderType == 1) fragColour = texture(tex, fUv) * fColour;
                else if (renderType == 2) fragColour = vec4(fColour.rgb, fColour.a * texture(tex, fUv).r);
                else fragColour = fColour;
            }
            """;

    /**
     * A uniform the linker drops as unused gets location -1, and glUniform calls on -1 are
     * ignored.
     */
    private final int program, screenSize, texture, renderType;

    ElementShader() {
        program = GL32C.glCreateProgram();
        GL32C.glAttachShader(program, compile(GL32C.GL_VERTEX_SHADER, VERTEX));
        GL32C.glAttachShader(program, compile(GL32C.GL_FRAGMENT_SHADER, FRAGMENT));
        // Attribute locations as SimpleBufferBuilder lays them out.
        GL32C.glBindAttribLocation(program, 0, "position");
        GL32C.glBindAttribLocation(program, 1, "uv");
        GL32C.glBindAttribLocation(program, 2, "colour");
        // Attribute bindings take effect only at link time, so they must come before this call.
        GL32C.glLinkProgram(program);
        if (GL32C.glGetProgrami(program, GL32C.GL_LINK_STATUS) == 0)
            throw new IllegalStateException(GL32C.glGetProgramInfoLog(program));
        // Uniform locations exist only after a successful link, so they are looked up here.
        screenSize = GL32C.glGetUniformLocation(program, "screenSize");
        texture = GL32C.glGetUniformLocation(program, "tex");
        renderType = GL32C.glGetUniformLocation(program, "renderType");
    }

    /**
     * Compiles one stage; a GLSL error throws with the driver's log, so a bad source fails at
     * construction instead of drawing nothing.
     */
    private static int compile(int type, String source) {
        int shader = GL32C.glCreateShader(type);
        GL32C.glShaderSource(shader, source);
        GL32C.glCompileShader(shader);
        if (GL32C.glGetShaderi(shader, GL32C.GL_COMPILE_STATUS) == 0)
            throw new IllegalStateException(GL32C.glGetShaderInfoLog(shader));
        return shader;
    }

    void activate() {
        GL32C.glUseProgram(program);
    }

    void updateScreenSizeUniform(int width, int height) {
        GL32C.glUniform2f(screenSize, width, height);
    }

    /**
     * A texture unit index, 0 for GL_TEXTURE0, not a texture name.
     */
    void updateTextureUniform(int unit) {
        GL32C.glUniform1i(texture, unit);
    }

    void updateRenderTypeUniform(RenderType type) {
        // BAR's ordinal 0 matches neither 1 nor 2 and falls to the plain colour branch.
        GL32C.glUniform1i(renderType, type.ordinal());
    }
}
