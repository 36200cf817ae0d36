package app.render;

import static android.opengl.GLES20.*;

import app.core.DebugLog;

public class ShaderUtils {

    /**
     * Compiles the given source as a shader of the given type. The info log is read before the
     * delete, because the handle is not valid once it has been deleted.
     */
    public static int compileShader(final String shaderCode, final int shaderType) {
        int shaderHandle = glCreateShader(shaderType);

        if (shaderHandle != 0) {
            // Pass in the shader source.
            glShaderSource(shaderHandle, shaderCode);

            // Compile the shader.
            glCompileShader(shaderHandle);

            // Get the compilation status.
            final int[] compileStatus = new int[1];
            glGetShaderiv(shaderHandle, GL_COMPILE_STATUS, compileStatus, 0);

            // If the compilation failed, delete the shader.
            if (compileStatus[0] == 0) {
                DebugLog.logSevere("Shader compile error.");
                DebugLog.logSevere(glGetShaderInfoLog(shaderHandle));
                glDeleteShader(shaderHandle);
                shaderHandle = 0;
            }
        }

        // Returns 0 when the handle could not be created or the source failed to compile, so
        // callers must check for 0 before attaching it to a program.
        return shaderHandle;
    }
}
