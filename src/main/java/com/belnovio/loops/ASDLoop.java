/*
 * Holds one loop's values as plain fields behind getters and setters, with no checks on ranges or
 * order. The full constructor leaves id and path at 0 and null, so a caller fills them in later
 * through setId and setPath.
 */
package com.belnovio.loops;

/**
 * One stored loop: a row of the loops table. Start and end are fractions 0..1 of the file.
 */
public class ASDLoop 
{
	private long id;
	private String path;
	private String name;
	private double start;
	private double end;
	private double stretch;
	private double pitch;
	private double mix;

	/**
	 * Every field keeps its default here: 0 for id, 0.0 for the numbers and null for path and
	 * name.
	 */
	public ASDLoop() 
	{
	}

	public ASDLoop(String name, double start, double end, double stretch, double pitch, double mix) 
	{
		this.name = name;
		this.start = start;
		this.end = end;
		this.stretch = stretch;
		this.pitch = pitch;
		this.mix = mix;
	}

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }

	public String getPath() { return path; }
	public void setPath(String path) { this.path = path; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public double getStart() { return start; }
	public void setStart(double start) { this.start = start; }

	public double getEnd() { return end; }
	public void setEnd(double end) { this.end = end; }

	public double getStretch() { return stretch; }
	public void setStretch(double stretch) { this.stretch = stretch; }

	public double getPitch() { return pitch; }
	public void setPitch(double pitch) { this.pitch = pitch; }

	public double getMix() { return mix; }
	public void setMix(double mix) { this.mix = mix; }
}
