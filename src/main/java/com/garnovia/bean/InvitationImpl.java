/*
 * Provides select, child-select, delete and insert operations for Invitation records. Each
 * operation builds its SQL through a fresh TemplateQuery and brackets the database step with
 * EventListener pre/post notifications and, for writes, TemplateUtility object rules. Callers
 * first fill the request state through the setters (object name, parent ObjId, search data,
 * paging, user and group) and then call one operation. doSelect and doInsert leave their table in
 * maindata, and doInsert also stores the new ObjId in parentobjid, so later calls on the same
 * instance see those values.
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

public class InvitationImpl implements QueryEvent {
	protected static Log logger = LogFactory.getLog(InvitationImpl.class);
	protected static ApplicationConstants ACONST = new ApplicationConstants();
	protected static TemplateUtility tu = new TemplateUtility();
	/**
	 * Replaced on every doSelect or doInsert, so it reflects only the most recent of those calls.
	 */
	protected TemplateTable maindata = new TemplateTable();
	protected String searchdata, object, parentobjid, filters, bqn, username, groupuser, token, clientip;
	/**
	 * pagesize defaults to 30 rows; page starts at 0, which doSelect treats as no paging.
	 */
	protected int pagesize = 30, page;
	protected String mainxml;
	public String InvitationFilter = "";

	public void setObject(String object){
		this.object = object;
	}
	public String getObject(){
		return(this.object);
	}
	public void setFilters(String filters){
		this.filters = filters;
	}
	public String getFilters(){
		return(this.filters);
	}
	public void setBqn(String bqn){
		this.bqn = bqn;
	}
	public String getBqn(){
		return(this.bqn);
	}
	public void setClientip(String clientip){
		this.clientip = clientip;
	}
	public String getClientip(){
		return(this.clientip);
	}
	public void setPagesize(int pagesize){
		this.pagesize = pagesize;
	}
	public int getPagesize(){
		return(this.pagesize);
	}
	public void setPage(int page){
		this.page = page;
	}
	public int getPage(){
		return(this.page);
	}
	public void setToken(String token){
		this.token = token;
	}
	public String getToken(){
		return(this.token);
	}
	public void setUsername(String username){
		this.username = username;
	}
	public String getUsername(){
		return(this.username);
	}
	public void setMainxml(String mainxml){
		this.mainxml = mainxml;
	}
	public String getMainxml(){
		return(this.mainxml);
	}
	public void setGroupuser(String groupuser){
		this.groupuser = groupuser;
	}
	public String getGroupuser(){
		return(this.groupuser);
	}
	public void setSearchdata(String searchdata){
		this.searchdata = searchdata;
	}
	public String getSearchdata(){
		return(this.searchdata);
	}
	public void setParentobjid(String parentobjid){
		this.parentobjid = parentobjid;
	}
	public String getParentobjid(){
		return(this.parentobjid);
	}

	/**
	 * Picks one of four query builders from two tests: whether parentfilter is empty and whether a
	 * parent ObjId is set. A set ObjId selects by ObjId equality, otherwise searchdata goes
	 * through getArrayData into a search query. The result is stored in maindata as well as
	 * returned.
	 */
	public TemplateTable doSelect(String[] column, String[] datatype, String parentfilter) {
		String sql = "";
		TemplateQuery query = new TemplateQuery();
		EventListener.registerPreQueryParent("Invitation", column, datatype);
		query.setUserName(getUsername());
		if (tu.isEmptyValue(parentfilter)) {
			if (!tu.isEmptyValue(getParentobjid())) {
				query.makeTableSelect(getObject(), "ObjId", "=", getParentobjid(), column, datatype);
			} else {
				query.makeSQL(getObject(), query.getArrayData(getSearchdata()), column, datatype);
			}
		} else {
			if (!tu.isEmptyValue(getParentobjid())) {
				query.makeTableSelectObjectFilter(getObject(), "ObjId", "=", getParentobjid(), column, datatype, parentfilter);
			} else {
				query.makeObjectFilterSQL(getObject(), query.getArrayData(getSearchdata()), column, datatype, parentfilter);
			}
		}
		if (ApplicationConstants.GENERATE_LOG) {
			logger.info(query.getQuery());
		}
		// Paging applies only when page is 1 or more: page 3 with pagesize 30 gives startrow
		// (3-1)*30 = 60 and 30 rows, so the start row counts from zero; page 0 or below leaves
		// start and count unset.
		if (this.getPage() > 0) {
			int startrow = (this.getPage() - 1) * this.getPagesize();
			query.setStartRow(startrow);
			query.setNumRows(this.getPagesize());
		}
		this.maindata = query.getTableResultset();
		EventListener.registerPostQueryParent("Invitation", column, datatype);
		return this.maindata;
	}

	/**
	 * Reads childname rows linked to parent pid through relfield, adding childfilter only when it
	 * is non-empty. Unlike doSelect it sets no user name or paging and leaves maindata untouched;
	 * the post-query event fires only when at least one row comes back.
	 */
	public TemplateTable doSelectChild(String childname, String relfield, String pid, String[] column, String[] datatype, String childfilter) {
		String sql = "";
		TemplateTable data = new TemplateTable();
		TemplateQuery query = new TemplateQuery();
		EventListener.registerPreQueryChild("Invitation", childname, pid, relfield, column, datatype);
		if (tu.isEmptyValue(childfilter)) {
			sql = query.makeChildSql(this.getObject(), childname, relfield, pid, column, datatype);
		} else {
			sql = query.makeChildObjectFilterSql(this.getObject(), childname, relfield, pid, column, datatype, childfilter);
		}
		query.setQuery(sql);
		data = query.getTableResultset();
		if (ApplicationConstants.GENERATE_LOG) {
			logger.info(query.getQuery());
		}
		if (data.getRowCount() > 0) {
			EventListener.registerPostQueryChild("Invitation", childname, pid, relfield, column, datatype);
		}
		return data;
	}
	/**
	 * Removes the record named by parentobjid along with the given child tables, passing groupuser
	 * to the SQL builder. An empty SQL string returns false before any rule or event runs;
	 * otherwise the 2,2 rule and pre-delete event precede execution, and the 2,1 rule and
	 * post-delete event follow only when rows are reported.
	 */
	public boolean doDelete(String[] childtabs) {
		TemplateQuery query = new TemplateQuery();
		String sql = query.removeSql("Invitation", this.getParentobjid(), childtabs, groupuser);
		if (!tu.isEmptyValue(sql)) {
			tu.applyObjectRuleForDelete("Invitation", 2, 2, this.getParentobjid());
			EventListener.registerPreDeleteEvent("Invitation", this.getParentobjid());
			query.setQuery(sql);
			if (ApplicationConstants.GENERATE_LOG) { logger.info(query.getQuery()); }
			if (query.getTableResultset().getRowCount() > 0) {
				tu.applyObjectRuleForDelete("Invitation", 2, 1, this.getParentobjid());
				EventListener.registerPostDeleteEvent("Invitation", this.getParentobjid());
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * A null sql covers both an empty mainxml and a null result from makeBulkSQL; either way the
	 * method logs the duplicate warning and returns false without executing anything.
	 */
	public boolean doInsert() {
		String sql = null, usql = "";
		TemplateQuery query = new TemplateQuery();
		if (!tu.isEmptyValue(this.getMainxml()))	{
			sql = query.makeBulkSQL(true, this.getMainxml(), "", this.getUsername(), this.getGroupuser());
			// Reads the rows parsed by makeBulkSQL back from the same query object, so it must
			// follow that call.
			this.maindata = query.getTableData();
			tu.applyObjectRule("Invitation", 1, 2, this.maindata);
			EventListener.registerPreInsertEvent("Invitation", this.maindata);
		}
		if (sql == null) {
			if (ApplicationConstants.GENERATE_LOG) {logger.info(" WARNING: Parent record exists! Duplicate record");}
			return false;
		}
		if (ApplicationConstants.GENERATE_LOG) { logger.info("parent ObjId=" + query.getObjId());}
		// Set before execution, so parentobjid holds the new ObjId even when the insert then
		// returns false.
		this.setParentobjid(query.getObjId());
		// Closes the block text returned by makeBulkSQL so it runs as one statement.
		sql += "\t\t end;";
		query.setQuery(sql);
		if (ApplicationConstants.GENERATE_LOG) {	logger.info(query.getQuery());	}
		// A positive row count counts as success; only then do the 1,1 rule, the many-to-many
		// relation step and the post-insert event run.
		if (query.getTableResultset().getRowCount() > 0) {
			usql = usql.equals("") ? "" : "\n\t begin" + usql + "\n\t end;";
			if (!usql.equals("")) {
				tu.executeQuery(usql);
			}
			if (ApplicationConstants.GENERATE_LOG) {	logger.info(usql);	}
			tu.applyObjectRule("Invitation", 1, 1, this.maindata);
			//write the MTM relations here
			tu.applyMTMRelation("Invitation", "Invitation", this.getParentobjid());
			EventListener.registerPostInsertEvent("Invitation", this.maindata);
			return true;
		} else {
			return false;
		}
	}
}
