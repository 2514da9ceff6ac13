/*
 * Runs the select, child-select, delete and insert operations for the "Balance" object through
 * TemplateQuery, with the setter-filled fields deciding which SQL gets built. A caller sets
 * object, user name, parent id, search data, paging and main XML first, then calls one operation.
 * Each operation wraps its query in EventListener pre and post notifications named "Balance".
 * Insert and delete also call TemplateUtility's object rules. doInsert stores the new ObjId as
 * parentobjid, so a later doDelete on the same instance targets that record.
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

public class BalanceImpl implements QueryEvent {

	/**
	 * Logger, constants and utility are static, so all instances share one of each;
	 * ACONST.GENERATE_LOG gates every log line in this class.
	 */
	protected static Log logger = LogFactory.getLog(BalanceImpl.class);
	protected static ApplicationConstants ACONST = new ApplicationConstants();
	protected static TemplateUtility tu = new TemplateUtility();

	/**
	 * Holds the latest doSelect result or, after doInsert, the row data parsed from the main XML.
	 */
	protected TemplateTable maindata = new TemplateTable();
	protected String searchdata, object, parentobjid, filters, bqn, username,groupuser;
	protected String token;
	protected String clientip;
	/**
	 * Number of rows per page, used only when page is positive.
	 */
	protected int pagesize=30;
	protected int page;
	protected String mainxml;
	public String BalanceFilter = "";
	
	public void setObject(String string) {
		this.object = string;
	}

	public String getObject() {
		return object;
	}

	public void setFilters(String string) {
		this.filters = string;
	}

	public String getFilters() {
		return filters;
	}

	public void setBqn(String string) {
		this.bqn = string;
	}

	public String getBqn() {
		return bqn;
	}

	public void setClientip(String string) {
		this.clientip = string;
	}

	public String getClientip() {
		return clientip;
	}

	public void setPagesize(int i) {
		this.pagesize = i;
	}

	public int getPagesize() {
		return pagesize;
	}

	public void setPage(int i) {
		this.page = i;
	}

	public int getPage() {
		return page;
	}

	public void setToken(String string) {
		this.token = string;
	}

	public String getToken() {
		return token;
	}

	public void setUsername(String string) {
		this.username = string;
	}

	public String getUsername() {
		return username;
	}

	public void setMainxml(String string) {
		this.mainxml = string;
	}

	public String getMainxml() {
		return mainxml;
	}

	public void setGroupuser(String string) {
		this.groupuser = string;
	}

	public String getGroupuser() {
		return groupuser;
	}

	public void setSearchdata(String string) {
		this.searchdata = string;
	}

	public String getSearchdata() {
		return searchdata;
	}

	public void setParentobjid(String string) {
		this.parentobjid = string;
	}

	public String getParentobjid() {
		return parentobjid;
	}

	/**
	 * Builds one of four queries: with a parent id it selects the matching ObjId, otherwise it
	 * searches by the parsed search data; a non-empty filters argument, not the filters field,
	 * picks the object-filter variant of either.
	 */
	public TemplateTable doSelect(String column[], String dataType[], String filters) {

		String sql = "";
		TemplateQuery query = new TemplateQuery();

		EventListener.registerPreQueryParent("Balance", column, dataType);

		query.setUserName(getUsername());

		if (tu.isEmptyValue(filters)) {
			if (!tu.isEmptyValue(getParentobjid()))
				query.makeTableSelect(getObject(), "ObjId", "=", getParentobjid(), column, dataType);
			else
				query.makeSQL(getObject(), query.getArrayData(getSearchdata()), column, dataType);
		} else {
			if (!tu.isEmptyValue(getParentobjid()))
				query.makeTableSelectObjectFilter(getObject(), "ObjId", "=", getParentobjid(), column, dataType, filters);
			else
				query.makeObjectFilterSQL(getObject(), query.getArrayData(getSearchdata()), column, dataType, filters);
		}

		if (ACONST.GENERATE_LOG)
			logger.info(query.getQuery());

		// Page numbers start at 1: page 3 with pagesize 30 gives startrow 60 and 30 rows; page 0
		// or below leaves the query unpaged.
		if (getPage() > 0) {
			int startrow = (getPage() - 1) * getPagesize();
			query.setStartRow(startrow);
			query.setNumRows(getPagesize());
		}

		maindata = query.getTableResultset();

		EventListener.registerPostQueryParent("Balance", column, dataType);
		
		return maindata;

	}
	/**
	 * Queries child rows linked through field and id after the pre-child event, and fires the
	 * post-child event only when at least one row comes back; the table is returned either way.
	 */
	public TemplateTable doSelectChild(String child, String field, String id, String column[], String dataType[], String filters) {
		
    	String sql="";
		TemplateTable data=new TemplateTable();
    	TemplateQuery query=new TemplateQuery();
    	
    			EventListener.registerPreQueryChild("Balance", child, id, field, column, dataType);
    			if(tu.isEmptyValue(filters))
  	    		  sql=query.makeChildSql(getObject(), child, field, id, column, dataType);
	    		else
	    	  		  sql=query.makeChildObjectFilterSql(getObject(), child, field, id, column, dataType, filters);
	    			  
    			query.setQuery(sql);
    	   	data=query.getTableResultset();
    	if(ACONST.GENERATE_LOG)
    		logger.info(query.getQuery());
    	   
    	   if (data.getRowCount() > 0) {
    			EventListener.registerPostQueryChild("Balance", child, id, field, column, dataType);
    			return data;
    		}
    	
    	return data;
    }

	public boolean doDelete(String[] child) {

		TemplateQuery query = new TemplateQuery();

		// An empty statement from removeSql ends the call with false before any rule or event
		// runs.
		String sql = query.removeSql("Balance", getParentobjid(), child,groupuser);

		if (!tu.isEmptyValue(sql)) {

			// call the class rules
			tu.applyObjectRuleForDelete("Balance", 2, 2, getParentobjid());
			EventListener.registerPreDeleteEvent("Balance", getParentobjid());

			query.setQuery(sql);

			if (ACONST.GENERATE_LOG)
				logger.info(query.getQuery());

			// The delete counts as done only when the statement returns at least one row; only
			// then do the after-delete rule and event run.
			if (query.getTableResultset().getRowCount() > 0) {
				
				// call the class rules
				tu.applyObjectRuleForDelete("Balance", 2, 1, getParentobjid());
				EventListener.registerPostDeleteEvent("Balance", getParentobjid());

				return true;
			}
		}

		return false;
	}

	/**
	 * Turns the main XML into bulk insert SQL, runs the before-insert rule and event, executes the
	 * statement, then runs the after-insert rule, many-to-many linking and event; returns false
	 * when no row comes back.
	 */
	public boolean doInsert() {

		String sql = null, usql = "";

		TemplateQuery query = new TemplateQuery();

		if (!tu.isEmptyValue(getMainxml())){
			sql = query.makeBulkSQL(true, getMainxml(), "",getUsername(),getGroupuser());
		maindata = query.getTableData();
      
      // call the class rules
      tu.applyObjectRule("Balance", 1, 2,maindata);
      EventListener.registerPreInsertEvent("Balance", maindata);
		}

		// A null here covers both an empty main XML and makeBulkSQL returning null, though the log
		// names only the duplicate case.
		if (sql == null) {
			if (ACONST.GENERATE_LOG)
				logger.info(" WARNING: Parent record exists! Duplicate record");
			return false;
		}

		if (ACONST.GENERATE_LOG)
			logger.info("parent ObjId=" + query.getObjId());

		// Must come before applyMTMRelation below, which reads the new id through getParentobjid.
		setParentobjid(query.getObjId());

		// Appends the closing end; terminator to the generated statement before it runs.
		sql += "\t\t end;";
		query.setQuery(sql);

		if (ACONST.GENERATE_LOG)
			logger.info(query.getQuery());

		if (query.getTableResultset().getRowCount() > 0) {

			usql = usql.equals("") ? "" : "\n\t begin" + usql + "\n\t end;";

			if (!usql.equals("")) {

				tu.executeQuery(usql);

			}

			if (ACONST.GENERATE_LOG)
				logger.info(usql);

			// call the class rules
				tu.applyObjectRule("Balance", 1, 1,maindata);
				tu.applyMTMRelation("Balance", "Balance",getParentobjid());
         EventListener.registerPostInsertEvent("Balance", maindata);

			return true;
		}

		return false;
	}
}
