package com.zaldelio.spyglass.glClasses;

import android.opengl.GLES20;

import java.util.HashMap;

/**
 * This static class provides access to shader programs and texture binding in batched renderers.
 * Shader programs are cached by the hash of their source code.
 */
public class riGraphicTools {
    //---------------------------------------------------------------------------------------------- Constants
    // Solid Color Shader
    public static final String vs_SolidColor =
            "uniform \tmat4 \t\tuMVPMatrix;" +
                    "attribute \tvec4 \t\tvPosition;" +
                    "void main() {" +
                    "  gl_Position = uMVPMatrix * vPosition;" +
                    "}";
    public static final String fs_SolidColor =
            "precision mediump float;" +
                    "uniform vec4 fColor;" +
                    "void main() {" +
                    "  gl_FragColor = fColor;" +
                    "}";
    // Sprite Shader 'Vertex Shader'
    public static final String vs_Sprite =
            "uniform mat4 uMVPMatrix;" +
                    "attribute vec4 vPosition;" +
                    "attribute vec4 vColor;" +
                    "attribute vec2 vTexCoord;" +
                    "varying vec4 v_color;" +
                    "varying vec2 v_texCoord;" +
                    "void main() {" +
                    "  gl_Position = uMVPMatrix * vPosition;" +
                    "  v_texCoord = vTexCoord;" +
                    "  v_color = vColor;" +
                    "}";
    // Sprite Shader 'Fragment Shader'
    public static final String fs_Sprite =
            "precision mediump float;" +
                    "varying vec4 v_color;" +
                    "varying vec2 v_texCoord;" +
                    "uniform sampler2D fTexture;" +
                    "void main() {" +
                    "  gl_FragColor = texture2D( fTexture, v_texCoord ) * v_color;" +
                    "  gl_FragColor.rgb *= v_color.a;" +
                    "}";
    // Static Variables
    // Shader programs cache
    private static HashMap<Integer, Integer> cachedPrograms = new HashMap<Integer, Integer> (5);
    // These two variables are used to avoid successive activation of the same shader program and texture.
    public static int activeShaderProgram;
    /**
     * Both start at 0. Code that calls glUseProgram or glBindTexture directly must update these,
     * or a later activate call with a matching id is skipped.
     */
    public static int activeTexture;
    //---------------------------------------------------------------------------------------------- Methods

    /**
     * Return a shader program created by requested shader codes. If requested program is available in cache, it returns from the cache directly.
     *
     * @param _vertexShaderCode Vertex Shader Code string.
     * @param _fragmentShaderCode Fragment Shader Code string.
     * @return ShaderProgram Id of the shader program.
     */
    public static int getShaderProgram(String _vertexShaderCode, String _fragmentShaderCode) {
        // The key is String.hashCode of the two sources joined, so the same pair of sources maps
        // to the same cached program.
        Integer hashCode = (_vertexShaderCode + _fragmentShaderCode).hashCode();
        if(cachedPrograms.containsKey(hashCode))
            return cachedPrograms.get(hashCode);
        else {
            // Compiling and linking happen only on a cache miss. The resulting id is cached and
            // returned on every later call.
            int vs = loadShader(GLES20.GL_VERTEX_SHADER, _vertexShaderCode);
            int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, _fragmentShaderCode);
            int program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, vs);
            GLES20.glAttachShader(program, fs);
            GLES20.glLinkProgram(program);
            cachedPrograms.put(hashCode, program);
            return program;
        }
    }

    /**
     * glUseProgram is skipped when the id equals the one last set through this method.
     */
    public static void activateShaderProgram(int _shaderProgram) {
        if(activeShaderProgram == _shaderProgram)
            return;
        activeShaderProgram = _shaderProgram;
        GLES20.glUseProgram(_shaderProgram);
    }

    /**
     * Binds to GL_TEXTURE_2D on whichever texture unit is active. The cached id does not record
     * the unit.
     */
    public static void activateTexture(int _targetTexture) {
        if(activeTexture == _targetTexture)
            return;
        activeTexture = _targetTexture;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _targetTexture);
    }


    /**
     * Creates and compiles a shader of the given type and returns its id. It must run on a thread
     * with a current GL context.
     */
    private static int loadShader(int type, String shaderCode) {

        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);

        return shader;
    }


}
