(fragment)
precision mediump float;
// stage 0: a round-ended segment from point to point2, radius in pixels;
// stage 1: the stroke added to the previous walls or, with erase, taken away
varying vec2 uv;
uniform sampler2D previous;
uniform sampler2D stroke;
uniform float stage;
uniform float erase;
uniform float radius;
uniform vec2 point;
uniform vec2 point2;
uniform vec2 size;
void main() {
	float w;
	if (stage < 0.5) {
		vec2 a = point * size;
		vec2 ab = point2 * size - a;
		float h = clamp(dot(uv * size - a, ab) / max(dot(ab, ab), 0.0001), 0.0, 1.0);
		w = step(length(uv * size - a - ab * h), radius);
	} else {
		w = texture2D(previous, uv).r;
		float s = texture2D(stroke, uv).r;
		w = erase > 0.5 ? w * (1.0 - s) : max(w, s);
	}
	gl_FragColor = vec4(vec3(w), 1.0);
}
