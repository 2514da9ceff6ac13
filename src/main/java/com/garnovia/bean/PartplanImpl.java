/*
 * Runs queries for Partplan records and fires event hooks around them. Parent rows can be selected
 * with optional filters and paging, child rows can be selected, and a parent can be deleted or
 * bulk-inserted from XML. Each operation builds its own TemplateQuery and calls EventListener
 * pre/post hooks around it; delete and insert also apply object rules. Callers set the bean
 * properties (object, username, searchdata, parentobjid, page and others) before calling an
 * operation. The parentobjid value links the operations: insert sets it, and select and delete
 * read it.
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

public class PartplanImpl implements QueryEvent {
	protected static Log logger = LogFactory.getLog(PartplanImpl.class);
	protected static ApplicationConstants ACONST = new ApplicationConstants();
	protected static TemplateUtility tu = new TemplateUtility();
	/**
	 * Holds the last parent result from doSelect, or the table parsed from mainxml in doInsert,
	 * which the insert rules and events then receive.
	 */
	protected TemplateTable maindata = new TemplateTable();
	protected String searchdata;
	protected String object;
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
	protected int page;
	protected String mainxml;

	public String PartplanFilter="";

	
	public void setObject(String object)
	{
		this.object = object;
	}
	public String getObject()
	{
		return object;
	}
	
	public void setFilters(String filters)
	{
		this.filters = filters;
	}
	public String getFilters()
	{
		return filters;
	}
	public void setBqn(String bqn)
	{
		this.bqn = bqn;
	}
	public String getBqn()
	{
		return bqn;
	}
	public void setClientip(String clientip)
	{
		this.clientip = clientip;
	}
	public String getClientip()
	{
		return clientip;
	}
	public void setPagesize(int pagesize)
	{
		this.pagesize = pagesize;
	}
	public int getPagesize()
	{
		return pagesize;
	}
	public void setPage(int page)
	{
		this.page = page;
	}
	public int getPage()
	{
		return page;
	}
	public void setToken(String token)
	{
		this.token = token;
	}
	public String getToken()
	{
		return token;
	}
	public void setUsername(String username)
	{
		this.username = username;
	}
	public String getUsername()
	{
		return username;
	}
	public void setMainxml(String mainxml)
	{
		this.mainxml = mainxml;
	}
	public String getMainxml()
	{
		return mainxml;
	}
	public void setGroupuser(String groupuser)
	{
		this.groupuser = groupuser;
	}
	public String getGroupuser()
	{
		return groupuser;
	}
	public void setSearchdata(String searchdata)
	{
		this.searchdata = searchdata;
	}
	public String getSearchdata()
	{
		return searchdata;
	}
	public void setParentobjid(String parentobjid)
	{
		this.parentobjid = parentobjid;
	}
	public String getParentobjid()
	{
		return parentobjid;
	}
	 
	/**
	 * Picks one of four query builders. An empty parentfilter uses the plain forms, otherwise the
	 * filtered forms. A non-empty parentobjid selects rows where ObjId equals it; without one, the
	 * query is built from the array parsed out of searchdata.
	 */
	public TemplateTable doSelect(String[] column, String[] datatype, String parentfilter)
	{
		String sql="";
		TemplateQuery query = new TemplateQuery(); // Object of TemplateQuery
		EventListener.registerPreQueryParent("Partplan", column, datatype);
		query.setUserName(getUsername());
		if(tu.isEmptyValue(parentfilter)) {
			if(!tu.isEmptyValue(getParentobjid())) 	query.makeTableSelect(getObject(),"ObjId","=",getParentobjid(), column, datatype); 	
			else query.makeSQL(getObject(), query.getArrayData(getSearchdata()), column,datatype);
		}
		else {
			if(!tu.isEmptyValue(getParentobjid()))  query.makeTableSelectObjectFilter(getObject(), "ObjId", "=", getParentobjid(), column, datatype, parentfilter);
			else query.makeObjectFilterSQL(getObject(), query.getArrayData(getSearchdata()), column, datatype, parentfilter);
		}
		// Logs the query as built, before any paging is applied.
		if(ACONST.GENERATE_LOG)logger.info(query.getQuery());
		if(getPage()>0) {
			// Pages count from 1: with page 3 and pagesize 30, startrow is 60 and 30 rows are
			// fetched. A page of zero or less leaves the query unpaged.
			int startrow=(getPage()-1)*(getPagesize());
			query.setStartRow(startrow);
			query.setNumRows(getPagesize());
		}
		// The result is also kept in maindata, then the post-query hook runs.
		maindata = query.getTableResultset();
		EventListener.registerPostQueryParent("Partplan", column,datatype);
		return maindata;
	 }
	
	
	
	 
	/**
	 * Builds SQL that ties childname rows to the parent through relfield and pid, adding
	 * childfilter only when it is non-empty. The rows come back in a local table, so maindata is
	 * not changed.
	 */
	public TemplateTable doSelectChild(String childname, String relfield, String pid, String[] column, String[] datatype, String childfilter)
	{
		String sql="";
		TemplateTable data = new TemplateTable(); // Array Table Object
		TemplateQuery query = new TemplateQuery(); // Object of TemplateQuery
		EventListener.registerPreQueryChild("Partplan", childname, pid, relfield, column, datatype);
		// Apply the child object filter only when one is given
		if (tu.isEmptyValue(childfilter))  sql = query.makeChildSql(getObject(), childname, relfield, pid, column, datatype);
		else sql = query.makeChildObjectFilterSql(getObject(), childname, relfield, pid, column, datatype,childfilter);
		query.setQuery(sql);
		data = query.getTableResultset();
		if(ACONST.GENERATE_LOG)logger.info(query.getQuery());
		// The post-query child hook fires only when at least one row came back.
		if(data.getRowCount()>0 )  EventListener.registerPostQueryChild("Partplan", childname, pid, relfield, column, datatype);
		return data;
	}
	
	
	
	 

	/**
	 * Removes the record identified by parentobjid together with the given child tables, scoped by
	 * groupuser. If removeSql yields an empty string, it returns false without running any rules
	 * or events.
	 */
	public boolean doDelete(String[] childtabs) {
		TemplateQuery query = new TemplateQuery();
		String sql = query.removeSql("Partplan",getParentobjid(), childtabs, groupuser);
		if(!tu.isEmptyValue(sql)) {
			// The delete rule runs with a second numeric argument of 2 before the delete and 1
			// after it.
			tu.applyObjectRuleForDelete("Partplan", 2, 2, getParentobjid());
			EventListener.registerPreDeleteEvent("Partplan", getParentobjid());
			query.setQuery(sql);
			if(ACONST.GENERATE_LOG)logger.info(query.getQuery());
			TemplateTable tab = query.getTableResultset();
			// Success means the result set has rows. Otherwise it returns false, and the
			// post-delete rule and event are skipped.
			if(tab.getRowCount()>0)
			{
				
				tu.applyObjectRuleForDelete("Partplan", 2, 1, getParentobjid());	
				EventListener.registerPostDeleteEvent("Partplan", getParentobjid()); 
				return true;
				
			}
		}
		return false;
	}

	
	
	 
	public boolean doInsert() {
		String sql = null;
		String usql="";
		TemplateQuery query = new TemplateQuery();
		// sql stays null when mainxml is empty or makeBulkSQL returns null, and the method then
		// returns false. The log message treats this case as a duplicate parent.
		if(!tu.isEmptyValue(getMainxml())) {
			sql = query.makeBulkSQL(true, getMainxml(), "", getUsername(), getGroupuser()); 
			maindata = query.getTableData();
			tu.applyObjectRule("Partplan", 1, 2, maindata);
			EventListener.registerPreInsertEvent("Partplan", maindata);
		}
		if(sql==null) {
			if(ACONST.GENERATE_LOG)logger.info(" WARNING: Parent record exists! Duplicate record");
			return false;
		}
		if(ACONST.GENERATE_LOG)logger.info("parent ObjId="+query.getObjId());
		// Stores the new parent id so the many-to-many relation step below, and later calls on
		// this bean, act on the inserted record.
		setParentobjid(query.getObjId());
		// Appends the closing terminator to the bulk statement before it runs.
		sql = sql+"\t\t end;";
		query.setQuery(sql);
		if(ACONST.GENERATE_LOG)logger.info(query.getQuery());
		TemplateTable tab = query.getTableResultset();
		if(tab.getRowCount()>0) {
			if(usql.equals("")) usql="";
			else usql = "\n\t begin"+usql+"\n\t end;";
			if(!usql.equals("")) tu.executeQuery( usql);
			if(ACONST.GENERATE_LOG)logger.info(usql);
			// The post-insert rule and event receive maindata as parsed from mainxml, not the rows
			// the query returned.
			tu.applyObjectRule("Partplan", 1, 1, maindata);
			tu.applyMTMRelation("Partplan","Partplan",getParentobjid());
			EventListener.registerPostInsertEvent("Partplan", maindata);
			return true;
		}
		return false;
	}

}
