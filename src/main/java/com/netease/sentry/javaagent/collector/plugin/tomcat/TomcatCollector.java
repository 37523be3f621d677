/*
 * Singleton collector that holds both Tomcat aggregators, built and attached in the static block.
 * registerIfTomcat registers it by name only when a Server MBean lookup succeeded.
 */
package com.netease.sentry.javaagent.collector.plugin.tomcat;

import com.netease.sentry.javaagent.collector.api.Collector;
import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;

public class TomcatCollector extends Collector {
	
	public static TomcatCollector instance;
	static {
		instance=new TomcatCollector();
		// These fields are declared below without initializers, so the values assigned here are
		// kept.
		tomcatAggregator=new TomcatAggregator();
		tomcatInfoAggregator=new TomcatInfoAggregator();
		instance.addModelAggregator(TomcatCollector.tomcatAggregator);
		instance.addModelAggregator(TomcatCollector.tomcatInfoAggregator);
	}
	
	public static TomcatAggregator tomcatAggregator ;
	public static TomcatInfoAggregator tomcatInfoAggregator;
	
	private TomcatCollector() {
		
	}

	@Override
	public String getCollectorName() {
		return "TomcatCollector";
	}

	/**
	 * check tomcat version
	 */
	public void registerIfTomcat(){
		// obtainVersion returns true only if doVersion completed for at least one candidate name.
		if(tomcatInfoAggregator.obtainVersion()){
			CollectorsToRegister.register(getCollectorName());
		}
	}
}
