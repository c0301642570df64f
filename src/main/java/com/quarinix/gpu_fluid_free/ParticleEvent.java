/*
 * One recorded position and time of a particle, used to estimate its velocity.
 */
package com.quarinix.gpu_fluid_free;

public class ParticleEvent {

	final Particle particle;
	public float x,y,time;
	
	public ParticleEvent(Particle p)
	{
		particle = p;
	}
	
}
