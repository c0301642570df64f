package app.gl;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// This class contains multiple shaders and links them together. The result of
// the linking can be drawn with the mesh class.
// It can load shaders including vertex and fragment shaders directly from the
// raw resources, but this is not required for proper use.
// Uniforms and attributes must be specified manually by the user
public class ShaderProgram {

	// shader sources and their types, which are compiled when linking
	private List<String> shaderSources;
	/**
	 * Parallel to shaderSources: index i in both lists describes one shader. Sources stay after
	 * linking, so link() can be repeated, and later additions accumulate.
	 */
	private List<Integer> shaderTypes;

	private boolean linked;
	private int programId;
	// These variables save a log, which is printed to the user, who wants to
	// compile this shader
	private String log;

	private Context context;

	public ShaderProgram(Context context) {
		shaderSources = new ArrayList<>();
		shaderTypes = new ArrayList<>();
		linked = false;
		programId = 0;
		this.context = context;
	}

	// This function compiles a shader of a specified type out of the given
	// source
	private int compileShader(int shaderType, String source) {
		// Create a shader of the provided type
		int shader = GLES20.glCreateShader(shaderType);
		GlLog.checkGlError("glCreateShader");

		// The compilation may fail, if it does, we want to return 0
		if (shader != 0) {
			// Try to compile
			GLES20.glShaderSource(shader, source);
			GLES20.glCompileShader(shader);

			// Check if the compilation succeeded
			int[] compiled = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
			GlLog.checkGlError("glCompileShader");
			if (compiled[0] != GLES20.GL_TRUE) {
				String glesLog = GLES20.glGetShaderInfoLog(shader);
				this.log += glesLog;

				GlLog.logError("Error: could not compile shader, Errorlog: "
						+ glesLog);
				// Remove the shader on compilation error
				GLES20.glDeleteShader(shader);
				shader = 0;
			} else {
				// Check, if the shader compiled with warnings
				String glesLog = GLES20.glGetShaderInfoLog(shader);

				this.log += glesLog;

				if (glesLog != null && glesLog.length() > 0) {
					GlLog.logWarning(glesLog);
				}

			}
		}
		return shader;
	}

