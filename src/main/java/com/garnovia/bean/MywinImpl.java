/*
 * Holds the request state for the Mywin object (table name, user, group, search data, parent id,
 * paging and insert XML), set through bean setters, and runs select, child select, delete and
 * insert through TemplateQuery. Each operation builds a fresh TemplateQuery, fires the matching
 * EventListener pre-hook, runs the statement, and fires the post-hook only on the path it treats
 * as success. The maindata field is shared state: doSelect replaces it with fetched rows, and
 * doInsert fills it from the parsed XML before passing it to rules and events. Callers set object,
 * username, and either parentobjid or searchdata before doSelect, and mainxml before doInsert.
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

/**
 * Every event and rule call uses the fixed key Mywin, while the queries themselves run against
 * whatever table name getObject returns.
 */
public class MywinImpl implements QueryEvent {

	protected static Log logger = LogFactory.getLog(MywinImpl.class);
	protected static ApplicationConstants ACONST= new ApplicationConstants();
	protected static TemplateUtility tu= new TemplateUtility();
	/**
	 * Holds the last fetched or inserted table; its content depends on which of doSelect or
	 * doInsert ran last on this instance.
	 */
	protected TemplateTable maindata = new TemplateTable();
	protected java.lang.String searchdata;
	protected java.lang.String object;
	/**
	 * When set, doSelect matches this ObjId and doDelete removes it; doInsert overwrites it with
	 * the new record's id.
	 */
	protected java.lang.String parentobjid;
	protected java.lang.String filters;
	protected java.lang.String bqn;
	protected java.lang.String username;
	protected java.lang.String groupuser;
	protected java.lang.String token;
	protected java.lang.String clientip;
	/**
	 * Rows per page, default 30; used only when page is above zero.
	 */
	protected int pagesize=30;
	/**
	 * Page number counted from 1; the default 0 turns paging off in doSelect.
	 */
	protected int page;
	/**
	 * XML payload for doInsert; when it is empty, no statement is built and doInsert returns
	 * false.
	 */
	protected java.lang.String mainxml;
	public String MywinFilter="";
	public void setObject(java.lang.String object) {  this.object = object; }
	public java.lang.String getObject() {  return object; }
	public void setFilters(java.lang.String filters) {  this.filters = filters; }
	public java.lang.String getFilters() {  return filters; }
	public void setBqn(java.lang.String bqn) {  this.bqn = bqn; }
	public java.lang.String getBqn() {  return bqn; }
	public void setClientip(java.lang.String clientip) {  this.clientip = clientip; }
	public java.lang.String getClientip() {  return clientip; }
	public void setPagesize(int pagesize) {
		this.pagesize=pagesize;
	}
	public int getPagesize() {
		return pagesize;
	}
	public void setPage(int page) {
		this.page=page;
	}
	public int getPage() {
		return page;
	}
	public void setToken(java.lang.String token) { this.token = token; }
	public java.lang.String getToken() { return token; }
	public void setUsername(java.lang.String username) { this.username = username; }
	public java.lang.String getUsername() { return username; }
	public void setMainxml(java.lang.String mainxml) { this.mainxml = mainxml; }
	public java.lang.String getMainxml() { return mainxml; }
	public void setGroupuser(java.lang.String groupuser) { this.groupuser = groupuser; }
	public java.lang.String getGroupuser() { return groupuser; }
	public void setSearchdata(java.lang.String searchdata) { this.searchdata = searchdata; }
	public java.lang.String getSearchdata() { return searchdata; }
	public void setParentobjid(java.lang.String parentobjid) {this.parentobjid=parentobjid;}
	public java.lang.String getParentobjid() {return parentobjid;}

	/**
	 * Picks one of four query builders from two tests: whether parentfilter is empty and whether a
	 * parent id is set. With a parent id, ObjId, "=" and that id go to the builder; without one,
	 * the search string is converted by getArrayData and used as the criteria. The result replaces
	 * maindata and is returned, and the post-query event fires after every fetch, even an empty
	 * one.
	 */
	public TemplateTable doSelect(String[] column, String[] datatype, String parentfilter) {
		String sql="";
		TemplateQuery query= new TemplateQuery();
		EventListener.registerPreQueryParent("Mywin",column,datatype);
		query.setUserName(getUsername());
		if (TemplateUtility.isEmptyValue(parentfilter)) {
			if (!TemplateUtility.isEmptyValue(getParentobjid())) {
				query.makeTableSelect(getObject(), "ObjId", "=", getParentobjid(), column, datatype);
			}else {
				query.makeSQL(getObject(), query.getArrayData(getSearchdata()), column, datatype);
			}
		}
		else 
		{
			if (!TemplateUtility.isEmptyValue(getParentobjid())) {
				query.makeTableSelectObjectFilter(getObject(), "ObjId", "=", getParentobjid(), column, datatype,parentfilter);
			}else {
				query.makeObjectFilterSQL(getObject(), query.getArrayData(getSearchdata()), column, datatype,parentfilter);
			}
		}
		
		// Logs the statement the builder made, before paging is attached.
		if (ACONST.GENERATE_LOG){logger.info(query.getQuery());};
		// Paging is set after the builder and before execution; page 3 with pagesize 30 gives
		// startrow 60 and 30 rows, and page 1 gives startrow 0.
		if (getPage()>0) {
	    int startrow=(getPage()-1)*getPagesize();
	    query.setStartRow(startrow);
	    query.setNumRows(getPagesize());
	    }	
		maindata=query.getTableResultset();
		EventListener.registerPostQueryParent("Mywin",column,datatype);
		return maindata;
	}

