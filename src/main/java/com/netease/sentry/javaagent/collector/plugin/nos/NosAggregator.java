/*
 * Keeps NosStats per bucket name and turns them into report rows for the "bucket" model.
 * constructItemRow harvests one bucket's stats and tags the row with its bucket. afterHarvest sums
 * the collected rows into a single "total" row. onStart is how NosCollector looks up the stats
 * object for a bucket.
 */
package com.netease.sentry.javaagent.collector.plugin.nos;

import com.netease.sentry.javaagent.collector.api.SinglePrimaryKeyAggregator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NosAggregator extends SinglePrimaryKeyAggregator<NosStats> {

	@Override
	public String getModelName() {
		return "bucket";
	}

	@Override
	protected Map<String, Object> constructItemRow(String key, NosStats value) {
		 // A null harvest gives a null row for this bucket, not a row that holds only the bucket
		 // name.
		 Map<String, Object>  map=value.harvest();
		 if(map!=null) {
			 map.put("bucket", key);
			 return map;
		 }else {
		   return null;
		 }
	}

	@Override
	protected Class<NosStats> getValueType() {
		return NosStats.class;
	}

	public NosStats onStart(String bucketName){
		// The lookup goes through the superclass's getValue, with the bucket name as the key.
		return this.getValue(bucketName);
	}

	@Override
	public Map<String, List<Map<String, Object>>>  afterHarvest(List<Map<String, Object>> collected) {
		 // Null or empty input gives null, not a total row of zeros.
		 if(collected==null || collected.isEmpty()) {
			return null;
		 }else {
			 int readCount=0;
			 long readBytes=0;
			 int readTotalTime=0;
			 int readErrorCount=0;
			 // The K and M figures are summed as they arrive; they are not recomputed from the
			 // summed byte totals.
			 float readBytesK=0;
			 float readBytesM=0;
			 int writeCount=0;
			 long writeBytes=0;
			 int writeTotalTime=0;
			 int writeErrorCount=0;
			 float writeBytesK=0;
			 float writeBytesM=0;
			 
			 for (Map<String, Object> row:collected) {
				 // Keys missing from a row are skipped. A value present with a type other than the
				 // cast expects fails with ClassCastException. For example, rows with readCount 3
				 // and 4 give 7.
				 Integer v=(Integer)(row.get("readCount"));
				 if(v!=null) {
					 readCount+=v;
				 }
				 Long l=(Long)(row.get("readBytes"));
				 if(l!=null) {
					 readBytes+=l;
				 }
				 v=(Integer)(row.get("readTotalTime"));
				 if(v!=null) {
					 readTotalTime+=v;
				 }
				 v=(Integer)(row.get("readErrorCount"));
				 if(v!=null) {
					 readErrorCount+=v;
				 }
				 Float f=(Float)(row.get("readBytesK"));
				 if(f!=null) {
					 readBytesK+=f;
				 }
				 f=(Float)(row.get("readBytesM"));
				 if(f!=null) {
					 readBytesM+=f;
				 }
				 
				 v=(Integer)(row.get("writeCount"));
				 if(v!=null) {
					 writeCount+=v;
				 }
				 l=(Long)(row.get("writeBytes"));
				 if(l!=null) {
					 writeBytes+=l;
				 }
				 v=(Integer)(row.get("writeTotalTime"));
				 if(v!=null) {
					 writeTotalTime+=v;
				 }
				 v=(Integer)(row.get("writeErrorCount"));
				 if(v!=null) {
					 writeErrorCount+=v;
				 }
				 f=(Float)(row.get("writeBytesK"));
				 if(f!=null) {
					 writeBytesK+=f;
				 }
				 f=(Float)(row.get("writeBytesM"));
				 if(f!=null) {
					 writeBytesM+=f;
				 }
			 }
	         
			 // The result maps "total" to a one-element list that holds the summed row.
			 Map<String, List<Map<String, Object>>> result=new HashMap<String,List<Map<String,Object>>>();
			 List<Map<String, Object>> list=new ArrayList<Map<String,Object>>();
			 Map<String, Object> row=new HashMap<String,Object>();
			 row.put("readCount",readCount);
			 row.put("readBytes",readBytes);
			 row.put("readTotalTime",readTotalTime);
			 row.put("readErrorCount",readErrorCount);
			 row.put("readBytesK",readBytesK);
			 row.put("readBytesM",readBytesM);
			 row.put("writeCount",writeCount);
			 row.put("writeBytes",writeBytes);
			 row.put("writeTotalTime",writeTotalTime);
			 row.put("writeErrorCount",writeErrorCount);
			 row.put("writeBytesK",writeBytesK);
			 row.put("writeBytesM",writeBytesM);
			 list.add(row);
			 result.put("total",list);
		    return result;
		 }
	}

}
