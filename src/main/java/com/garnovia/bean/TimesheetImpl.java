/*
 * Serves the "Timesheet" object as a query bean: setters load the object name, user, group, search
 * text, parent ObjId and paging, and the four do methods act on that state. Every operation
 * creates its own TemplateQuery to build and run SQL, wrapped in EventListener pre and post calls;
 * delete and insert also apply TemplateUtility object rules around the database call. maindata is
 * the state doSelect and doInsert share, holding the most recent table. After a successful insert
 * parentobjid points at the new record, so a following select or delete on the same instance
 * reaches it.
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

public class TimesheetImpl  implements QueryEvent {
	protected static Log logger = LogFactory.getLog(TimesheetImpl.class);
	protected static ApplicationConstants ACONST = new ApplicationConstants();
	protected static TemplateUtility tu = new TemplateUtility();
	/**
	 * Shared result slot: doSelect stores the fetched rows here and doInsert stores the rows
	 * parsed from mainxml.
	 */
	protected TemplateTable maindata = new TemplateTable();
	// filters and search data
	protected String searchdata, object, parentobjid, filters, bqn;
	protected String username, groupuser, token, clientip;
	/**
	 * With page left at 0 doSelect sets no start row or row count; pagesize 30 matters only once
	 * page is set above zero.
	 */
	protected int pagesize = 30, page;
	// main XML for insert
	protected String mainxml;

	public String TimesheetFilter = "";
	
	public TimesheetImpl() {
	}

	public void setObject(String x) {
		object = x;
	}

	public String getObject() {
		return object;
	}

	public void setFilters(String x) {
		filters = x;
	}

	public String getFilters() {
		return filters;
	}

	public void setBqn(String x) {
		bqn = x;
	}

	public String getBqn() {
		return bqn;
	}

	public void setClientip(String x) {
		clientip = x;
	}

	public String getClientip() {
		return clientip;
	}

	public void setPagesize(int x) {
		pagesize = x;
	}

	public int getPagesize() {
		return pagesize;
	}

	public void setPage(int x) {
		page = x;
	}

	public int getPage() {
		return page;
	}

	public void setToken(String x) {
		token = x;
	}

	public String getToken() {
		return token;
	}

	public void setUsername(String x) {
		username = x;
	}

	public String getUsername() {
		return username;
	}

	public void setMainxml(String x) {
		mainxml = x;
	}

	public String getMainxml() {
		return mainxml;
	}

	public void setGroupuser(String x) {
		groupuser = x;
	}

	public String getGroupuser() {
		return groupuser;
	}

	public void setSearchdata(String x) {
		searchdata = x;
	}

	public String getSearchdata() {
		return searchdata;
	}

	public void setParentobjid(String x) {
		parentobjid = x;
	}

	public String getParentobjid() {
		return parentobjid;
	}

	/**
	 * Picks the query shape from two tests: an empty parentfilter selects the plain builders, a
	 * non-empty one the object-filter builders, and within each a set parent ObjId gives a lookup
	 * by ObjId while its absence parses searchdata into search criteria.
	 */
	public TemplateTable doSelect(String col[], String datatypes[],
			String parentfilter) {
		String strqry = "";
		TemplateQuery tq = new TemplateQuery();
		EventListener.registerPreQueryParent("Timesheet", col, datatypes);
		tq.setUserName(getUsername());
		if (tu.isEmptyValue(parentfilter)) {
			if (!tu.isEmptyValue(getParentobjid())) {
				tq.makeTableSelect(getObject(), "ObjId", "=", getParentobjid(), col, datatypes);
			} else {
				tq.makeSQL(getObject(), tq.getArrayData(getSearchdata()), col,
						datatypes);
			}
		} else {
			if (!tu.isEmptyValue(getParentobjid())) {
				tq.makeTableSelectObjectFilter(getObject(), "ObjId", "=",
						getParentobjid(), col, datatypes, parentfilter);
			} else {
				tq.makeObjectFilterSQL(getObject(),
						tq.getArrayData(getSearchdata()), col, datatypes,
						parentfilter);
			}
		}
			
		if (ACONST.GENERATE_LOG)
			logger.info(tq.getQuery());
		// One-based paging: page 2 with pagesize 30 starts at row (2-1)*30 = 30 and fetches 30
		// rows.
		if (getPage() > 0) {
			int startrow = (getPage() - 1) * getPagesize();
			tq.setStartRow(startrow);
			tq.setNumRows(getPagesize());
		}
		// maindata is overwritten with the fetched rows, then the post-query event is raised
		// whether or not any rows came back.
		maindata = tq.getTableResultset();
		EventListener.registerPostQueryParent("Timesheet", col, datatypes);
		return maindata;
	}

	/**
	 * Returns the childname rows tied to parent id pid through relfield, using the filtered
	 * builder when childfilter is non-empty; the result is a separate table and maindata is left
	 * unchanged.
	 */
	public TemplateTable doSelectChild(String childname, String relfield,
			String pid, String col[], String datatypes[], String childfilter) {
		String strqry = "";
		TemplateTable childres = new TemplateTable();
		TemplateQuery tq = new TemplateQuery();
		EventListener.registerPreQueryChild("Timesheet", childname, pid, relfield,
				col, datatypes);
		if (tu.isEmptyValue(childfilter)) {
			strqry = tq.makeChildSql(getObject(), childname, relfield, pid, col,
					datatypes);
		} else {
			strqry = tq.makeChildObjectFilterSql(getObject(), childname,
					relfield, pid, col, datatypes, childfilter);
		}
		tq.setQuery(strqry);
		childres = tq.getTableResultset();
		if (ACONST.GENERATE_LOG)
			logger.info(tq.getQuery());
		// The post-query child event is raised only when the child query returned rows.
		if (childres.getRowCount() > 0) {
			EventListener.registerPostQueryChild("Timesheet", childname,
					pid, relfield, col, datatypes);
		}
		return childres;
	}

	/**
	 * Removes the record identified by parentobjid together with the named child tables for the
	 * current groupuser; an empty statement from removeSql means nothing is run and false is
	 * returned.
	 */
	public boolean doDelete(String childtabs[]) {
		TemplateQuery tq = new TemplateQuery();
		String strqry = tq.removeSql("Timesheet", getParentobjid(), childtabs, groupuser);
		if (!tu.isEmptyValue(strqry)) {
			tu.applyObjectRuleForDelete("Timesheet", 2,
					2, getParentobjid());
			EventListener.registerPreDeleteEvent("Timesheet", getParentobjid());
			tq.setQuery(strqry);
			if (ACONST.GENERATE_LOG)
				logger.info(tq.getQuery());
			// A non-empty result is the only success signal; the post-delete rule and event follow
			// it, so on failure only the pre-delete rule and event have run.
			if (tq.getTableResultset().getRowCount() > 0) {
				tu.applyObjectRuleForDelete("Timesheet", 2,
						1, getParentobjid());
				EventListener.registerPostDeleteEvent("Timesheet", getParentobjid());
				return true;
			}
		}
		return false;
	}

	/**
	 * Insert path: without mainxml nothing is built; with it, makeBulkSQL produces the statement
	 * and the parsed table for the current user and group.
	 */
	public boolean doInsert() {
		String strqry = null;
		String usql = "";
		TemplateQuery tq = new TemplateQuery();
		if (!tu.isEmptyValue(getMainxml())) {
			strqry = tq.makeBulkSQL(true, getMainxml(), "", getUsername(), getGroupuser());
			maindata = tq.getTableData();
			tu.applyObjectRule("Timesheet", 1, 2,
					maindata);
			EventListener.registerPreInsertEvent("Timesheet", maindata);
		}
		// A null statement, from empty mainxml or from the builder, is reported as a duplicate
		// parent record and the insert returns false.
		if (strqry == null) {
			if (ACONST.GENERATE_LOG)
				logger.info(" WARNING: Parent record exists! Duplicate record");
			return false;
		} else {
			if (ACONST.GENERATE_LOG)
				logger.info("parent ObjId=" + tq.getObjId());
			// The new ObjId replaces parentobjid so the relation call, the post-insert rule and
			// any later call on this instance refer to the inserted record.
			setParentobjid(tq.getObjId());
		}
		// An end; is appended to the built statement before it is handed to setQuery.
		strqry = strqry + "\t\t end;";
		tq.setQuery(strqry);
		if (ACONST.GENERATE_LOG)
			logger.info(tq.getQuery());
		// Only a non-empty result counts as inserted; the post-insert rule, many-to-many relation
		// and event are skipped otherwise.
		if (tq.getTableResultset().getRowCount() > 0) {
			usql = usql.equals("") ? "" : "\n\t begin" + usql + "\n\t end;";
			if (!usql.equals(""))
				tu.executeQuery(usql);
			if (ACONST.GENERATE_LOG)
				logger.info(usql);
			tu.applyObjectRule("Timesheet", 1,
					1, maindata);
			tu.applyMTMRelation("Timesheet", "Timesheet", getParentobjid());
			EventListener.registerPostInsertEvent("Timesheet", maindata);
			return true;
		}
		return false;
	}
}
