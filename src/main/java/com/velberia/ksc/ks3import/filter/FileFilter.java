/*
 * Decides whether a file's metadata passes the task's selection rules. The constructor reads the
 * task config and, only when filtering is enabled, builds a chain of sub-filters: name exclude,
 * then name include, then a modification-time range. filter() returns false as soon as any
 * sub-filter rejects. One shared instance is created by initInstance and read by getInstance, so
 * initInstance must run first or getInstance returns null. NameFilter matches substrings from a
 * comma-separated list, and TimeFilter compares epoch milliseconds, with -1 meaning an open bound.
 */
package com.velberia.ksc.ks3import.filter;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.ksyun.ks3.utils.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.sf.json.util.JSONUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileFilter implements Filter{

	static Logger logger = LoggerFactory.getLogger(FileFilter.class);
	
	/**
	 * The constructor is the only user; the pattern is year-month-day hour:minute:second, read in
	 * the default time zone.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * When the config disables filtering, enable stays false and filterList stays null, so
	 * filter() passes every file.
	 */
	private boolean enable = false;
	private List<Filter> filterList;
	/**
	 * Null until initInstance runs; a later call replaces it.
	 */
	private static Filter instance;
	
	public static class NameFilter implements Filter{
		
		static Logger logger = LoggerFactory.getLogger(NameFilter.class);
		private String[] subName;
		private boolean include;
		
		@Override
		public boolean filter(FileMeta meta){
			if(!StringUtils.isBlank(meta.getFilePath())){
			if(multiFilterName(meta.getFilePath())){
				return true;
			}
		}
			return false;
		}
		
		/**
		 * The split drops trailing empty pieces, but an empty piece such as the one before a
		 * leading comma stays, and indexOf("") is 0 for every path.
		 */
		public NameFilter(String subNames, boolean include){
			subName = subNames.split(Filter.NAME_SEPARATOR);
			this.include = include;
			
		}
		/**
		 * In include mode it returns true at the first name found in the path. In exclude mode it
		 * returns false at the first name found and true only if none occur. For example, with
		 * path /img/a.jpg and names {tmp, img}, include gives true on img and exclude gives false.
		 */
		private boolean multiFilterName(String filePath){
			if(include){
				for(String filerName : subName){
					if(filePath.indexOf(filerName) > -1){
						logger.info("filter path :{} subname:{} result :{}",filePath,filerName,true);
	        			return true;
	        		}else{
	        			logger.info("filter path :{} subname:{} result :{}",filePath,filerName,false);
	        		}
				}
				return false;
			}else{
				for(String filerName : subName){
					if(filePath.indexOf(filerName) > -1){
						logger.info("filter path :{} subname:{} result :{}",filePath,filerName,false);
	        			return false;
	        		}else{
	        			logger.info("filter path :{} subname:{} result :{}",filePath,filerName,true);
	        		}
				}
				return true;
			}
		}
		
		@Override
		public String toString(){
			StringBuffer buffer = new StringBuffer();
			buffer.append("subName:"+Arrays.toString((subName)));
			buffer.append("include:"+include);
			return buffer.toString();
		}
	}
			
	public static class TimeFilter implements Filter{
		
		private long begintimeOfms;
		private long endtimeOfms;
		
		public TimeFilter(long begintimeOfms,long endtimeOfms){
			this.begintimeOfms = begintimeOfms;
			this.endtimeOfms = endtimeOfms;
		}
			
		/**
		 * A non-positive time always passes. The next two checks handle an open start bound and an
		 * open end bound, and both bounds are inclusive. With begin 1000 and end 2000, the time
		 * 2000 passes and 2001 fails. When both bounds are -1, the second check lets any positive
		 * time through.
		 */
		public boolean filter(FileMeta meta){
			if(meta.getLastModifieldTime() <= 0){
				return true;
			}
			if( begintimeOfms == -1 && meta.getLastModifieldTime() <= endtimeOfms){
				return true;
			}
			if(meta.getLastModifieldTime() >= begintimeOfms&&endtimeOfms == -1){
				return true;
			}
			if( meta.getLastModifieldTime() >= begintimeOfms && meta.getLastModifieldTime() <= endtimeOfms ){
				return true;
			}
				return false;
			}
		
		@Override
		public String toString(){
			StringBuffer buffer = new StringBuffer();
			buffer.append("begintimeOfms:"+begintimeOfms);
			buffer.append("endtimeOfms:"+endtimeOfms);
			return buffer.toString();
		}
	}
	
	public static void initInstance(TaskConfig config){
		instance = new FileFilter(config);
	}
	
	public static Filter getInstance(){
		return instance;
	}
	
	/**
	 * Sub-filters are added in the order exclude, include, time, and filter() stops at the first
	 * rejection, so exclusion is tested first.
	 */
	public FileFilter(TaskConfig config){
		if(config.isFilterEnable()){
			this.enable = config.isFilterEnable();
			this.filterList = new ArrayList<Filter>();
			
			String fileNameExclude = config.getFileNameExclude();
			String fileNameInclude = config.getFileNameInclude();
			String mtimeRange = config.getModifyTimeRange();
			
			if(!StringUtils.isBlank(fileNameExclude)){
				Filter excludeFilter = new NameFilter(fileNameExclude,false);
				filterList.add(excludeFilter);
			}
			
			if(!StringUtils.isBlank(fileNameInclude)){
				Filter includeFilter = new NameFilter(fileNameInclude,true);
				filterList.add(includeFilter);
			}
			
			if(!StringUtils.isBlank(mtimeRange)){
				try{
					// With the # separator, "begin#end" sets both bounds and "#end" sets only the
					// end. "begin" or "begin#" yields one element, so endTime stays -1.
					String[] timeArray = mtimeRange.split(Filter.TIME_SEPARATOR);
					
					long beginTime = -1;
					long endTime = -1;
					
					if(!StringUtils.isBlank(timeArray[0])){
						Date beginTimeDate = sdf.parse(timeArray[0]);
						beginTime = beginTimeDate.getTime();
					}
					
					if(timeArray.length >= 2){
						if(!StringUtils.isBlank(timeArray[1])){
							Date endTimeDate = sdf.parse(timeArray[1]);
							endTime = endTimeDate.getTime();
						}
					}
					Filter timeFilter = new TimeFilter(beginTime,endTime);
					filterList.add(timeFilter);
				}catch(ParseException e){
					logger.error("trans time:{} error:{}",mtimeRange,e);
				}
			}
		}
		logger.info("filterEnable:{},filterlist:{}",enable,JSONUtils.valueToString(filterList));
	}
	

	@Override
	public boolean filter(FileMeta meta) {
		if(enable){
			if(filterList != null && filterList.size() > 0){
				for(Filter filter : filterList){
					if(filter.filter(meta) == false){
						return false;
					}
				}
			}
		}
		
		return true;
	}
}
