package app.gl;

/* It contains the buffername, a buffer and the number of components a single value must have */
// It is used by the mesh class
class VertexAttribute {
	public String name;
	public float[] data;
	int components;
	/**
	 * Set once at construction; data holds components floats per vertex.
	 */
	final Mesh owner;

	VertexAttribute(Mesh owner) {
		this.owner = owner;
	}
}
