/*
 * Holds the request parameters for Month records and runs their select, child select, delete and
 * insert through TemplateQuery. Each database call is wrapped in EventListener notifications, and
 * the writes are also wrapped in TemplateUtility rule calls. Callers fill the fields through the
 * setters before calling a do method. doInsert stores the new id in parentobjid for later selects
 * and deletes, and maindata keeps the last parent result.
 */
package com.garnovia.bean;

import cms.service.app.ApplicationConstants;
import cms.service.event.EventListener;
import cms.service.event.QueryEvent;
import cms.service.template.TemplateQuery;
import cms.service.template.TemplateTable;
import cms.service.template.TemplateUtility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MonthImpl implements QueryEvent {
	
	protected static Log logger = LogFactory.getLog(MonthImpl.class);
	
	protected static ApplicationConstants ACONST = new ApplicationConstants();
	
	protected static TemplateUtility tu = new TemplateUtility();

	protected TemplateTable maindata = new TemplateTable();
	
	protected String searchdata;
	
	protected String object;
	
	/**
	 * Id of the current Month record: it narrows doSelect, names the record doDelete removes, and
	 * is set by doInsert.
	 */
	protected String parentobjid;
	
	protected String filters;
	
	protected String bqn;
	
	protected String username;
	
	protected String groupuser;
	
	protected String token;
	
	protected String clientip;
	
	/**
	 * Rows per page, used only when page is above zero.
	 */
	protected int pagesize = 30;
	
	/**
	 * One-based page number; zero or less disables paging.
	 */
	protected int page;
	
	/**
	 * Month record XML; when it is empty, doInsert returns false.
	 */
	protected String mainxml;
		
	public String MonthFilter = "";
	
	public void setObject(String object) {
		this.object = object;
	}
	
	public String getObject() {
		return object;
	}
	
	public void setFilters(String filters) {
		this.filters = filters;
	}
	
	public String getFilters() {
		return filters;
	}
	
	public void setBqn(String bqn) {
		this.bqn = bqn;
	}
	
	public String getBqn() {
		return bqn;
	}
	
	public void setClientip(String clientip) {
		this.clientip = clientip;
	}
	
	public String getClientip() {
		return clientip;
	}

	public void setPagesize(int pagesize) {
		this.pagesize = pagesize;
	}
	
	public int getPagesize() {
		return pagesize;
	}
	
	public void setPage(int page) {
		this.page = page;
	}

	public int getPage() {
		return page;
	}
	
	public void setToken(String token) {
		this.token = token;
	}
	
	public String getToken() {
		return token;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getUsername() {
		return username;
	}
	
	public void setMainxml(String mainxml) {
		this.mainxml = mainxml;
	}
	
	public String getMainxml() {
		return mainxml;
	}
	
	public void setGroupuser(String groupuser) {
		this.groupuser = groupuser;
	}
	
	public String getGroupuser() {
		return groupuser;
	}
	
	public void setSearchdata(String searchdata) {
		this.searchdata = searchdata;
	}
	
	public String getSearchdata() {
		return searchdata;
	}
	
	public void setParentobjid(String parentobjid) {
		this.parentobjid = parentobjid;
	}
	
	public String getParentobjid() {
		return parentobjid;
	}
	
	
	/**
	 * A set parentobjid selects that single ObjId, and otherwise searchdata is parsed into search
	 * criteria. A non-empty parentfilter switches to the object-filter builder. The result
	 * replaces maindata.
	 */
	public TemplateTable doSelect(String[] column, String[] datatype, String parentfilter) {
		String sql = "";
		
		TemplateQuery query = new TemplateQuery();
		
		EventListener.registerPreQueryParent("Month",column,datatype);
		
		query.setUserName(getUsername());
		
		if(tu.isEmptyValue(parentfilter)) {
			if(!tu.isEmptyValue(getParentobjid())) {
				query.makeTableSelect(this.getObject(),"ObjId","=",this.getParentobjid(),column,datatype);
			} else {
				query.makeSQL(this.getObject(), query.getArrayData(getSearchdata()), column, datatype);
			}
		} else {
			if(!tu.isEmptyValue(getParentobjid())) {
				query.makeTableSelectObjectFilter(this.getObject(),"ObjId","=",this.getParentobjid(),column,datatype,parentfilter);
			} else {
				query.makeObjectFilterSQL(this.getObject(), query.getArrayData(getSearchdata()), column, datatype, parentfilter);
			}
		}
		
		if(ACONST.GENERATE_LOG) {
			logger.info(query.getQuery());
		}

		// Example: page 2 with pagesize 30 gives startrow (2-1)*30 = 30, so rows 30 to 59 are
		// returned.
		if(this.getPage()>0) {
			int startrow = ((this.getPage()-1)*getPagesize());
			query.setStartRow(startrow);
			query.setNumRows(getPagesize());			
		}
		
		maindata = query.getTableResultset();
		
		EventListener.registerPostQueryParent("Month",column,datatype);

		return maindata;
	}
	
	/**
	 * Reads childname rows linked to pid through relfield, optionally narrowed by childfilter, and
	 * returns them without touching maindata.
	 */
	public TemplateTable doSelectChild(String childname, String relfield, String pid, String[] column, String[] datatype,String childfilter) {
		
		String sql = "";
		TemplateTable data = new TemplateTable();
		TemplateQuery query = new TemplateQuery();
		
		EventListener.registerPreQueryChild("Month",childname,pid,relfield,column,datatype);		
		
		if(tu.isEmptyValue(childfilter)) {
			sql = query.makeChildSql(this.getObject(),childname,relfield,pid,column,datatype);
		} else {
			sql = query.makeChildObjectFilterSql(this.getObject(),childname,relfield,pid,column,datatype,childfilter);
		}
				
		query.setQuery(sql);

		data = query.getTableResultset();

		if(ACONST.GENERATE_LOG) {
			logger.info(query.getQuery());
		}

		// The post-query event fires only when rows were found; the pre-query event has already
		// fired regardless.
		if(data.getRowCount()>0) {
			EventListener.registerPostQueryChild("Month",childname,pid,relfield,column,datatype);
		}
		
		return data;
	}

	/**
	 * Deletes the Month record named by parentobjid and the listed child tables. It returns false
	 * without rules or events when removeSql gives no SQL.
	 */
	public boolean doDelete(String[] childtabs) {
		
		TemplateQuery query = new TemplateQuery();
		
		String sql = query.removeSql("Month", getParentobjid(),childtabs,groupuser);
				
		if(!tu.isEmptyValue(sql)) {
		  // rules before delete
		  tu.applyObjectRuleForDelete("Month", 2, 2, getParentobjid());
			
		  EventListener.registerPreDeleteEvent("Month",getParentobjid());

		  query.setQuery(sql);

		  if(ACONST.GENERATE_LOG) {
			  logger.info(query.getQuery());
		  }

		  // An empty result returns false after the before-delete rules and event have already
		  // run.
		  if(query.getTableResultset().getRowCount()>0) {
			  // rules after delete
			  tu.applyObjectRuleForDelete("Month", 2, 1, getParentobjid());
			  EventListener.registerPostDeleteEvent("Month",getParentobjid());			  
			  return true;				  
		  }
		}
		return false;
	}
    
	/**
	 * Inserts a single Month record from mainxml, passing Month2Calendar to makeBulkSQL as the
	 * relation name.
	 */
	public boolean doInsert() {

		String sql = null;
		String usql = "";
		
		TemplateQuery query = new TemplateQuery();
		
		if(!tu.isEmptyValue(getMainxml())) {
			sql = query.makeBulkSQL(true, getMainxml(),"Month2Calendar",getUsername(),getGroupuser());					//Parent
			maindata = query.getTableData();
			// rules before insert
			tu.applyObjectRule("Month", 1, 2, maindata);
			EventListener.registerPreInsertEvent("Month",maindata);					
		}
		
		// sql stays null both when mainxml is empty and when makeBulkSQL returns null; both cases
		// log the duplicate warning and return false.
		if(sql==null){
			if(ACONST.GENERATE_LOG) {
				logger.info(" WARNING: Parent record exists! Duplicate record");
			}
			return false;
		}
		
		if(ACONST.GENERATE_LOG) {
			logger.info("parent ObjId="+query.getObjId());
		}
		
		// Stores the new id, which applyMTMRelation reads after the insert succeeds.
		setParentobjid(query.getObjId());

		// Closes the generated script with end; before it is run.
		sql = sql + "\t\t end;";
		
		query.setQuery(sql);       

		if(ACONST.GENERATE_LOG) {
			logger.info(query.getQuery());
		}

		// The after-insert rules, relation and event run only when the executed script returns
		// rows.
		if(query.getTableResultset().getRowCount()>0) {
		
			if(!usql.equals("")) {
				usql = "\n\t begin"+usql+"\n\t end;";
			}
			
			if(!usql.equals("")) {
				tu.executeQuery(usql);
			}
					
			if(ACONST.GENERATE_LOG) {
		    	logger.info(usql);
		    }
			
			
			// rules after insert
			tu.applyObjectRule("Month", 1, 1, maindata);
			tu.applyMTMRelation("Month", "Month", getParentobjid());
			EventListener.registerPostInsertEvent("Month",maindata);
			
			return true;
		}
		return false;
	}
	
}
