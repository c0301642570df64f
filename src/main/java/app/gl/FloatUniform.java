/*
 * Holds one float in a public field and sends it to the shader location with glUniform1f each time
 * it is uploaded.
 */
package app.gl;

import android.opengl.GLES20;

public class FloatUniform extends Uniform {	
	public float value;
	
	public FloatUniform(String name) {
		super(name);
	}
	
	@Override
	protected void upload(ShaderProgram program, int location) {
		GLES20.glUniform1f(location, value);
	}
}
