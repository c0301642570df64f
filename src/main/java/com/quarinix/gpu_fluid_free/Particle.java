/*
 * Tracks one touch particle and estimates its velocity from a short history of events.
 * computeVelocity drops events more than 0.5 older than the renderer's elapsed time. It averages
 * the speed between consecutive events and scales the result down as the newest event ages.
 * compareTo orders particles by ascending order.
 */
package com.quarinix.gpu_fluid_free;

import java.util.Vector;

class Particle implements Comparable {

    public float x, y;
    public int order;
	public float[] velocity;
	public Vector<ParticleEvent> events;
	
	final FluidRenderer renderer;
	
	Particle(FluidRenderer renderer)
	{
		this.renderer = renderer;
		velocity = new float[4];
		events = new Vector<>();
	}
	
	/**
	 * Returns a new two-element array and prunes events in place. Example: events at 1.0 (x 0) and
	 * 1.1 (x 10), with current time 1.2, form one pair. The raw x speed is 100, the fade is
	 * (0.5-0.1)/0.5 = 0.8, and the result is x 80.
	 */
	public float[] computeVelocity()
	{
		float currentTime = renderer.getElapsedTime();
		
		ParticleEvent lastEvent = null;
		float[] acc = new float[2];
		float dur = 0.0f;
		// Used in the fade only when at least one pair was counted, and by then it holds that
		// pair's time, so its 0.5 starting value never reaches the fade.
		float lastTime = 0.5f;
		for (int i=0;i<events.size();i++)
		{
			ParticleEvent e = events.get(i);
			if (currentTime - e.time > 0.5f)
			{
				events.remove(i);
				// Removing while looping shifts the next event into slot i; the i-- keeps it from
				// being skipped.
				i--;
				continue;
			}
			if (lastEvent==null)
				lastEvent = e;
			else{
				float deltaTime = e.time - lastEvent.time;
				// A non-increasing time would divide by zero or flip the sign, so that event only
				// becomes the new reference point.
				if (deltaTime <= 0.0f)
				{
					lastEvent = e;
					continue;
				}
				dur += 1.0f;
				lastTime = e.time;
				acc[0] += (e.x - lastEvent.x) / deltaTime;
				acc[1] += (e.y - lastEvent.y) / deltaTime;
				
				lastEvent = e;
			}
		}
		if (dur > 0.0f)
		{
			float fade = (0.5f - (currentTime - lastTime))/0.5f;
			for(int i=0;i<2;i++)
				acc[i] = (acc[i] * fade ) / dur ; 
		}
		return acc;
	}
	
	@Override
	public int compareTo(Object z)
	{
		Particle p;
		try{
			p = (Particle)z;
		}catch(Exception ex)
		{
			// Anything that is not a Particle compares as greater, so this particle sorts before
			// it.
			return -1;
		}
		return (p.order > order)?-1:((p.order==order)?0:1);
	}
}
