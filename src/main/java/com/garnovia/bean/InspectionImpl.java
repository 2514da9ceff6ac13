/*
 * Runs the query, delete and insert operations for Inspection records through TemplateQuery,
 * wrapping each in EventListener hooks and, for deletes and inserts, TemplateUtility object rules.
 * Callers first fill the request state through the setters (object name, parent id, search data,
 * paging, user, XML payloads) and then call one do method. That method builds SQL from the state,
 * executes it and reports success by whether the result set has rows. doInsert writes a parent row
 * plus optional invoice item list children in one script and stores the generated ObjId in
 * parentobjid, the same field doSelect and doDelete read to target a single record.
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

public class InspectionImpl implements QueryEvent {
	/**
	 * Logger, constants and utility are static, so every instance shares them; only the fields
	 * below hold per-request state.
	 */
	protected static Log logger = LogFactory.getLog(InspectionImpl.class);
	protected static ApplicationConstants ACONST = new ApplicationConstants();
	protected static TemplateUtility tu = new TemplateUtility();
	/**
	 * Holds the latest parent result from doSelect, or the parent rows parsed from mainxml during
	 * doInsert, which the post-insert rules reuse.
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
	protected int pagesize = 30;
	/**
	 * Zero (the int default) or any negative value disables paging, so doSelect returns the whole
	 * result.
	 */
	protected int page;
	protected String mainxml;
	protected String invoiceitemlistxml;
	protected String invoiceitemlistdeleteid;
	/**
	 * Child rows parsed from invoiceitemlistxml; stays an empty table when no child XML is given,
	 * and that empty table is still passed to the post-insert rule and event.
	 */
	protected TemplateTable invoiceitemlistdata = new TemplateTable();

	public void setObject(String value) {
		object = value;
	}

	public String getObject() {
		return object;
	}

	public void setFilters(String value) {
		filters = value;
	}

	public String getFilters() {
		return filters;
	}

	public void setBqn(String value) {
		bqn = value;
	}

	public String getBqn() {
		return bqn;
	}

	public void setClientip(String value) {
		clientip = value;
	}

	public String getClientip() {
		return clientip;
	}

	public void setPagesize(int value) {
		pagesize = value;
	}

	public int getPagesize() {
		return pagesize;
	}

	public void setPage(int value) {
		page = value;
	}

	public int getPage() {
		return page;
	}

	public void setToken(String value) {
		token = value;
	}

	public String getToken() {
		return token;
	}

	public void setUsername(String value) {
		username = value;
	}

	public String getUsername() {
		return username;
	}

	public void setMainxml(String value) {
		mainxml = value;
	}

	public String getMainxml() {
		return mainxml;
	}

	public void setGroupuser(String value) {
		groupuser = value;
	}

	public String getGroupuser() {
		return groupuser;
	}

	public void setSearchdata(String value) {
		searchdata = value;
	}

	public String getSearchdata() {
		return searchdata;
	}

	public void setParentobjid(String value) {
		parentobjid = value;
	}

	public String getParentobjid() {
		return parentobjid;
	}

	public String getInvoiceitemlistxml() {
		return invoiceitemlistxml;
	}

	public void setInvoiceitemlistxml(String val) {
		invoiceitemlistxml = val;
	}

	public String getInvoiceitemlistdeleteid() {
		return invoiceitemlistdeleteid;
	}

	public void setInvoiceitemlistdeleteid(String val) {
		invoiceitemlistdeleteid = val;
	}

	public String InspectionFilter = "";
	public String InvoiceitemlistFilter = "";

	@Override
	public TemplateTable doSelect(String[] column, String[] datatype, String parentfilter) {
		String query = "";
		TemplateQuery qu = new TemplateQuery();
		EventListener.registerPreQueryParent("Inspection", column, datatype);
		qu.setUserName(getUsername());
		// Four query shapes: an empty parentfilter uses the plain builders and a non-empty one the
		// ObjectFilter variants. Within each, a set parentobjid selects the row whose ObjId equals
		// it; otherwise searchdata is turned into criteria by getArrayData.
		if (tu.isEmptyValue(parentfilter)) {
			if (!tu.isEmptyValue(getParentobjid())) {
				qu.makeTableSelect(getObject(), "ObjId", "=", getParentobjid(), column, datatype);
			} else {
				qu.makeSQL(getObject(), qu.getArrayData(getSearchdata()), column, datatype);
			}
		} else {
			if (!tu.isEmptyValue(getParentobjid())) {
				qu.makeTableSelectObjectFilter(getObject(), "ObjId", "=", getParentobjid(), column, datatype,
						parentfilter);
			} else {
				qu.makeObjectFilterSQL(getObject(), qu.getArrayData(getSearchdata()), column, datatype, parentfilter);
			}
		}
		if (ACONST.GENERATE_LOG)
			logger.info(qu.getQuery());
		if (getPage() > 0) {
			// Pages are 1-based: page 3 with pagesize 30 gives start row (3 - 1) * 30 = 60 and 30
			// rows, while page 1 starts at row 0.
			int row_limit = (getPage() - 1) * getPagesize();
			qu.setStartRow(row_limit);
			qu.setNumRows(getPagesize());
		}
		// Stores the result in maindata as well as returning it.
		maindata = qu.getTableResultset();
		EventListener.registerPostQueryParent("Inspection", column, datatype);
		return maindata;
	}

	@Override
	public TemplateTable doSelectChild(String chiildname, String relfield, String pid, String[] column,
			String[] datatype, String childfilter) {
		String query = "";
		TemplateTable tabdata = new TemplateTable();
		TemplateQuery qu = new TemplateQuery();
		EventListener.registerPreQueryChild("Inspection", chiildname, pid, relfield, column, datatype);
		// The child query links chiildname rows to pid through relfield; a non-empty childfilter
		// switches to the filtered builder.
		if (tu.isEmptyValue(childfilter)) {
			query = qu.makeChildSql(getObject(), chiildname, relfield, pid, column, datatype);
		} else {
			query = qu.makeChildObjectFilterSql(getObject(), chiildname, relfield, pid, column, datatype, childfilter);
		}
		qu.setQuery(query);
		tabdata = qu.getTableResultset();
		if (ACONST.GENERATE_LOG)
			logger.info(qu.getQuery());
		// The post-query child event fires only when rows came back, while the pre-query event
		// always fires.
		if (tabdata.getRowCount() > 0) {
			EventListener.registerPostQueryChild("Inspection", chiildname, pid, relfield, column, datatype);
		}
		return tabdata;
	}

	public boolean doDelete(String[] deletechild) {
		TemplateQuery qu = new TemplateQuery();
		// An empty delete statement ends the method with false before any rule or event runs.
		String dq = qu.removeSql("Inspection", getParentobjid(), deletechild, groupuser);
		if (!tu.isEmptyValue(dq)) {
			// delete rules: event 2 before the delete, event 1 after it
			tu.applyObjectRuleForDelete("Inspection", 2, 2, getParentobjid());
			EventListener.registerPreDeleteEvent("Inspection", getParentobjid());
			qu.setQuery(dq);
			if (ACONST.GENERATE_LOG)
				logger.info(qu.getQuery());
			// Success is judged by the delete result having rows; with none, the pre-delete rule
			// and event have already run but false is returned without the post ones.
			if (qu.getTableResultset().getRowCount() > 0) {
				tu.applyObjectRuleForDelete("Inspection", 2, 1, getParentobjid());
				EventListener.registerPostDeleteEvent("Inspection", getParentobjid());
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean doInsert() {
		String query = null;
		String ruleexpression = "";
		TemplateQuery qu = new TemplateQuery();
		if (!tu.isEmptyValue(getMainxml())) {
			// Builds the parent insert from mainxml. getTableData must be read right after it,
			// because the same qu is reused for the child XML below and would then return the
			// child rows.
			query = qu.makeBulkSQL(true, getMainxml(), "Inspection2BoqPlan", getUsername(), getGroupuser());
			maindata = qu.getTableData();
			// insert rules: event 2 before the insert, event 1 after it
			tu.applyObjectRule("Inspection", 1, 2, maindata);
			EventListener.registerPreInsertEvent("Inspection", maindata);
		}
		// query is still null when mainxml is empty or the builder returned null; both cases log
		// the duplicate warning and stop with false.
		if (query == null) {
			if (ACONST.GENERATE_LOG)
				logger.info(" WARNING: Parent record exists! Duplicate record");
			return false;
		} else {
			if (ACONST.GENERATE_LOG)
				logger.info("parent ObjId=" + qu.getObjId());
			// parentobjid is set before the script runs, so the child BQN copy and the
			// many-to-many step use the new id; it keeps that id even if execution then returns no
			// rows.
			setParentobjid(qu.getObjId());
		}
		if (!tu.isEmptyValue(getInvoiceitemlistxml())) {
			// Child inserts are appended to the parent script so both run in a single execution.
			query = query + qu.makeBulkSQL(false, getInvoiceitemlistxml(), "InvoiceItemList2inspection", getUsername(),
					getGroupuser());
			invoiceitemlistdata = qu.getTableData();
			tu.applyObjectRule("Invoiceitemlist", 1, 2, invoiceitemlistdata);
			EventListener.registerPreInsertEvent("InvoiceItemList", invoiceitemlistdata);
			// BQN copy statements are collected separately and run only after the main script
			// succeeds.
			ruleexpression = ruleexpression + "\n\t\t"
					+ tu.copyParentBQN2Child(getObject(), "InvoiceItemList", "InvoiceItemList2inspection", getParentobjid());
		}
		// Closes the combined script before it is executed.
		query = query + "\t\t end;";
		qu.setQuery(query);
		if (ACONST.GENERATE_LOG)
			logger.info(qu.getQuery());
		if (qu.getTableResultset().getRowCount() > 0) {
			// Wraps the collected statements in begin/end; an empty collection stays empty and
			// nothing extra runs.
			ruleexpression = ruleexpression.equals("") ? "" : "\n\t begin" + ruleexpression + "\n\t end;";
			if (!ruleexpression.equals("")) {
				tu.executeQuery(ruleexpression);
			}
			if (ACONST.GENERATE_LOG)
				logger.info(ruleexpression);
			// Post-insert rules, relations and events run for the parent first, then for the
			// invoice item list, the latter even when no child XML was supplied.
			tu.applyObjectRule("Inspection", 1, 1, maindata);
			tu.applyMTMRelation("Inspection", "Inspection", getParentobjid());
			EventListener.registerPostInsertEvent("Inspection", maindata);
			tu.applyObjectRule("Invoiceitemlist", 1, 1, invoiceitemlistdata);
			tu.applyMTMRelation("invoiceitemlist", "Inspection", getParentobjid());
			EventListener.registerPostInsertEvent("InvoiceItemList", invoiceitemlistdata);
			return true;
		} else {
			return false;
		}
	}

}
