/*
 * Reports the Tomcat server version as the "tomcatInfo" row. obtainVersion queries the Server
 * MBean under each candidate domain and stores its serverInfo attribute in a concurrent map. It
 * then sets init, so later rows return that map without querying again.
 */
package com.netease.sentry.javaagent.collector.plugin.tomcat;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.api.NonePrimaryKeyAggregator;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class TomcatInfoAggregator extends NonePrimaryKeyAggregator {
	private static Logger log = CollectorLogFactory.getLogger(TomcatInfoAggregator.class);
	MBeanServer server = ManagementFactory.getPlatformMBeanServer();
	/**
	 * The same map instance is returned for every row, and its entry is only ever overwritten,
	 * never removed.
	 */
	private Map<String, Object> r = new ConcurrentHashMap<String, Object>();
	private volatile boolean init=false;

	@Override
	public String getModelName() {
		return "tomcatInfo";
	}

	@Override
	public Map<String, Object> constructItemRow() {
		// init becomes true after the first obtainVersion call even when nothing was found, so an
		// empty row then stays empty.
		if(init){
			return r;
		}
		obtainVersion();
		return r;
	}
	
	private static final String[] candidateObjectNames=new String[]{
		"Catalina:type=Server","Tomcat:type=Server"
	};
	

	/**
	 * obtain tomcat version by find existing MBean in tomcat container
	 */
	public boolean obtainVersion() {
		boolean flag=false;
		for (int i=0;i< candidateObjectNames.length;i++) {
			try{
				doVersion(candidateObjectNames[i]);
				flag=true;
				// doVersion sets init as soon as matches exist, so the first candidate that
				// completes ends the loop.
				if(init){
					break;
				}
			}
			catch(NotFoundMBeanException ex)
			{
				
			}
			catch(Throwable e){
				// The exception itself is not passed to the logger, so only this message is
				// recorded.
				log.log(Level.SEVERE,"failed to obtain tomcat server version.");
			}
		}
		init=true;
		return flag;
	}
	
	private void doVersion(String beanName) throws Exception {
		ObjectName objName = new ObjectName(beanName);
		Set<ObjectName> nn = server.queryNames(objName, null);
		if(null==nn||nn.isEmpty()){
			throw new NotFoundMBeanException(beanName);
		}
		// Set before any attribute is read, so a failing getAttribute still marks the lookup as
		// done.
		init = true;
		for (ObjectName on : nn) {
			Object obj = server.getAttribute(on, "serverInfo");
			// The first matching MBean with a non-null serverInfo supplies the version.
			if (null != obj) {
				String serverVersion = obj.toString();
				r.put("tomcatVersion", serverVersion);
				break;
			}
		}
	}
}
