/*
 * Provides data access for the "Feednote" object: setters hold the request context (object name,
 * user, group, search data, parent id, paging, XML payload), and doSelect, doSelectChild, doDelete
 * and doInsert build statements through TemplateQuery and run them. Each of those four operations
 * is bracketed by EventListener pre and post notifications under the fixed name "Feednote", and
 * delete and insert also apply object rules through TemplateUtility around the statement. The
 * field maindata holds the last parent result or inserted data, and parentobjid links the calls:
 * doInsert sets it from the new record's id, while doSelect and doDelete read it.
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

public class FeednoteImpl implements QueryEvent {

	/**
	 * Logger, constants and utility are static, so all instances share them; maindata and the
	 * request fields are per instance.
	 */
	protected static Log logger = LogFactory.getLog(FeednoteImpl.class);
	protected static ApplicationConstants ACONST = new ApplicationConstants();	
	protected static TemplateUtility tu = new TemplateUtility();
	protected  TemplateTable maindata = new TemplateTable();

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
 * Rows per page when paging is on; page starts at 0, which leaves paging off in doSelect.
 */
protected int pagesize=30;
protected int page;
protected String mainxml;
public String FeednoteFilter="";
public void setObject(String passed) {
	object = passed;
}
public String getObject() {
	return object;
}
public void setFilters(String passed) {
	filters = passed;
}
public String getFilters() {
	return filters;
}
public void setBqn(String passed) {
	bqn = passed;
}
public String getBqn() {
	return bqn;
}
public void setClientip(String passed) {
	clientip = passed;
}
public String getClientip() {
	return clientip;
}
public void setPagesize(int passed) {
	pagesize = passed;
}
public int getPagesize() {
	return pagesize;
}
public void setPage(int passed) {
	page = passed;
}
public int getPage() {
	return page;
}
public void setToken(String passed) {
	token = passed;
}
public String getToken() {
	return token;
}
public void setUsername(String passed) {
	username = passed;
}
public String getUsername() {
	return username;
}
public void setMainxml(String passed) {
	mainxml = passed;
}
public String getMainxml() {
	return mainxml;
}
public void setGroupuser(String passed) {
	groupuser = passed;
}
public String getGroupuser() {
	return groupuser;
}
public void setSearchdata(String passed) {
	searchdata = passed;
}
public String getSearchdata() {
	return searchdata;
}
public void setParentobjid(String passed) {
	parentobjid = passed;
}
public String getParentobjid() {
	return parentobjid;
}
/**
 * Chooses one of four builders: with no parentfilter and a parent id it selects that row by ObjId,
 * with no parent id it builds from the parsed search data, and a non-empty parentfilter switches
 * to the object-filter form of the same two cases.
 */
public TemplateTable doSelect(String[] column, String[] datatype, String parentfilter) {
	String sql = "";
	TemplateQuery query = new TemplateQuery();

	EventListener.registerPreQueryParent("Feednote", column, datatype);

	query.setUserName(getUsername());
	if (tu.isEmptyValue(parentfilter)) {
		if (!tu.isEmptyValue(getParentobjid())) {
			query.makeTableSelect(getObject(), "ObjId", "=", getParentobjid(), column, datatype);
		} else {
			query.makeSQL(getObject(), query.getArrayData(getSearchdata()), column, datatype);
		}
	} else {
		if (!tu.isEmptyValue(getParentobjid())) {
			query.makeTableSelectObjectFilter(getObject(), "ObjId", "=", getParentobjid(), column, datatype,
					parentfilter);
		} else {
			query.makeObjectFilterSQL(getObject(), query.getArrayData(getSearchdata()), column, datatype, parentfilter);
		}
	}


	if (ACONST.GENERATE_LOG) {
		logger.info(query.getQuery());
	}


	// Paging applies only for a positive page: page 3 with pagesize 30 gives startrow (3-1)*30 =
	// 60 and 30 rows, while page 0 returns the unpaged result.
	if (getPage() > 0) {
		int startrow = (getPage() - 1) * getPagesize();
		query.setStartRow(startrow);
		query.setNumRows(getPagesize());
	}
	// The result is stored in maindata as well as returned, replacing whatever an earlier call
	// left there.
	maindata = query.getTableResultset();

	EventListener.registerPostQueryParent("Feednote", column, datatype);

	return maindata;
}

