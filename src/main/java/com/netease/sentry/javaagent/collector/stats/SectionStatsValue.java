/*
 * Plain snapshot returned by SectionStats.harvest: the base counters plus per-bucket call counts
 * taken at harvest time, with bucket bounds in milliseconds.
 */
package com.netease.sentry.javaagent.collector.stats;

public class SectionStatsValue extends StatsBaseValue
{
	/**
	 * Coarse buckets are [0,10) ms, [10,100) ms, [100,1000) ms, [1,10) s and 10 s or more;
	 * SectionStats puts each call in exactly one.
	 */
	private int ms0_10;
	private int ms10_100;
	private int ms100_1000;
	private int s1_10;
	private int s10_n;
	
	/**
	 * Fine buckets subdivide [100,1000) ms at 200, 300, 500 and 700; calls outside that range are
	 * never counted in them.
	 */
	private int ms100_200;
	private int ms200_300;
	private int ms300_500;
	private int ms500_700;
	private int ms700_1000;
	
	public int getMs0_10()
	{
		return ms0_10;
	}
	
	public void setMs0_10(int ms0_10)
	{
		this.ms0_10 = ms0_10;
	}
	
	public int getMs10_100()
	{
		return ms10_100;
	}
	
	public void setMs10_100(int ms10_100)
	{
		this.ms10_100 = ms10_100;
	}
	
	public int getMs100_1000()
	{
		return ms100_1000;
	}
	
	public void setMs100_1000(int ms100_1000)
	{
		this.ms100_1000 = ms100_1000;
	}
	
	public int getS1_10()
	{
		return s1_10;
	}
	
	public void setS1_10(int s1_10)
	{
		this.s1_10 = s1_10;
	}
	
	public int getS10_n()
	{
		return s10_n;
	}
	
	public void setS10_n(int s10_n)
	{
		this.s10_n = s10_n;
	}

	public int getMs100_200() {
		return ms100_200;
	}

	public void setMs100_200(int ms100_200) {
		this.ms100_200 = ms100_200;
	}

	public int getMs200_300() {
		return ms200_300;
	}

	public void setMs200_300(int ms200_300) {
		this.ms200_300 = ms200_300;
	}

	public int getMs300_500() {
		return ms300_500;
	}

	public void setMs300_500(int ms300_500) {
		this.ms300_500 = ms300_500;
	}

	public int getMs500_700() {
		return ms500_700;
	}

	public void setMs500_700(int ms500_700) {
		this.ms500_700 = ms500_700;
	}

	public int getMs700_1000() {
		return ms700_1000;
	}

	public void setMs700_1000(int ms700_1000) {
		this.ms700_1000 = ms700_1000;
	}
}
