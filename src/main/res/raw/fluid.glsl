(fragment)
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
// Every pass of the simulation and the picture; stage picks one. A signed value -1..1 is packed
// around 0.5 into a high and a low byte: velocity x in RG and y in BA, pressure / 64 in RG,
// divergence in RG and curl in BA of derivatives.
varying vec2 uv;
uniform sampler2D velocity;
uniform sampler2D dye;
uniform sampler2D pressure;
uniform sampler2D derivatives;
uniform sampler2D walls;
uniform sampler2D background;
uniform sampler2D ramp;
uniform float stage;
uniform float dt;
uniform float fade;
uniform float radius;
uniform float mode;
uniform vec2 point;
uniform vec2 size;
uniform vec2 texel;
uniform vec2 gravity;
uniform vec2 push;
uniform vec4 color;
uniform vec4 wallColor;

vec2 pack(float s) {
	float x = clamp(0.5 + 0.5 * s, 0.0, 1.0) * 255.0;
	return vec2(floor(x) / 255.0, fract(x));
}
float unpack(vec2 c) {
	return (c.x * 255.0 + c.y) / 127.5 - 1.0;
}
vec4 packVelocity(vec2 v) {
	return vec4(pack(v.x), pack(v.y));
}
// walls, and all outside the screen
float wall(vec2 p) {
	if (p.x < 0.0 || p.x > 1.0 || p.y < 0.0 || p.y > 1.0)
		return 1.0;
	return step(0.5, texture2D(walls, p).r);
}
vec2 speed(vec2 p) {
	vec4 c = texture2D(velocity, p);
	return vec2(unpack(c.rg), unpack(c.ba));
}
// a wall takes the pressure of the centre
float pressureAt(vec2 p, float centre) {
	return mix(unpack(texture2D(pressure, p).rg) * 64.0, centre, wall(p));
}
float neighbourSum(float centre) {
	return pressureAt(uv + vec2(texel.x, 0.0), centre) + pressureAt(uv - vec2(texel.x, 0.0), centre)
			+ pressureAt(uv + vec2(0.0, texel.y), centre) + pressureAt(uv - vec2(0.0, texel.y), centre);
}
vec2 pressureGradient(float centre) {
	return vec2(pressureAt(uv + vec2(texel.x, 0.0), centre) - pressureAt(uv - vec2(texel.x, 0.0), centre),
			pressureAt(uv + vec2(0.0, texel.y), centre) - pressureAt(uv - vec2(0.0, texel.y), centre));
}
// where something at uv was dt ago
vec2 behind() {
	return uv - dt * 2.0 * speed(uv) * size.x / size;
}
float splatWeight() {
	vec2 d = (uv - point) * size;
	return exp(-dot(d, d) / (radius * radius));
}
// a value 0..1 through the colour ramp, texel centres at both ends
vec4 curve(float t) {
	return texture2D(ramp, vec2((clamp(t, 0.0, 1.0) * 255.0 + 0.5) / 256.0, 0.5));
}
float height(vec2 p) {
	return dot(texture2D(dye, p).rgb, vec3(1.0 / 3.0));
}

vec4 picture() {
	vec4 d = texture2D(dye, uv);
	if (mode < 0.5)
		return curve(0.5 + 0.5 * (d.r - d.b));
	if (mode < 1.5)
		return curve(2.0 * length(speed(uv)));
	if (mode < 2.5)
		return curve(0.5 + 5.0 * unpack(texture2D(derivatives, uv).ba));
	if (mode < 3.5)
		return curve(0.5 + 8.0 * unpack(texture2D(pressure, uv).rg));
	if (mode < 4.5)
		return d;
	vec2 g = vec2(height(uv + vec2(texel.x, 0.0)) - height(uv - vec2(texel.x, 0.0)),
			height(uv + vec2(0.0, texel.y)) - height(uv - vec2(0.0, texel.y)));
	return texture2D(background, uv + 0.5 * g);
}

void main() {
	if (stage < 0.5) {
		// 0: the velocity blended toward color.xy around point
		gl_FragColor = packVelocity(mix(speed(uv), color.xy, splatWeight()));
	} else if (stage < 1.5) {
		// 1: the paint blended toward color around point
		gl_FragColor = vec4(mix(texture2D(dye, uv).rgb, color.rgb, splatWeight()), 1.0);
	} else if (stage < 2.5) {
		// 2: the velocity moved along itself, faded, pushed by the body force, still in walls
		vec2 v = speed(behind());
		v = sign(v) * max(abs(v) * (1.0 - fade * dt) - step(0.001, fade) / 32640.0, 0.0);
		vec4 d = texture2D(dye, uv);
		v += dt * (gravity * (d.r - d.b) + push);
		gl_FragColor = packVelocity(v * (1.0 - wall(uv)));
	} else if (stage < 3.5) {
		// 3: the paint moved along the velocity and faded
		vec3 c = texture2D(dye, behind()).rgb;
		gl_FragColor = vec4(max(c - fade * dt * (0.3 * c + 0.2), 0.0), 1.0);
	} else if (stage < 4.5) {
		// 4: divergence and curl; walls hold still
		vec2 r = speed(uv + vec2(texel.x, 0.0)) * (1.0 - wall(uv + vec2(texel.x, 0.0)));
		vec2 l = speed(uv - vec2(texel.x, 0.0)) * (1.0 - wall(uv - vec2(texel.x, 0.0)));
		vec2 t = speed(uv + vec2(0.0, texel.y)) * (1.0 - wall(uv + vec2(0.0, texel.y)));
		vec2 b = speed(uv - vec2(0.0, texel.y)) * (1.0 - wall(uv - vec2(0.0, texel.y)));
		gl_FragColor = vec4(pack(0.5 * (r.x - l.x + t.y - b.y)), pack(0.5 * (r.y - l.y - t.x + b.x)));
	} else if (stage < 5.5) {
		// 5: one Jacobi iteration of the pressure
		float c = unpack(texture2D(pressure, uv).rg) * 64.0;
		float p = 0.25 * (neighbourSum(c) - unpack(texture2D(derivatives, uv).rg));
		gl_FragColor = vec4(pack(p / 64.0), 0.0, 1.0);
	} else if (stage < 6.5) {
		// 6: the pressure gradient taken away, so no divergence is left
		float c = unpack(texture2D(pressure, uv).rg) * 64.0;
		gl_FragColor = packVelocity((speed(uv) - 0.5 * pressureGradient(c)) * (1.0 - wall(uv)));
	} else {
		// 7: the picture of render mode 0 temperature, 1 velocity, 2 vorticity, 3 pressure,
		// 4 paint, 5 refraction of the background, with the walls on top
		gl_FragColor = vec4(mix(picture().rgb, wallColor.rgb, wall(uv)), 1.0);
	}
}
