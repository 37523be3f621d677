/*
 * Holds an agent instance's identity (sn, cluster id, instance name) plus the ConfigData entries
 * to check; toString prints every field.
 */
package com.netease.sentry.javaagent.config.request;

import java.util.List;

public class ConfigCheckRequest {

    private String sn;

    private int clusterId;

    private String instance;

    private List<ConfigData> datas;

    public ConfigCheckRequest() {
    }

    public ConfigCheckRequest(String sn, int clusterId, String instance) {
        this.sn = sn;
        this.clusterId = clusterId;
        this.instance = instance;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public int getClusterId() {
        return clusterId;
    }

    public void setClusterId(int clusterId) {
        this.clusterId = clusterId;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public List<ConfigData> getDatas() {
        return datas;
    }

    public void setDatas(List<ConfigData> datas) {
        this.datas = datas;
    }


    @Override
    public String toString() {
        // A null or empty list prints as datas:[]; otherwise each entry is followed by a space, so
        // entries a and b give datas:[a b ].
        StringBuilder s = new StringBuilder();
        if (null != datas && !datas.isEmpty()) {
            for (ConfigData d : datas) {
                s.append(d.toString()+" ");
            }
        }
        return "sn:"+sn+",clusterId:"+clusterId+",instance:"+instance+",datas:["+s.toString()+"]";
    }
}