public TemplateTable doSelectChild(String childname, String relfield, String pid, String[] column, String[] datatype,	String childfilter) {
	String sql = "";
	TemplateTable data = new TemplateTable();
	TemplateQuery query = new TemplateQuery();

	EventListener.registerPreQueryChild("Feednote", childname, pid, relfield, column, datatype);

	if (tu.isEmptyValue(childfilter)) {
		// Here the builder returns the SQL text, so it must be passed back through setQuery before
		// the result set is fetched.
		sql = query.makeChildSql(getObject(), childname, relfield, pid, column, datatype);
	} else {
		sql = query.makeChildObjectFilterSql(getObject(), childname, relfield, pid, column, datatype, childfilter);
	}
	query.setQuery(sql);
	data = query.getTableResultset();
	if (ACONST.GENERATE_LOG) {
		logger.info(query.getQuery());
	}
	// The post-query child event fires only when rows came back, although the pre-query event
	// always fired.
	if (data.getRowCount() > 0) {
		EventListener.registerPostQueryChild("Feednote", childname, pid, relfield, column, datatype);
	}
	return data;
}

/**
 * Removes the record named by parentobjid, passing childtabs to the builder; if removeSql yields
 * an empty statement, no rule or event runs and false is returned.
 */
public boolean doDelete(String[] childtabs) {
	TemplateQuery query = new TemplateQuery();
	String sql = query.removeSql("Feednote", getParentobjid(), childtabs, groupuser);
	if (!tu.isEmptyValue(sql)) {
		tu.applyObjectRuleForDelete("Feednote", 2, 2, getParentobjid());
		EventListener.registerPreDeleteEvent("Feednote", getParentobjid());
		query.setQuery(sql);
		if (ACONST.GENERATE_LOG) {
			logger.info(query.getQuery());
		}
		// At least one returned row counts as success; otherwise false is returned even though the
		// pre-delete rule and event have already run.
		if (query.getTableResultset().getRowCount() > 0) {
			tu.applyObjectRuleForDelete("Feednote", 2, 1, getParentobjid());
			EventListener.registerPostDeleteEvent("Feednote", getParentobjid());
			return true;
		}
	}

	return false;
}

public boolean doInsert() {
		String sql = null, usql = "";
		TemplateQuery query = new TemplateQuery();
		// With an empty mainxml sql stays null, so the method returns false below without firing
		// any insert event.
		if (!tu.isEmptyValue(getMainxml())) {
			sql = query.makeBulkSQL(true, getMainxml(), "", getUsername(), getGroupuser());
			maindata = query.getTableData();
			tu.applyObjectRule("Feednote", 1, 2, maindata);
			EventListener.registerPreInsertEvent("Feednote", maindata);
		}    	

		if (sql==null) {
			if (ACONST.GENERATE_LOG) {
				logger.info(" WARNING: Parent record exists! Duplicate record");
			}
			return false;
		}
			

		if (ACONST.GENERATE_LOG) { logger.info("parent ObjId=" + query.getObjId());}
		// The new record's id must be stored before applyMTMRelation reads it through
		// getParentobjid.
		setParentobjid(query.getObjId());	
		// The statement from makeBulkSQL is closed with an end; terminator before it runs.
		sql += "\t\t end;";
		query.setQuery(sql);
		if (ACONST.GENERATE_LOG) {
			logger.info(query.getQuery());
		}
		if (query.getTableResultset().getRowCount() > 0) {

			usql = (usql.equals("")) ? "" : "\n	 begin" + usql + "\n	 end;";
			if (!usql.equals(""))
				tu.executeQuery(usql);

			if (ACONST.GENERATE_LOG) {
				logger.info(usql);
			}

			// Post-insert rule, relation handling and event run only after the insert statement
			// returned at least one row.
			tu.applyObjectRule("Feednote", 1, 1, maindata);
			tu.applyMTMRelation("Feednote", "Feednote", getParentobjid());

			EventListener.registerPostInsertEvent("Feednote", maindata);

			return true;
		}


	return false;
}


}
