/*
 * Reads each shader's GLSL text from a raw resource, compiles it, and links both shaders into a
 * program object. A failure at any step is logged and reported as 0, so callers test for 0 instead
 * of catching exceptions. A current GL context is required.
 */
package com.mivevo.util;

import android.content.res.Resources;

import com.mivevo.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import static android.opengl.GLES20.*;

/**
 * Builds a GL program from two raw GLSL resources. Runs on the GL thread.
 */
public class ShaderLoader {
    private static final String TAG = ShaderLoader.class.getSimpleName();

    /**
     * @return 程序ID, 0 when a shader does not compile or the program does not link
     */
    public static int loadProgram(Resources res, int vertexRawId, int fragmentRawId) {
        int vertexShader = compile(GL_VERTEX_SHADER, readRaw(res, vertexRawId));
        int fragmentShader = compile(GL_FRAGMENT_SHADER, readRaw(res, fragmentRawId));
        // If either shader fails, the method stops before any program object is created.
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0;
        }

        int program = glCreateProgram();
        glAttachShader(program, vertexShader);
        glAttachShader(program, fragmentShader);
        glLinkProgram(program);

        int[] status = new int[1];
        glGetProgramiv(program, GL_LINK_STATUS, status, 0);
        // A status of 0 means the link failed; the info log is read before the program is deleted.
        if (status[0] == 0) {
            Logger.error(TAG, "link failed : " + glGetProgramInfoLog(program));
            glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int compile(int type, String source) {
        int shader = glCreateShader(type);
        glShaderSource(shader, source);
        glCompileShader(shader);

        int[] status = new int[1];
        glGetShaderiv(shader, GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Logger.error(TAG, "compile failed : " + glGetShaderInfoLog(shader));
            glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * A read error is logged, and an empty string is returned instead of an exception being
     * thrown.
     */
    private static String readRaw(Resources res, int rawId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = res.openRawResource(rawId)) {
            // Copies the stream in 1 KB chunks until read returns -1; try-with-resources closes
            // the stream on both paths.
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded only after the whole resource has been read, so a multi-byte
            // UTF-8 character split across chunks stays intact.
            return out.toString("UTF-8");
        } catch (IOException e) {
            Logger.error(TAG, "read shader failed", e);
            return "";
        }
    }
}
