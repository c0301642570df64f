package app.gl;

import java.util.HashMap;

/**
 * Base for named uniforms. It caches a location per program, so the lookup runs once per program.
 */
public abstract class Uniform {
	private static int nextId = 0;
	
	protected String name;
	protected int id;
	/**
	 * Keyed by ShaderProgram. A location of -1 is not cached, so a missing uniform is looked up
	 * again on each apply.
	 */
	private HashMap<ShaderProgram, Integer> locations;
	
	public Uniform(String name) {
		this.name = name;
		this.id = allocateId();
		
		//We keep track of locations associated with this uniform for the various shader programs it's associated with
		locations = new HashMap<>();
	}
	
	private static int allocateId() {
		return nextId++;
	}
	
	public void apply(ShaderProgram program) {
		applyNamed(program, name);
	}
	
	protected abstract void upload(ShaderProgram program, int location);
	
	// This first checks to see if ShaderProgram is linked before attempting to grab the uniform info.
	public void applyNamed(ShaderProgram program, String name) {
		// An unlinked program has no uniform locations, so nothing is cached or uploaded until it
		// links.
		if (!program.isLinked()) {
			return;
		}
		
		//Set or get the associated uniform location pointer on the openGL instance
		int location;
		if (!locations.containsKey(program)) {
			location = program.getUniformLocation(name);
			if (location != -1) {
				locations.put(program, location);
			}
		} else {
			location = locations.get(program);
		}
		
		//If the uniform is loaded on the GL context, we can upload the stored value appropriately
		if (location != -1) {
			upload(program, location);
		}
	}
}
