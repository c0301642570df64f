/*
 * Holds a square float matrix of side 2, 3 or 4 in a public array and uploads it untransposed with
 * the GLES20 call that matches its side.
 */
package app.gl;

import android.opengl.GLES20;

public class MatrixUniform extends Uniform {
	public float matrix[];
	private int size;
	
	public MatrixUniform(String name, int size) {
		super(name);
		this.size = size;
		matrix = new float[size * size];
		
		if (size < 2 || size > 4) {
			GlLog.logError("Error: Uniform Matrix " + name + " must be of type R^2x2, R^3x3 or R^4x4" );
		}
	}
	
	@Override
	protected void upload(ShaderProgram program, int location) {
		// A side outside 2 to 4 matches no branch, so upload sends nothing.
		if (size == 4) {
			GLES20.glUniformMatrix4fv(location, 1, false, matrix, 0);
		} else if (size == 3) {
			GLES20.glUniformMatrix3fv(location, 1, false, matrix, 0);
		} else if (size == 2) {
			GLES20.glUniformMatrix2fv(location, 1, false, matrix, 0);
		}
	}
}
