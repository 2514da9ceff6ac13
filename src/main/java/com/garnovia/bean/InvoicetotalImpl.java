/*
 * Runs the Invoicetotal object's data operations, each under EventListener hooks named with the
 * fixed string Invoicetotal. doSelect returns parent rows, paged when page is positive.
 * doSelectChild returns related rows, doDelete removes the record at parentobjid, and doInsert
 * creates one from mainxml. The setters must supply object, user, ids and search data before a do
 * method runs. Both doSelect and doInsert replace maindata.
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

public class InvoicetotalImpl implements QueryEvent {
	protected static Log logger = LogFactory.getLog(InvoicetotalImpl.class);
	protected static ApplicationConstants ACONST = new ApplicationConstants();
	protected static TemplateUtility tu = new TemplateUtility();
	protected TemplateTable maindata = new TemplateTable();
	protected String searchdata, object, parentobjid, filters, bqn, username, groupuser, token, clientip;
	/**
	 * pagesize defaults to 30. page defaults to 0, which leaves the query unpaged.
	 */
	protected int pagesize = 30, page;
	protected String mainxml;
	public String InvoicetotalFilter = "";

	public InvoicetotalImpl() {
	}

	public void setObject(String o) {
		this.object = o;
	}

	public String getObject() {
		return this.object;
	}

	public void setFilters(String filters) {
		this.filters = filters;
	}

	public String getFilters() {
		return this.filters;
	}

	public void setBqn(String name) {
		this.bqn = name;
	}

	public String getBqn() {
		return this.bqn;
	}

	public void setClientip(String ip) {
		this.clientip = ip;
	}

	public String getClientip() {
		return this.clientip;
	}

	public void setPagesize(int ps) {
		this.pagesize = ps;
	}

	public int getPagesize() {
		return this.pagesize;
	}

	public void setPage(int p) {
		this.page = p;
	}

	public int getPage() {
		return this.page;
	}

	public void setToken(String t) {
		this.token = t;
	}

	public String getToken() {
		return this.token;
	}

	public void setUsername(String un) {
		this.username = un;
	}

	public String getUsername() {
		return this.username;
	}

	public void setMainxml(String x) {
		this.mainxml = x;
	}

	public String getMainxml() {
		return this.mainxml;
	}

	public void setGroupuser(String g) {
		this.groupuser = g;
	}

	public String getGroupuser() {
		return this.groupuser;
	}

	public void setSearchdata(String s) {
		this.searchdata = s;
	}

	public String getSearchdata() {
		return this.searchdata;
	}

	public void setParentobjid(String p) {
		this.parentobjid = p;
	}

	public String getParentobjid() {
		return this.parentobjid;
	}

	/**
	 * The pre-query hook runs before any SQL is built, and the result becomes the new maindata.
	 */
	public TemplateTable doSelect(String[] appfield, String[] isdate, String clientfilter) {
		String sql = "";
		TemplateQuery qry = new TemplateQuery();
		EventListener.registerPreQueryParent("Invoicetotal", appfield, isdate);
		qry.setUserName(getUsername());
		// A non-empty parentobjid selects the row whose ObjId equals it; otherwise the search uses
		// the array parsed from searchdata. A non-empty clientfilter switches either branch to its
		// object-filter builder.
		if (tu.isEmptyValue(clientfilter))
			if (!tu.isEmptyValue(getParentobjid()))
				qry.makeTableSelect(getObject(), "ObjId", "=", getParentobjid(), appfield, isdate);
			else qry.makeSQL(getObject(), qry.getArrayData(getSearchdata()), appfield, isdate);
		else if (!tu.isEmptyValue(getParentobjid()))
			qry.makeTableSelectObjectFilter(getObject(), "ObjId", "=", getParentobjid(), appfield, isdate, clientfilter);
		else
			qry.makeObjectFilterSQL(getObject(), qry.getArrayData(getSearchdata()), appfield, isdate, clientfilter);
		if (ACONST.GENERATE_LOG)
			logger.info(qry.getQuery());
		// For example, page 2 with pagesize 30 sets startrow 30 and a row count of 30. Page 0 or
		// below sets neither.
		if (getPage() > 0) {
			int startrow = (getPage() - 1) * getPagesize();
			qry.setStartRow(startrow);
			qry.setNumRows(getPagesize());
		}
		this.maindata = qry.getTableResultset();
		EventListener.registerPostQueryParent("Invoicetotal", appfield, isdate);
		return this.maindata;
	}

	/**
	 * childname, relfield and valueofpid are passed both to the builder and to the hooks, so
	 * listeners see the same link.
	 */
	public TemplateTable doSelectChild(String childname, String relfield, String valueofpid, String[] appfield, String[] isdate, String clientfilter) {
		String sql = "";
		TemplateTable data = new TemplateTable();
		TemplateQuery qry = new TemplateQuery();
		EventListener.registerPreQueryChild("Invoicetotal", childname, valueofpid, relfield, appfield, isdate);
		if (tu.isEmptyValue(clientfilter)) {
			sql = qry.makeChildSql(getObject(), childname, relfield, valueofpid, appfield, isdate);
		} else {
			sql = qry.makeChildObjectFilterSql(getObject(), childname, relfield, valueofpid, appfield, isdate, clientfilter);
		}
		qry.setQuery(sql);
		data = qry.getTableResultset();
		if (ACONST.GENERATE_LOG)
			logger.info(qry.getQuery());
		// The post-query child event is skipped when no child row matched.
		if (data.getRowCount() > 0)
			EventListener.registerPostQueryChild("Invoicetotal", childname, valueofpid, relfield, appfield, isdate);
		return data;
	}

	/**
	 * True only when the delete statement runs and reports rows. Any other outcome returns false.
	 */
	public boolean doDelete(String childclasses[]) {
		TemplateQuery qry = new TemplateQuery();
		String sql = qry.removeSql("Invoicetotal", getParentobjid(), childclasses, groupuser);
		// No rules or events run unless removeSql produced a statement.
		if (!tu.isEmptyValue(sql)) {
			tu.applyObjectRuleForDelete("Invoicetotal", 2, 2, getParentobjid());
			EventListener.registerPreDeleteEvent("Invoicetotal", getParentobjid());
			qry.setQuery(sql);
			if (ACONST.GENERATE_LOG)
				logger.info(qry.getQuery());
			if (qry.getTableResultset().getRowCount() > 0) {
				tu.applyObjectRuleForDelete("Invoicetotal", 2, 1, getParentobjid());
				EventListener.registerPostDeleteEvent("Invoicetotal", getParentobjid());
				return true;
			}
		}
		return false;
	}

	/**
	 * On success, the new record's ObjId becomes parentobjid, so doDelete on the same bean would
	 * target it.
	 */
	public boolean doInsert() {
		String sql = null;
		String usql = "";
		TemplateQuery qry = new TemplateQuery();
		if (!tu.isEmptyValue(getMainxml())) {
			sql = qry.makeBulkSQL(true, getMainxml(), "", getUsername(), getGroupuser());
			this.maindata = qry.getTableData();
			tu.applyObjectRule("Invoicetotal", 1, 2, this.maindata);
			EventListener.registerPreInsertEvent("Invoicetotal", this.maindata);
		}
		// A null sql covers both an empty mainxml and a null result from makeBulkSQL, and both are
		// logged as a duplicate.
		if (sql == null) {
			if (ACONST.GENERATE_LOG)
				logger.info(" WARNING: Parent record exists! Duplicate record");
			return false;
		}
		if (ACONST.GENERATE_LOG)
			logger.info("parent ObjId=" + qry.getObjId());
		setParentobjid(qry.getObjId());
		// Appends end; to the built statement before it is executed.
		sql += "\t\t end;";
		qry.setQuery(sql);
		if (ACONST.GENERATE_LOG)
			logger.info(qry.getQuery());
		// The post-insert rule, the many-to-many relation and the post-insert event run only when
		// execution reports rows.
		if (qry.getTableResultset().getRowCount() > 0) {
			usql = usql.equals("") ? "" : "\n\t begin" + usql + "\n\t end;";
			if (!usql.equals("")) tu.executeQuery(usql);
			if (ACONST.GENERATE_LOG)
				logger.info(usql);
			tu.applyObjectRule("Invoicetotal", 1, 1, this.maindata);
			tu.applyMTMRelation("Invoicetotal", "Invoicetotal", getParentobjid());
			EventListener.registerPostInsertEvent("Invoicetotal", this.maindata);
			return true;
		}
		return false;
	}

}
