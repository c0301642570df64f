/*
 * Holds 1 to 4 float components in a public array and uploads them as one vector whose length
 * matches the array.
 */
package app.gl;

import android.opengl.GLES20;

public class VectorUniform  extends Uniform {
	public float components[];
		
	public VectorUniform(String name, int numComponents) {
		super(name);
		components = new float[numComponents];
		if (numComponents < 1 || numComponents > 4) {
			GlLog.logError("Error: Uniform Vector " + name + " must be 1, 2, 3 or 4 components" );
		}
	}

	@Override
	protected void upload(ShaderProgram program, int location) {
		// The call is picked by the array length fixed in the constructor; a length outside 1 to 4
		// matches no branch, so nothing is sent, and the constructor only logs that case.
		if (components.length == 3) {
			GLES20.glUniform3fv(location, 1, components, 0);
		} else if (components.length == 2) {
			GLES20.glUniform2fv(location, 1, components, 0);
		} else if (components.length == 4) {
			GLES20.glUniform4fv(location, 1, components, 0);
		} else if (components.length == 1) {
			GLES20.glUniform1fv(location, 1, components, 0);
		}
	}
}
