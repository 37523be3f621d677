/*
 * Acts as the single collector, opconfigclient, that gathers monitoring data from the instrumented
 * config client. Its static block registers seven aggregators on INSTANCE. The static methods
 * below are the targets of calls that OpConfigTransformer inserts into the client's Monitor class,
 * and each one forwards its arguments to one aggregator. The aggregators are static, so data from
 * every caller goes into one shared set of rows.
 */
package com.netease.sentry.javaagent.collector.plugin.opconfig;

import com.netease.sentry.javaagent.collector.api.Collector;
import com.netease.sentry.javaagent.collector.util.DoNotChange;

import java.util.List;
import java.util.Set;

public class OpClientCollector extends Collector {

	public static String clazzName = OpClientCollector.class.getName();// 该字段会被用于拦截后的代码中,不可随意删除

	public static OpClientCollector INSTANCE = new OpClientCollector();
	private static OpConfigClientInfoAggregator infoAgg = new OpConfigClientInfoAggregator();// info
	private static MasterInvokeMonitorAggregator
			masterAgg = new MasterInvokeMonitorAggregator();// masterInfos
	private static ConfigInvokeMonitorAggregator
			configAgg = new ConfigInvokeMonitorAggregator(); // configInfos
	private static MasterAddressAgg masterAddressAgg = new MasterAddressAgg(); // masterAddress
	private static ConfigAddressAgg configAddressAgg = new ConfigAddressAgg();// configAddress
	private static OpConfigClientUpdateFieldAggregator
			fieldErrorAgg = new OpConfigClientUpdateFieldAggregator();// updateFieldError
	private static RunstAggregator runstAggregator = new RunstAggregator();// invokest

	static {
		// Static initializers run in textual order, so this block must stay after the fields it
		// reads, which are all set by the time it runs.
		INSTANCE.addModelAggregator(infoAgg);
		INSTANCE.addModelAggregator(masterAgg);
		INSTANCE.addModelAggregator(configAgg);
		INSTANCE.addModelAggregator(masterAddressAgg);
		INSTANCE.addModelAggregator(configAddressAgg);
		INSTANCE.addModelAggregator(fieldErrorAgg);
		INSTANCE.addModelAggregator(runstAggregator);
	}

	@Override
	public String getCollectorName() {
		return "opconfigclient";
	}

	/**
	 * Instance method that the transformer calls directly with the version it derives; the
	 * inserted calls do not reach it.
	 */
	@DoNotChange
	public void setClientVersion(String clientVersion) {
		infoAgg.setClientVersion(clientVersion);
	}

	private final static String type_master = "masterServer";

	private final static String type_config = "configServer";

	/**
	 * Inserted calls invoke these methods statically by name with the Monitor method's own
	 * arguments, so each name and parameter list must stay in step with the client method it
	 * mirrors.
	 */
	@DoNotChange
	public static void addFailInvoke(int sn, String address, String hostname, String type, String exceptionMsg) {
		// type is matched ignoring case, e.g. "MASTERSERVER" goes to masterAgg; any other type,
		// null included, is dropped.
		if (type_master.equalsIgnoreCase(type)) { // master server
			masterAgg.addFailInvoke(sn, address, hostname, exceptionMsg);
		} else if (type_config.equalsIgnoreCase(type)) { // config server
			configAgg.addFailInvoke(sn, address, hostname, exceptionMsg);
		}

	}

	@DoNotChange
	public static void setClientBaseInfo(String sn, String appName, String clusterName, String env) {
		infoAgg.setSn(sn);
		infoAgg.setAppName(appName);
		infoAgg.setClusterName(clusterName);
		infoAgg.setEnv(env);
	}

	@DoNotChange
	public static void setAppStartException(String startExceptionMsg) {
		infoAgg.setStartExceptionMsg(startExceptionMsg);
	}

	@DoNotChange
	public static void setSpringConfigStartWithLocal(boolean local) {
		infoAgg.setSpringConfigStartWithLocal(local);
	}

	@DoNotChange
	public static void setDynamicConfigStartWithLocal(boolean local) {
		infoAgg.setDynamicConfigStartWithLocal(local);
	}

	@DoNotChange
	public static void setAllMasterAddress(Set addressSet) {
		masterAddressAgg.setAllAddress(addressSet);
	}

	@DoNotChange
	public static void setAllConfigAddress(Set addressSet) {
		configAddressAgg.setAllAddress(addressSet);
	}

	@DoNotChange
	public static void updateFieldOccurError(String exceptionMsg) {
		fieldErrorAgg.updateFieldOccurError(exceptionMsg);
	}

	@DoNotChange
	public static void configItemTypeNotMatch(String key, String localType, String conifgType) {
		fieldErrorAgg.configItemTypeNotMatch(key, localType, conifgType);
	}

	@DoNotChange
	public static void incrementInvokeMaster() {
		runstAggregator.incrementInvokeMaster();
	}

	@DoNotChange
	public static void incrementInvokeConfigServer() {
		runstAggregator.incrementInvokeConfigServer();
	}

	@DoNotChange
	public static void incrementInvokeMasterError() {
		runstAggregator.incrementInvokeMasterError();
	}

	@DoNotChange
	public static void incrementInvokeConfigServerError() {
		runstAggregator.incrementInvokeConfigServerError();
	}

	@DoNotChange
	public static void triggerValueUpdateCountIncrement() {
		fieldErrorAgg.triggerValueUpdateCountIncrement();
	}

	@DoNotChange
	public static void notifyInvokeOccurError(String message) {
		fieldErrorAgg.notifyInvokeOccurError(message);
	}

	@DoNotChange
	public static void keysUpdate(List<String> keys) {
		fieldErrorAgg.keysUpdate(keys);
	}

}
