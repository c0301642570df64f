package app.gl;

import android.content.Context;
import android.opengl.GLES20;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

// This class draws a mesh onto the currently active framebuffer
// It can load a mesh from a raw resource file, but this is not required for proper use
// The mesh can be build using the "reset" and "addAttribute" methods
public class Mesh {

	/**
	 * Always 1, 2 or 3; changing it through setVerticesPerPolygon clears all attributes, so
	 * bufferedVertexCount stays a multiple of it.
	 */
	private int verticesPerPolygon = 3;
	/**
	 * Vertex count every pending attribute is padded to; build() and reset() set it back to zero.
	 */
	private int bufferedVertexCount = 0;
	private FloatBuffer vertexBuffer = null;
	private int vertexCount = 0;

	private int vertexStride = 0;

	private Context context;

	// Maps buffername to an object containing this buffer
	private HashMap<String, VertexAttribute> attributes;

	// List of all buffernames
	private List<String> attributeNames;
	// Specifies the offset (in floats) of each attribute inside a single vertex in the generated buffer
	private List<Integer> attributeOffsets;
	// Number of components, for example position has typically 3 (x,y,z)
	private List<Integer> attributeComponents;

	// Maps a shader to a list with the ids of all attribute-locations
	private HashMap<ShaderProgram, List<Integer>> shaderLocations;

	public Mesh(Context context) {
		this.context = context;
		attributes = new HashMap<>();
		attributeNames = new ArrayList<>();
		attributeOffsets = new ArrayList<>();
		attributeComponents = new ArrayList<>();

		shaderLocations = new HashMap<>();
	}

