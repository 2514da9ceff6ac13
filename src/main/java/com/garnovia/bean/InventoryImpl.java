/*
 * Runs the read, child-read, delete and insert operations for the "Inventory" object through
 * TemplateQuery, and surrounds each one with EventListener pre/post calls, plus TemplateUtility
 * object rules for deletes and inserts. The setters load caller state such as object, parentobjid,
 * searchdata, page, pagesize, username, groupuser and mainxml, which the do methods then read.
 * parentobjid links the operations: doSelect filters by it when present, doDelete removes that
 * record, and doInsert replaces it with the ObjId of the record it creates. maindata holds
 * whatever doSelect last returned or doInsert last parsed.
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

public class InventoryImpl implements QueryEvent {

	protected static Log logger = LogFactory.getLog(InventoryImpl.class);

	/**
	 * One static constants object shared by all instances; GENERATE_LOG decides whether queries
	 * are logged.
	 */
	protected static ApplicationConstants ACONST = new ApplicationConstants();

	/**
	 * Shared static helper used for object rules, the many-to-many relation step and executing
	 * extra query text.
	 */
	protected static TemplateUtility tu = new TemplateUtility();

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
	 * Paging applies only when page is 1 or more; the default page of 0 leaves pagesize unused.
	 */
	protected int pagesize = 30;
	protected int page;
	protected String mainxml;

	public String InventoryFilter = "";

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
	public  void setParentobjid(String parentobjid) {
		this.parentobjid = parentobjid;
	}
	public String getParentobjid() {
		return parentobjid;
	}

	/**
	 * Picks one of four select builders, applies paging if requested, stores the result in
	 * maindata and returns it. Events use the literal name "Inventory", while the query itself
	 * uses getObject().
	 */
	public TemplateTable doSelect(String[] column, String[] datatype, String parentfilter) {
		String sql = "";
		TemplateQuery query = new TemplateQuery();
		EventListener.registerPreQueryParent("Inventory", column, datatype);
		query.setUserName(this.getUsername());
		// The four cases come from whether parentfilter is empty and whether parentobjid is set. A
		// set parentobjid wins over searchdata and matches on ObjId.
		if (TemplateUtility.isEmptyValue(parentfilter)) {
			if (!TemplateUtility.isEmptyValue(this.getParentobjid())) {
				query.makeTableSelect(this.getObject(), "ObjId", "=", this.getParentobjid(), column, datatype);
			}
			else {
				// Without a parent id, the query object turns searchdata into an array of
				// conditions.
				query.makeSQL(this.getObject(), query.getArrayData(this.getSearchdata()), column, datatype);
			}
		}
		else {
			if (!TemplateUtility.isEmptyValue(this.getParentobjid())) {
				query.makeTableSelectObjectFilter(this.getObject(), "ObjId", "=", this.getParentobjid(), column, datatype, parentfilter);
			}
			else {
				query.makeObjectFilterSQL(this.getObject(), query.getArrayData(this.getSearchdata()), column, datatype, parentfilter);
			}
		}
		// The query is logged before paging values are applied.
		if (ACONST.GENERATE_LOG) {
			logger.info(query.getQuery());
		}
		if (this.getPage() > 0) {
			// page 2 with pagesize 30 gives startrow (2-1)*30 = 30 and returns up to 30 rows; page
			// 1 starts at row 0.
			int startrow = (this.getPage() - 1) * this.getPagesize();
			query.setStartRow(startrow);
			query.setNumRows(this.getPagesize());
		}
		maindata = query.getTableResultset();
		// Registered whether or not any rows were found.
		EventListener.registerPostQueryParent("Inventory", column, datatype);
		return maindata;

	}

	/**
	 * Reads rows of table childname that point to parent pid through relfield, with an optional
	 * childfilter. The SQL is generated as text, then assigned and run.
	 */
	public TemplateTable doSelectChild(String childname, String relfield, String pid, String[] column, String[] datatype, String childfilter) {
		String sql = "";
		TemplateTable data = new TemplateTable();
		TemplateQuery query = new TemplateQuery();
		EventListener.registerPreQueryChild("Inventory", childname, pid, relfield, column, datatype);
		if (TemplateUtility.isEmptyValue(childfilter)) {
			sql = query.makeChildSql(this.getObject(), childname, relfield, pid, column, datatype);
		}
		else {
			sql = query.makeChildObjectFilterSql(this.getObject(), childname, relfield, pid, column, datatype, childfilter);
		}
		query.setQuery(sql);
		data = query.getTableResultset();
		if (ACONST.GENERATE_LOG) {
			logger.info(query.getQuery());
		}
		// The post child-query event needs a non-empty result.
		if (data.getRowCount() > 0) {
			EventListener.registerPostQueryChild("Inventory", childname, pid, relfield, column, datatype);
		}
		return data;
	}
	
	/**
	 * Removes the parentobjid record and the listed child tables, limited by groupuser. It returns
	 * true only if execution returns rows.
	 */
	public boolean doDelete(String[] childtabs) {
		TemplateQuery query = new TemplateQuery();
		String sql = query.removeSql("Inventory", this.getParentobjid(), childtabs, groupuser);
		// Empty SQL from removeSql short-circuits to false before any rule or event runs.
		if (!TemplateUtility.isEmptyValue(sql)) {
			// object rules run before the delete
			tu.applyObjectRuleForDelete("Inventory", 2, 2, this.getParentobjid());
			EventListener.registerPreDeleteEvent("Inventory", this.getParentobjid());
			query.setQuery(sql);
			if (ACONST.GENERATE_LOG) {
				logger.info(query.getQuery());
			}
			// A zero-row result leaves the pre-delete hooks applied, but skips the post-delete
			// hooks and returns false.
			if (query.getTableResultset().getRowCount() > 0) {
				// object rules run after the delete
				tu.applyObjectRuleForDelete("Inventory", 2, 1, this.getParentobjid());
				EventListener.registerPostDeleteEvent("Inventory", this.getParentobjid());
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates a record from mainxml, stores its ObjId in parentobjid and runs the post-insert
	 * hooks only when the insert returns rows.
	 */
	public boolean doInsert() {
		String sql = null;
		String usql = "";
		TemplateQuery query = new TemplateQuery();
		// If mainxml is empty, sql stays null and the method ends in the warning branch with
		// false.
		if (!tu.isEmptyValue(this.getMainxml())) {
			sql = query.makeBulkSQL(true, this.getMainxml(), "", this.getUsername(), this.getGroupuser());
			maindata = query.getTableData();
			// object rules run before the insert
			tu.applyObjectRule("Inventory", 1, 2, maindata);
			EventListener.registerPreInsertEvent("Inventory", maindata);
		}
		if (sql != null) {
			if(ACONST.GENERATE_LOG) {
				logger.info("parent ObjId=" + query.getObjId());
			}
			// parentobjid changes here, before execution, so it keeps the new id even if the
			// insert then returns no rows.
			this.setParentobjid(query.getObjId());
			// Appends the closing end; to the text produced by makeBulkSQL before running it.
			sql = sql + "\t\t end;";
			query.setQuery(sql);
			if (ACONST.GENERATE_LOG) {
				logger.info(query.getQuery());
			}
			if (query.getTableResultset().getRowCount() > 0) {
				usql = usql.equals("") ? "" : "\n\t begin" + usql + "\n\t end;";
				if (!usql.equals("")) {
					tu.executeQuery(usql);
				}
				if(ACONST.GENERATE_LOG) {
					logger.info(usql);
				}
				// object rules run after the insert
				tu.applyObjectRule("Inventory", 1, 1, maindata);
				// Must come after setParentobjid, because it passes the new id.
				tu.applyMTMRelation("Inventory", "Inventory", this.getParentobjid());
				EventListener.registerPostInsertEvent("Inventory", maindata);
				return true;
			}
		}
		else {
			// Taken when mainxml was empty or makeBulkSQL produced null.
			if(ACONST.GENERATE_LOG) {
				logger.info(" WARNING: Parent record exists! Duplicate record");
			}
		}
		return false;
	}
}
