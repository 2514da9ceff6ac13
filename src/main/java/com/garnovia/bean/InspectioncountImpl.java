/*
 * Runs query, delete and insert operations for Inspectioncount records through TemplateQuery,
 * surrounding each with EventListener hooks and, for deletes and inserts, TemplateUtility object
 * rules. Callers set the request state through the setters and then call one do method, which
 * builds SQL from that state, executes it and treats a result with rows as success. doInsert
 * handles a single parent record only and saves the generated ObjId into parentobjid, which
 * doSelect and doDelete read to target one record.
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

public class InspectioncountImpl implements QueryEvent {
	/**
	 * Static members are shared by every instance; the remaining fields carry one request's state.
	 */
	protected static Log logger = LogFactory.getLog(InspectioncountImpl.class);
	protected static ApplicationConstants ACONST = new ApplicationConstants();
	protected static TemplateUtility tu = new TemplateUtility();
	/**
	 * Latest result of doSelect, or the rows parsed from mainxml in doInsert, which the
	 * post-insert rule and event receive.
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
	 * Sets the rows per page, but is used only when page is positive.
	 */
	protected int pagesize = 30;
	protected int page;
	protected String mainxml;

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

	public String InspectioncountFilter = "";

	@Override
	public TemplateTable doSelect(String[] column, String[] datatype, String parentfilter) {
		String query = "";
		TemplateQuery qu = new TemplateQuery();
		EventListener.registerPreQueryParent("Inspectioncount", column, datatype);
		qu.setUserName(getUsername());
		// An empty parentfilter picks the plain builders, otherwise the ObjectFilter ones. In
		// either branch a set parentobjid means a lookup by ObjId equality, and without it
		// searchdata is parsed into criteria with getArrayData.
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
		// Page 0 (the default) skips paging; for page 2 and pagesize 25 the start row is (2 - 1) *
		// 25 = 25, with 25 rows fetched.
		if (getPage() > 0) {
			int row_limit = (getPage() - 1) * getPagesize();
			qu.setStartRow(row_limit);
			qu.setNumRows(getPagesize());
		}
		maindata = qu.getTableResultset();
		EventListener.registerPostQueryParent("Inspectioncount", column, datatype);
		return maindata;
	}

	@Override
	public TemplateTable doSelectChild(String chiildname, String relfield, String pid, String[] column,
			String[] datatype, String childfilter) {
		String query = "";
		TemplateTable tabdata = new TemplateTable();
		TemplateQuery qu = new TemplateQuery();
		// The pre-query child event always fires, the post-query one only when the child query
		// returned rows.
		EventListener.registerPreQueryChild("Inspectioncount", chiildname, pid, relfield, column, datatype);
		if (tu.isEmptyValue(childfilter)) {
			query = qu.makeChildSql(getObject(), chiildname, relfield, pid, column, datatype);
		} else {
			query = qu.makeChildObjectFilterSql(getObject(), chiildname, relfield, pid, column, datatype, childfilter);
		}
		qu.setQuery(query);
		tabdata = qu.getTableResultset();
		if (ACONST.GENERATE_LOG)
			logger.info(qu.getQuery());
		if (tabdata.getRowCount() > 0) {
			EventListener.registerPostQueryChild("Inspectioncount", chiildname, pid, relfield, column, datatype);
		}
		return tabdata;
	}

	public boolean doDelete(String[] deletechild) {
		TemplateQuery qu = new TemplateQuery();
		// The delete statement is built from parentobjid, the child names and groupuser; if it is
		// empty, false is returned with no rule or event applied.
		String dq = qu.removeSql("Inspectioncount", getParentobjid(), deletechild, groupuser);
		if (!tu.isEmptyValue(dq)) {
			// delete rules: event 2 before the delete, event 1 after it
			tu.applyObjectRuleForDelete("Inspectioncount", 2, 2, getParentobjid());
			EventListener.registerPreDeleteEvent("Inspectioncount", getParentobjid());
			qu.setQuery(dq);
			if (ACONST.GENERATE_LOG)
				logger.info(qu.getQuery());
			// Rows in the delete result count as success; otherwise the pre-delete steps have run
			// but the post-delete ones are skipped.
			if (qu.getTableResultset().getRowCount() > 0) {
				tu.applyObjectRuleForDelete("Inspectioncount", 2, 1, getParentobjid());
				EventListener.registerPostDeleteEvent("Inspectioncount", getParentobjid());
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
			// Builds the parent insert from mainxml with an empty relation name; getTableData is
			// read straight after to keep the parsed rows for the rules and events.
			query = qu.makeBulkSQL(true, getMainxml(), "", getUsername(), getGroupuser());
			maindata = qu.getTableData();
			// insert rules: event 2 before the insert, event 1 after it
			tu.applyObjectRule("Inspectioncount", 1, 2, maindata);
			EventListener.registerPreInsertEvent("Inspectioncount", maindata);
		}
		// A null query means mainxml was empty or the builder gave nothing back; the duplicate
		// warning is logged and false returned.
		if (query == null) {
			if (ACONST.GENERATE_LOG)
				logger.info(" WARNING: Parent record exists! Duplicate record");
			return false;
		} else {
			if (ACONST.GENERATE_LOG)
				logger.info("parent ObjId=" + qu.getObjId());
			// parentobjid takes the new ObjId before execution and keeps it even if the insert
			// then reports no rows.
			setParentobjid(qu.getObjId());
		}
		// Closes the script before it is run.
		query = query + "\t\t end;";
		qu.setQuery(query);
		if (ACONST.GENERATE_LOG)
			logger.info(qu.getQuery());
		// After a successful insert, the post rule, the many-to-many relation and the post-insert
		// event run in that order, keyed by maindata or the new parentobjid.
		if (qu.getTableResultset().getRowCount() > 0) {
			ruleexpression = ruleexpression.equals("") ? "" : "\n\t begin" + ruleexpression + "\n\t end;";
			if (!ruleexpression.equals("")) {
				tu.executeQuery(ruleexpression);
			}
			if (ACONST.GENERATE_LOG)
				logger.info(ruleexpression);
			tu.applyObjectRule("Inspectioncount", 1, 1, maindata);
			tu.applyMTMRelation("Inspectioncount", "Inspectioncount", getParentobjid());
			EventListener.registerPostInsertEvent("Inspectioncount", maindata);
			return true;
		} else {
			return false;
		}
	}
}