	// A simple file reading method
	private List<String> readLines(int id) throws IOException {
		InputStream inputStream = context.getResources().openRawResource(id);
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream));
		List<String> content = new LinkedList<String>();
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				content.add(line);
			}
		} finally {
			reader.close();
		}
		return content;
	}

	// Build an vbo using the previously specified attributes
	public void build() {
		// reset all previous generated data
		vertexBuffer = null;
		vertexCount = 0;
		vertexStride = 0;

		attributeNames.clear();
		attributeOffsets.clear();
		attributeComponents.clear();
		// Cached shader locations follow attributeNames order, which may change on a rebuild, so
		// they are dropped here.
		shaderLocations.clear();

		// convert the buffers map to an vector
		Vector<VertexAttribute> buffers = new Vector<VertexAttribute>(
				attributes.values());

		// calculate the properties of the generated buffer
		vertexStride = 0;
		vertexCount = bufferedVertexCount;
		int offset = 0;
		// Attribute order comes from HashMap iteration, not from insertion order; names,
		// components and offsets are recorded in this same order, which draw() relies on. Example:
		// position(3) and color(3) give a stride of 24 bytes and offsets 0 and 3.
		for (VertexAttribute va : buffers) {
			// vertexStride is in bytes while components in float
			vertexStride += va.components * 4;
			attributeNames.add(va.name);
			attributeComponents.add(va.components);
			attributeOffsets.add(offset);
			offset += va.components;
		}

		// Put all values for a vertex after each other, which means:
		// [x1,y1,z1,r1,g1,b1],[x2,y2,z2,r2,g2,b2],...
		float interleaved[] = new float[(vertexCount * vertexStride) / 4];

		int values = vertexStride / 4;
		for (int index = 0; index < buffers.size(); index++) {
			int offsetIn = attributeOffsets.get(index);
			int components = attributeComponents.get(index);
			float[] buffer = buffers.get(index).data;
			for (int i = 0; i < vertexCount; i++) {
				for (int j = 0; j < components; j++) {
					// Float index of component j of vertex i; with 6 floats per vertex, the color
					// (offset 3) of vertex 2 starts at 2*6+3 = 15.
					interleaved[i * values + j + offsetIn] = buffer[i
							* components + j];
				}
			}
		}

		// generate a vbo
		vertexBuffer = ByteBuffer.allocateDirect(vertexCount * vertexStride)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertexBuffer.put(interleaved).position(0);

		// remove obsolete original input vertices
		attributes.clear();
		// The pending attributes are consumed, so a second build() without new attributes yields a
		// buffer with zero vertices.
		bufferedVertexCount = 0;

	}

	// Read a mesh, which is a simple value-list file from the raw resources
	public void loadMesh(int id) {

		List<String> lines;

		try {
			lines = readLines(id);
		} catch (Exception e) {
			GlLog.logStackTrace(e.getStackTrace());
			return;
		}

		int verticesPerPolygon = 0;
		List<Float> vs = null;
		int components = 0;
		String attributename = new String();
		List<VertexAttribute> finalAttributes = new LinkedList<VertexAttribute>();

		int lineno = 0;
		// Read the mesh-file line by line
		for (String line : lines) {
			lineno++;

			List<Float> thisnumbers = new LinkedList<Float>();
			String onlynumbers = new String();

			// Separate the elements of the line from each other
			boolean isnumber = true;
			// Tokens are joined below without separators, so "( pos )" reads as "(pos)" and
			// "verticesPerPolygon = 3" as an assignment.
			for (String nst : line.split("(\t|\r|\\s)+")) {
				if (nst.length() == 0) {
					continue;
				}
				onlynumbers += nst;
				// Check if the value is a number
				try {
					Float f = Float.valueOf(nst);
					thisnumbers.add(f);
				} catch (Exception e) {
					isnumber = false;
				}

			}

			// A line is data only if every token parses as a float; a single non-numeric token
			// sends it to the header or assignment branch.
			if (isnumber && onlynumbers.length() != 0) {
				// save vertex-data

				if (vs == null) {
					GlLog.logError("Error: error at line "
							+ lineno
							+ " in mesh file, there must be an buffer list before any listing of numbers");
					return;
				} else {
					// check how many components each value must have
					if (components == 0) {
						// The first data line after a header fixes the component count for that
						// buffer.
						components = thisnumbers.size();
					} else if (components != thisnumbers.size()) {
						GlLog.logError("Error: error at line "
								+ lineno
								+ " in mesh file, each line of a buffer must have the same number of components");
						return;
					}
				}
				vs.addAll(thisnumbers);
			} else {
				if (onlynumbers.length() == 0) {
					// ignore empty lines
					continue;
				} else if (onlynumbers.charAt(0) == '('
						&& onlynumbers.charAt(onlynumbers.length() - 1) == ')') {
					String t = onlynumbers.substring(1,
							onlynumbers.length() - 1);
					// A header "(name)" closes the previous buffer and starts a new one; the name
					// must be an identifier.
					if (!t.matches("[a-zA-Z_][a-zA-Z_0-9]*")) {
						GlLog.logError("Error: syntax error in assignment in mesh file at lineno "
								+ lineno
								+ ", buffername must be a regexp matching [a-zA-Z_][a-zA-Z_0-9]*");
						return;
					} else {
						// let a new buffer start

						// End of the previous specified buffer, if it exists
						if (vs != null) {
							// A header followed directly by another header or by the end of the
							// file aborts the load.
							if (vs.size() == 0) {
								GlLog.logError("Error: located an attribute in mesh file without any attributes");
								return;
							}
							VertexAttribute va = new VertexAttribute(this);
							va.name = attributename;
							va.data = new float[vs.size()];
							for (int i = 0; i < vs.size(); i++) {
								va.data[i] = vs.get(i);
							}
							va.components = components;
							finalAttributes.add(va);
						}

						// Specify the name of the now following list of floats
						vs = new LinkedList<Float>();
						components = 0;
						attributename = t;
					}
				} else {
					// Try to scan for strings in the following pattern:
					// string1=string2
					int ii = onlynumbers.indexOf("=");
					try {
						if (ii == -1) {
							GlLog.logError("Error: syntax error in mesh file at lineno "
									+ lineno);
							return;
						}
						String s1 = onlynumbers.substring(0, ii);
						String s2 = onlynumbers.substring(ii + 1);

						// Only verticesPerPolygon is a known key, and the last assignment in the
						// file wins; other keys and non-integer values both end in the catch
						// below.
						if (s1.equals("verticesPerPolygon")) {
							verticesPerPolygon = Integer.valueOf(s2);
						} else {
							throw new Exception();
						}
					} catch (Exception e) {
						GlLog.logError("Error: syntax error in assignment in mesh file at lineno "
								+ lineno);
						return;
					}
				}
			}
		}
		// Ensure, that we could read values for verticesPerPolygon
		if (verticesPerPolygon <= 0 || verticesPerPolygon > 3) {
			GlLog.logError("Error: verticesPerPolygon in mesh file not specified or not 1, 2 or 3");
			return;
		}

		// End of the previous specified buffer, if it exists
		if (vs != null) {
			if (vs.size() == 0) {
				GlLog.logError("Error: located an attribute in mesh file without any attributes");
				return;
			}
			VertexAttribute va = new VertexAttribute(this);
			va.name = attributename;
			va.data = new float[vs.size()];
			for (int i = 0; i < vs.size(); i++) {
				va.data[i] = vs.get(i);
			}
			va.components = components;
			finalAttributes.add(va);
		}

		// Add the loaded data to this mesh
		this.setVerticesPerPolygon(verticesPerPolygon);
		// setVerticesPerPolygon ran first because a changed value resets the mesh and would drop
		// attributes added before it. Nothing reaches the mesh before this point, so a parse error
		// leaves it unchanged.
		for (VertexAttribute att : finalAttributes) {
			this.addAttribute(att.name, att.data, att.components);
		}
	}

	// This method deletes all data, which belongs to this mesh
	public void reset() {
		vertexBuffer = null;
		attributes.clear();
		bufferedVertexCount = 0;

		attributeNames.clear();
		attributeOffsets.clear();
		attributeComponents.clear();
		shaderLocations.clear();
		vertexCount = 0;
		vertexStride = 0;
	}

	// This method adds an buffer to the mesh
	// A buffer contains values, like position, normal vector, ...
	// All buffers must have an equal vertex-count
	public void addAttribute(String name, float[] data, int components) {
		// The range 1 to 4 matches the sizes glVertexAttribPointer accepts.
		if (!(components >= 1 && components <= 4)) {
			GlLog.logError("Error: a vertex attribute must have 1,2,3 or 4 components per vertex");
			return;
		}

		// ====Step 1==== Ensure that every buffer has an equal number of
		// vertices

		// Get overall previously added polygons
		int previousPolygonCount = bufferedVertexCount / verticesPerPolygon;
		// Calculate how many polygons the current added buffer will contain
		int polygonCount = (int) Math.ceil(((float) data.length) / components
				/ verticesPerPolygon);
		// If the new buffer has more polygons, it becomes the limiting factor,
		// otherwise the previous buffers have
		polygonCount = Math.max(previousPolygonCount, polygonCount);
		// update the overall previously added vertices
		bufferedVertexCount = polygonCount * verticesPerPolygon;

		// if the limiting factor has grown, add some additional vertices to
		// each previous buffer to make it equal again
		int missingVertices = verticesPerPolygon
				* (polygonCount - previousPolygonCount);
		// Example with 3 vertices per polygon: 6 buffered vertices (2 triangles) plus 21 floats of
		// 3 components (7 vertices) give ceil(7/3) = 3 polygons, so 9 vertices. Each existing
		// attribute gets 3 zero vertices, and the new data is padded from 21 to 27 floats.
		if (missingVertices > 0) {
			for (VertexAttribute att : attributes.values()) {
				int missingFloats = missingVertices * att.components;
				float[] attributedata = att.data;
				att.data = new float[attributedata.length + missingFloats];
				for (int i = 0; i < attributedata.length; i++) {
					att.data[i] = attributedata[i];
				}
				for (int i = attributedata.length; i < attributedata.length
						+ missingFloats; i++) {
					att.data[i] = 0.0f;
				}
			}
		}
		// if the user supplied data has not enough values, add some more
		// values, until its fine
		int floatsMissing = bufferedVertexCount * components;
		// Data is never truncated, because the ceil above keeps its length at most
		// bufferedVertexCount * components.
		if (data.length < floatsMissing) {
			float[] newdata = new float[floatsMissing];
			for (int i = 0; i < data.length; i++) {
				newdata[i] = data[i];
			}
			for (int i = data.length; i < floatsMissing; i++) {
				newdata[i] = 0.0f;
			}
			data = newdata;
		}

		// ====step 2==== write the new buffer in this mesh

		// Overwrite, if the buffername already exists
		if (attributes.containsKey(name)) {
			attributes.remove(name);
		}
		// Replacing a name keeps the larger of the old and new vertex counts, because
		// bufferedVertexCount never shrinks here.
		VertexAttribute va = new VertexAttribute(this);
		va.name = name;
		va.data = data;
		va.components = components;
		attributes.put(name, va);
	}

	// This method renders the mesh using the given shader on the currently
	// active framebuffer
	public void draw(ShaderProgram shader) {
		if (!shader.isLinked()) {
			GlLog.logError("Error: trying to render a mesh with a shader, which was not compiled");
			return;
		}
		if (vertexBuffer == null) {
			GlLog.logError("Error: trying to render a mesh, which is not compiled");
			return;
		}

		// Query the locations of the attributes from the shader
		List<Integer> shaderattributes;
		// Locations are cached per shader. When an attribute is missing, nothing is cached or
		// enabled, so the lookup repeats on the next draw.
		if (!shaderLocations.containsKey(shader)) {
			// Add this shader to the hashmap
			shaderattributes = new ArrayList<>();
			for (String attributeName : attributeNames) {
				int handle = GLES20.glGetAttribLocation(shader.getProgramId(),
						attributeName);
				GlLog.checkGlError("glGetAttribLocation " + attributeName);
				if (handle == -1) {
					GlLog.logError("Error: could not locate attribute "
							+ attributeName + " in a shader");
					return;
				}
				shaderattributes.add(handle);
			}
			shaderLocations.put(shader, shaderattributes);

		} else {
			shaderattributes = shaderLocations.get(shader);
		}

		// Specify vertices for attributes
		Iterator<Integer> shaderattributeit = shaderattributes.iterator();
		Iterator<Integer> componentIterator = attributeComponents.iterator();
		Iterator<Integer> offsetIterator = attributeOffsets.iterator();
		// This loop sets all attributes like position, normal vector, ...
		while (shaderattributeit.hasNext()) {
			// Prepare the data of this attribute
			int shaderattributehandle = shaderattributeit.next();
			int components = componentIterator.next();
			int offset = offsetIterator.next();

			// Position counts floats and offsets are stored in floats, so GL starts at this
			// attribute's first component, while the stride is given in bytes.
			vertexBuffer.position(offset);
			GLES20.glVertexAttribPointer(shaderattributehandle, components,
					GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
			GlLog.checkGlError("glVertexAttribPointer");

			GLES20.glEnableVertexAttribArray(shaderattributehandle);
			GlLog.checkGlError("glEnableVertexAttribArray");
		}

		// Draw the mesh
		if (verticesPerPolygon == 3) {
			// vertexCount is a multiple of verticesPerPolygon, so no partial primitive is drawn.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
		} else if (verticesPerPolygon == 2) {
			GLES20.glDrawArrays(GLES20.GL_LINES, 0, vertexCount);
		} else if (verticesPerPolygon == 1) {
			GLES20.glDrawArrays(GLES20.GL_POINTS, 0, vertexCount);
		}

		// Deactivate the attributes
		for (int shaderattr : shaderattributes) {
			// Disabling these arrays after drawing keeps them from staying enabled for later draws
			// with other meshes or shaders.
			GLES20.glDisableVertexAttribArray(shaderattr);
			GlLog.checkGlError("glDisableVertexAttribArray");
		}

	}

	// Call this method, if you want to change the drawing-model to triangles,
	// lines or points
	public void setVerticesPerPolygon(int value) {
		if (!(value >= 1 && value <= 3)) {
			GlLog.logError("Error: can change number of vertices per polygon only to 1,2 or 3");
			return;
		}
		// Any change discards the attributes and the built buffer; setting the same value keeps
		// them.
		if (value != verticesPerPolygon) {
			reset();
		}
		this.verticesPerPolygon = value;
	}

}
