/*
 * Keeps the latest identity and startup state of the config client, set through OpClientCollector,
 * and reports it under the model info. Nothing is reset after a row is built, so every row repeats
 * the last known values. A field that was never set is left out of the row rather than sent as
 * null.
 */
package com.netease.sentry.javaagent.collector.plugin.opconfig;

import com.netease.sentry.javaagent.collector.api.NonePrimaryKeyAggregator;

import java.util.HashMap;
import java.util.Map;

public class OpConfigClientInfoAggregator extends NonePrimaryKeyAggregator {

	private String clientVersion;

	private String sn;

	private String appName;

	private String clusterName;

	private String env;

	private String springConfigStartWithLocal;

	private String dynamicConfigStartWithLocal;

	private String startExceptionMsg;

	public void setClientVersion(String version) {
		this.clientVersion = version;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public void setEnv(String env) {
		this.env = env;
	}

	public void setStartExceptionMsg(String startExceptionMsg) {
		this.startExceptionMsg = startExceptionMsg;
	}

	public void setSpringConfigStartWithLocal(boolean springConfigStartWithLocal) {
		// The value is stored as "true" or "false", so the field stays null, and out of the row,
		// until the first call.
		this.springConfigStartWithLocal = springConfigStartWithLocal + "";
	}

	public void setDynamicConfigStartWithLocal(boolean dynamicConfigStartWithLocal) {
		this.dynamicConfigStartWithLocal = dynamicConfigStartWithLocal + "";
	}

	@Override
	public String getModelName() {
		return "info";
	}

	@Override
	public Map<String, Object> constructItemRow() {
		// Row keys differ from the field names, e.g. appName is sent as appname and
		// springConfigStartWithLocal as springlocal.
		Map<String, Object> r = new HashMap<>(8);
		if (null != clientVersion) {
			r.put("clientVersion", clientVersion);
		}
		if (null != sn) {
			r.put("sn", sn);
		}
		if (null != appName) {
			r.put("appname", appName);
		}
		if (null != clusterName) {
			r.put("clustername", clusterName);
		}
		if (null != env) {
			r.put("env", env);
		}
		if (null != startExceptionMsg) {
			r.put("startException", startExceptionMsg);
		}
		if (null != springConfigStartWithLocal) {
			r.put("springlocal", springConfigStartWithLocal);
		}
		if (null != dynamicConfigStartWithLocal) {
			r.put("dynamicconfig", dynamicConfigStartWithLocal);
		}
		return r;
	}

}