	// This method loads a shader source from the raw resources of the project
	private String loadSource(int id) throws IOException {
		InputStream inputStream = context.getResources().openRawResource(id);
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream));
		StringBuilder text = new StringBuilder();
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				text.append(line + "\n");
			}
		} finally {
			reader.close();
		}
		return text.toString();
	}

	// This method tries to link the program with the previously specified
	// shaders
	public void link() {
		// Relinking deletes the old program first, so programId stays 0 and isLinked() returns
		// false if this attempt fails.
		if (linked) {
			// remove the previously generated program
			GLES20.glDeleteProgram(programId);
			GlLog.checkGlError("glDeleteProgram");
			programId = 0;
			linked = false;
		}

		// compile the shaders
		Iterator<String> sourceIterator = shaderSources.iterator();
		Iterator<Integer> typeIterator = shaderTypes.iterator();
		List<Integer> shaders = new ArrayList<Integer>();
		while (sourceIterator.hasNext() && typeIterator.hasNext()) {
			String source = sourceIterator.next();
			int shader = compileShader(typeIterator.next(), source);
			if (shader != 0) {

				shaders.add(shader);
			} else {

				// if not everything was compiled correctly, clean up and don't
				// link
				log += "Error: not linking program due to compilation errors";
				GlLog.logError(log);
				// compileShader already deleted the failing shader; only the ones compiled before
				// it are deleted here, and no program is created.
				for (int shader2 : shaders) {
					GLES20.glDeleteShader(shader2);
					GlLog.checkGlError("glDeleteShader");
				}
				return;

			}

		}

		Log.i(GlLog.tag, "Continue with linking");

		// link the program
		programId = GLES20.glCreateProgram();
		GlLog.checkGlError("glCreateProgram");
		if (programId != 0) {
			for (int shader : shaders) {
				GLES20.glAttachShader(programId, shader);
				GlLog.checkGlError("glAttachShader");
			}

			// try to link
			GLES20.glLinkProgram(programId);
			int[] linkStatus = new int[1];
			GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, linkStatus,
					0);
			if (linkStatus[0] != GLES20.GL_TRUE) {
				String glesLog = GLES20.glGetProgramInfoLog(programId);
				this.log += glesLog;

				GlLog.logError("Could not link program, Errorlog: " + glesLog);
				// remove the program if linking fails
				GLES20.glDeleteProgram(programId);
				programId = 0;
			} else {
				linked = true;

				Log.i(GlLog.tag, "Done with compiling shader");

				// log warnings, if they occurred
				String glesLog = GLES20.glGetProgramInfoLog(programId);
				this.log += glesLog;

				if (glesLog != null && glesLog.length() > 0) {
					GlLog.logWarning(glesLog);
				}

			}

			// remove the shaders, we already linked them into our program
			for (int shader : shaders) {
				// This runs after both a successful and a failed link. GL defers deleting an
				// attached shader until its program is deleted, so the linked program stays
				// usable.
				GLES20.glDeleteShader(shader);
				GlLog.checkGlError("glDeleteShader");
			}

		}

	}

	// This method loads shaders of a raw resource file
	// Such a file starts with "(vertex)" or "(fragment)" at its first character,
	// meaning, the following until either end of file or the next tag is used as
	// a vertex shader
	// Additionally the "(fragment)" can be used analog
	public void loadFromResource(int id) {
		String source;
		try {
			source = loadSource(id);
		} catch (Exception e) {
			GlLog.logStackTrace(e.getStackTrace());
			return;
		}
		parseSource(source);
	}

	// Specify a shader as the source code string
	public void addShader(int type, String source) {
		shaderSources.add(source);
		shaderTypes.add(type);
	}

	// This function scans for (vertex) and (fragment) shaders inside of the
	// given source
	// It specifies a shader out of every found section
	public void parseSource(String source) {

		// Example: "(vertex)A(fragment)B" drops the first tag, leaving "A(fragment)B"; the loop
		// adds vertex "A", then fragment "B" once no tag is left.
		int vertexPosition = source.indexOf("(vertex)");
		int fragmentPosition = source.indexOf("(fragment)");

		// Because our file format specifies that the text starts with a header
		// for the first shader, the first header must occur at position 0
		if (vertexPosition != 0 && fragmentPosition != 0) {
			this.log += "Error: there must be at least one tag (vertex) or (fragment) in the first line starting with the first character of the code. Those tags can be used multiple times in the code. The section after the tag (vertex) is used as a vertex shader, and the section after the tag (fragment) is used as a fragment shader";
			GlLog.logError("Error: there must be at least one tag (vertex) or (fragment) in the first line starting with the first character of the code. Those tags can be used multiple times in the code. The section after the tag (vertex) is used as a vertex shader, and the section after the tag (fragment) is used as a fragment shader");
			return;
		}

		// shaderstart = the position, where the shader source can begin
		int shaderstart;
		int shadertype;

		// set shadertype and shaderstart for the first read shader
		if (vertexPosition == 0) {
			shaderstart = "(vertex)".length();
			shadertype = GLES20.GL_VERTEX_SHADER;
			source = source.substring(shaderstart);
		} else if (fragmentPosition == 0) {
			shaderstart = "(fragment)".length();
			shadertype = GLES20.GL_FRAGMENT_SHADER;
			source = source.substring(shaderstart);
		} else {
			shadertype = GLES20.GL_VERTEX_SHADER;
		}

		// Search every difference between the two tags
		while (true) {
			// Tags are found anywhere in the text, including inside GLSL comments. The nearer tag
			// ends the current section, and the text after a tag, including the rest of its line,
			// belongs to the next section.
			vertexPosition = source.indexOf("(vertex)");
			fragmentPosition = source.indexOf("(fragment)");

			int shaderend = source.length();
			int nextshadertype;
			int nextshaderstart;

			// set and calculate shaderend, nextshaderstart and nextshadertype
			if (vertexPosition >= 0
					&& (vertexPosition <= fragmentPosition || fragmentPosition == -1)) {
				shaderend = vertexPosition;
				nextshaderstart = "(vertex)".length();
				nextshadertype = GLES20.GL_VERTEX_SHADER;
			} else if (fragmentPosition >= 0) {
				shaderend = fragmentPosition;
				nextshaderstart = "(fragment)".length();
				nextshadertype = GLES20.GL_FRAGMENT_SHADER;
			} else {
				nextshaderstart = 0;
				nextshadertype = GLES20.GL_VERTEX_SHADER;
			}

			addShader(shadertype, source.substring(0, shaderend));
			// With no tag left, shaderend is the full length and nextshaderstart is 0, so source
			// becomes empty just before the loop ends.
			source = source.substring(shaderend + nextshaderstart);

			shadertype = nextshadertype;
			// Two adjacent tags give an empty section, which is still added as a shader source.
			if (vertexPosition == -1 && fragmentPosition == -1) {
				break;
			}
		}

	}

	// Get the location of a uniform by its name
	public int getUniformLocation(String name) {
		// -1 is returned for names that are not active uniforms of the linked program; GL errors
		// here are logged only as warnings.
		int handle = GLES20.glGetUniformLocation(programId, name);
		GlLog.checkGlWarning("glGetUniformLocation " + name);
		if (handle == -1) {
			GlLog.logWarning("Warning: could not locate uniform variable "
					+ name);
		}
		return handle;
	}

	// Activate to use this program to draw
	public void useProgram() {
		// Does nothing if link() was never called or the last link failed.
		if (linked) {
			GLES20.glUseProgram(programId);
			GlLog.checkGlError("glUseProgram");
		}
	}

	public boolean isLinked() {
		return linked;
	}

	public int getProgramId() {
		return programId;
	}

}
