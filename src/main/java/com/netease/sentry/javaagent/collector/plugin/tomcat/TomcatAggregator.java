/*
 * Reports Tomcat HTTP connector thread-pool figures as the "tomcat" model row. The first row build
 * searches the platform MBean server for thread pools, trying the Catalina domain and then the
 * Tomcat domain. It caches the first pool whose name contains "http" and registers the collector
 * by name. Between rows, update() samples the busy-thread count into an atomic peak. doTomcat
 * reads that peak and zeroes it, so each row reports the highest value seen since the previous
 * row. Rows that come back null count toward the retry limit checked in constructItemRow.
 */
package com.netease.sentry.javaagent.collector.plugin.tomcat;

import com.netease.sentry.javaagent.collector.CollectorLogFactory;
import com.netease.sentry.javaagent.collector.UpdateListener;
import com.netease.sentry.javaagent.collector.UpdateThread;
import com.netease.sentry.javaagent.collector.api.NonePrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.config.CollectorsToRegister;
import com.netease.sentry.javaagent.collector.config.ConfigManager;
import com.netease.sentry.javaagent.collector.util.ConcurrentUtil;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * collect data from MBean "Catalina:type=ThreadPool,name=*"
 * "currentThreadsBusy","currentThreadCount","maxThreads"
 *
 */
public class TomcatAggregator extends NonePrimaryKeyAggregator implements
		UpdateListener {

	private static Logger LOG = CollectorLogFactory.getLogger(TomcatAggregator.class);
	private MBeanServer server = ManagementFactory.getPlatformMBeanServer();
	// collect retry times
	private int nullTimes = 0;
	// tomcat http mbean name
	private ObjectName httpObjectName = null;
	// record current thread busy max during upload print interval
	private AtomicInteger currentThreadsBusyMax=new AtomicInteger(0);

	/**
	 * update() returns at once until doTomcat has adopted an MBean, so it can be registered before
	 * any row has been built.
	 */
	public TomcatAggregator() {
		super();
		//register to update
		UpdateThread.getInstance().registerListener(this);
	}

	@Override
	public String getModelName() {
		return "tomcat";
	}

	@Override
	public Map<String, Object> constructItemRow() {
		// Once tomcat() has returned null more times than the configured retry count, collection
		// stops for good, because nullTimes is never reset.
		if (nullTimes > ConfigManager.getTomcatRetryTimes()) {
			return null;
		}
		return tomcat();
	}

	@Override
	public void update() {
		// httpObjectName is set only inside doTomcat, so no sampling happens before the first
		// successful lookup.
		if(httpObjectName==null){
			return ;
		}
		try {
			Object o = server.getAttribute(httpObjectName, "currentThreadsBusy");
			if(o!=null){
				int i=Integer.parseInt(o.toString());
				// Folds this sample into the running peak, which doTomcat later takes and zeroes
				// with getAndSet.
				ConcurrentUtil.setMaxValue(currentThreadsBusyMax,i);
			}
		} catch (Exception e) {
			// A failure is only logged; the next update call reads the attribute again.
			LOG.log(Level.SEVERE,"failed to update",e);
		}
	}

	/**
	 * Name patterns tried in order by tomcat(); beanName keeps the last pattern tried.
	 */
	private String[] beanNames=new String[]{"Catalina:type=ThreadPool,name=*","Tomcat:type=ThreadPool,name=*"};
	private String beanName;

	public Map<String, Object> tomcat() {
		Map<String, Object> r = null;
		// A NotFoundMBeanException or a null result moves on to the next pattern, but any other
		// Throwable ends the search. For example, if the Catalina pattern matches nothing, a
		// warning is logged and the Tomcat pattern is tried.
		for (int i = 0; i < beanNames.length; i++) {
			beanName=beanNames[i];
			try{
				r = doTomcat(beanName);
				if (r != null) {
					break;
				}
			}catch (NotFoundMBeanException ex) {
				LOG.log(Level.WARNING,ex.getMessage());
			} catch (Throwable e) {
				LOG.log(Level.SEVERE,"failed to constructItemRow",e);
				break;
			}
		}
		// Every null outcome adds one to nullTimes: no pattern matched, no pool name contained
		// "http", or another error occurred.
		if (null == r) {
			nullTimes++;
		}
		return r;
	}
	
	public Map<String, Object> doTomcat(String beanName) throws Exception{
		// The lookup runs only while nothing is cached. Once httpObjectName is set, later calls go
		// straight to reading attributes and ignore the beanName argument.
		if(httpObjectName==null){
			ObjectName objName = new ObjectName(beanName);
			Set<ObjectName> nn = server.queryNames(objName, null);
			if(nn==null||nn.isEmpty()){
				throw new NotFoundMBeanException("not found MBean name "+beanName);
			}
			for (ObjectName on : nn) {
				LOG.log(Level.WARNING,"getKeyPropertyList:"+on.getKeyPropertyList());
				String name=on.getKeyProperty("name");
				// adopt the first thread pool whose name contains "http"
				if(name!=null&&name.contains("http")){
					httpObjectName=on;
					// Registration happens once, when an MBean is adopted, not on every row.
					CollectorsToRegister.register( TomcatCollector.instance.getCollectorName());
					LOG.info("adopt mbean name:"+name);
					break;
				}
			}
			// Matches exist but none has an http name, so null comes back without an exception and
			// tomcat() tries the next pattern.
			if(httpObjectName==null){
				return null;
			}
		}
		Map<String, Object> row = new HashMap<String, Object>();
		// Values are parsed through toString. A non-numeric value throws NumberFormatException,
		// which tomcat() logs as SEVERE, and the search ends with null.
		Object o = server.getAttribute(httpObjectName, "currentThreadsBusy");
		if(o!=null){
			int i=Integer.parseInt(o.toString());
			row.put("currentThreadsBusy", i);
			// getAndSet(0) reads the peak and also opens a fresh window for the next row. The
			// current reading is compared as well, because update() may not have sampled it: peak
			// 7 with current 9 reports 9, and the window restarts at 0.
			int max=currentThreadsBusyMax.getAndSet(0);
			if(i>max){
				row.put("currentThreadsBusyMax", i);
			}
			else {
				row.put("currentThreadsBusyMax", max);
			}
		}
		o = server.getAttribute(httpObjectName, "currentThreadCount");
		if(o!=null)row.put("currentThreadCount", Integer.parseInt(o.toString()));
		o = server.getAttribute(httpObjectName, "maxThreads");
		if(o!=null)row.put("maxThreads", Integer.parseInt(o.toString()));
		// An empty row is still non-null, so it does not count toward nullTimes.
		if(row.isEmpty()){
			LOG.log(Level.WARNING, "no tomcat data collected");
		}
		return row;
	}

}