	/**
	 * Fetches childname rows tied to parent pid through relfield, using the filter builder only
	 * when childfilter is not empty. Unlike doSelect, no user name or paging is applied, and the
	 * built SQL is set on the query explicitly. The post-query event fires only when at least one
	 * row comes back.
	 */
	public TemplateTable doSelectChild(String childname, String relfield, String pid, String[] column, String[] datatype, String childfilter) {
		String sql="";
		TemplateTable data=new TemplateTable();
		TemplateQuery query= new TemplateQuery();
		EventListener.registerPreQueryChild("Mywin",childname,pid,relfield,column,datatype);
		if (TemplateUtility.isEmptyValue(childfilter)) {
			sql=query.makeChildSql(getObject(), childname, relfield, pid, column, datatype);
		}
		else
		{
			sql=query.makeChildObjectFilterSql(getObject(), childname, relfield, pid, column, datatype,childfilter);
		}
		query.setQuery(sql);
		data=query.getTableResultset();
		// Logging happens after execution, so the statement has already run when it is written.
		if (ACONST.GENERATE_LOG){logger.info(query.getQuery());};
		if (data.getRowCount()>0) {
			EventListener.registerPostQueryChild("Mywin",childname,pid,relfield,column,datatype);
		}
		return data;
	}

	/**
	 * Removes the record whose id is parentobjid, passing childtabs and the group user to
	 * removeSql. An empty statement returns false before any rule or event runs. Otherwise the
	 * pre-delete rule and event run before execution, and the post-delete rule and event run only
	 * when execution returns rows, which is also the only true result.
	 */
	public boolean doDelete(String[] childtabs) {
		TemplateQuery query= new TemplateQuery();
		String sql=query.removeSql("Mywin", getParentobjid(), childtabs,groupuser);
		if (!TemplateUtility.isEmptyValue(sql)) {
			tu.applyObjectRuleForDelete("Mywin", 2, 2, getParentobjid());
			EventListener.registerPreDeleteEvent("Mywin",getParentobjid());
			query.setQuery(sql);
			if (ACONST.GENERATE_LOG){logger.info(query.getQuery());};
			if (query.getTableResultset().getRowCount()>0) {
				tu.applyObjectRuleForDelete("Mywin", 2, 1, getParentobjid());
				EventListener.registerPostDeleteEvent("Mywin",getParentobjid());
				return true;
			}
		}
		return false;
	}

	/**
	 * Inserts one record from mainxml: makeBulkSQL yields the statement, and getTableData yields
	 * the parsed table. The pre-insert rule and event run on that table, then the statement is
	 * closed with end; and executed. A null statement returns false before anything executes.
	 */
	public boolean doInsert() {
		String sql=null;
		String usql="";
		//Generate insert-sql of mywin 
		TemplateQuery query=new TemplateQuery();

		{
			if (!TemplateUtility.isEmptyValue(getMainxml())) {
				sql=query.makeBulkSQL(true,getMainxml(),"",getUsername(),getGroupuser());
				maindata = query.getTableData();
				tu.applyObjectRule("Mywin", 1, 2, maindata);
				EventListener.registerPreInsertEvent("Mywin",maindata);
			}
		
		//Check for duplicates
		if (sql==null) 
		  {
			if (ACONST.GENERATE_LOG){logger.info(" WARNING: Parent record exists! Duplicate record");}
			return false;
		}
		if (ACONST.GENERATE_LOG){logger.info("parent ObjId="+query.getObjId());};
		// The new id is stored before execution, so applyMTMRelation below and later calls such as
		// doDelete target this record.
		setParentobjid(query.getObjId());
		sql=sql+"\t\t end;";
		query.setQuery(sql);
		if (ACONST.GENERATE_LOG){logger.info(query.getQuery());};
		if (query.getTableResultset().getRowCount()>0) {
			usql=usql.equals("")?"":"\n\t begin"+usql+"\n\t end;";
			if (!usql.equals("")) {
				tu.executeQuery(usql);
			}
			if (ACONST.GENERATE_LOG){logger.info(usql);};
			// The post-insert rule, relation step and event run only after execution returned
			// rows, and they use maindata from the XML, not the execution result.
			tu.applyObjectRule("Mywin", 1, 1, maindata);
			tu.applyMTMRelation("Mywin","Mywin",getParentobjid());
			EventListener.registerPostInsertEvent("Mywin",maindata);
			return true;
		}
		}
		// Reached when execution returned no rows; the pre-insert rule and event have already run
		// by this point.
		return false;
	}
}
