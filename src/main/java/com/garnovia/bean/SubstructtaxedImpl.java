/*
 * Runs query, child-query, delete and insert operations for the Taskcode object through
 * TemplateQuery, wrapping each in EventListener pre and post notifications, with TemplateUtility
 * object rules also applied around delete and insert. Each do method reads its inputs from the
 * instance fields, so the setters must be called first: object name, user, group, searchdata,
 * parent ObjId, mainxml and paging. doSelect and doInsert both replace maindata. doInsert also
 * overwrites parentobjid with the inserted record's ObjId, so a following doDelete on the same
 * instance acts on that record.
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

public class SubstructtaxedImpl implements QueryEvent {
	protected static Log logger = LogFactory.getLog(SubstructtaxedImpl.class);
	protected static ApplicationConstants ACONST = new ApplicationConstants();
	protected static TemplateUtility tu = new TemplateUtility();
	/**
	 * Result of the latest doSelect or doInsert, initially an empty TemplateTable.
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
	 * Only consulted when page is greater than zero; page starts at 0, which means no paging is
	 * applied.
	 */
	protected int pagesize = 30;
	protected int page;
	protected String mainxml;
	public String SubstructtaxedFilter = "";

	public SubstructtaxedImpl() {
	}

	public void setObject(String o) {
		object = o;
	}
	public String getObject() {
		return object;
	}

	public void setFilters(String f) {
		filters = f;
	}
	public String getFilters() {
		return filters;
	}

	public void setBqn(String b) {
		bqn = b;
	}
	public String getBqn() {
		return bqn;
	}

	public void setClientip(String c) {
		clientip = c;
	}
	public String getClientip() {
		return clientip;
	}

	public void setPagesize(int ps) {
		pagesize = ps;
	}
	public int getPagesize() {
		return pagesize;
	}

	public void setPage(int p) {
		page = p;
	}
	public int getPage() {
		return page;
	}

	public void setToken(String o) {
		token = o;
	}
	public String getToken() {
		return token;
	}

	public void setUsername(String o) {
		username = o;
	}
	public String getUsername() {
		return username;
	}

	public void setMainxml(String o) {
		mainxml = o;
	}
	public String getMainxml() {
		return mainxml;
	}

	public void setGroupuser(String o) {
		groupuser = o;
	}
	public String getGroupuser() {
		return groupuser;
	}

	public void setSearchdata(String o) {
		searchdata = o;
	}
	public String getSearchdata() {
		return searchdata;
	}

	public void setParentobjid(String o) {
		parentobjid = o;
	}
	public String getParentobjid() {
		return parentobjid;
	}

	public TemplateTable doSelect(String[] column, String[] datatype, String parentfilter) {
		String sql = "";
		TemplateQuery query = new TemplateQuery();
		EventListener.registerPreQueryParent("Substructtaxed",column, datatype);
		query.setUserName(getUsername());
		// Chooses one of four builders. A non-empty parentobjid yields a select matching ObjId =
		// parentobjid, otherwise the searchdata string is turned into an array by getArrayData. A
		// non-empty parentfilter switches to the object-filter variant of either form.
		if (!tu.isEmptyValue(parentfilter)) {
			if (!tu.isEmptyValue(getParentobjid())) query.makeTableSelectObjectFilter(getObject(), "ObjId", "=",
					getParentobjid(), column, datatype, parentfilter);
			else query.makeObjectFilterSQL(getObject(), query.getArrayData(getSearchdata()), column, datatype,
					parentfilter);
		} else {
			if (!tu.isEmptyValue(getParentobjid())) query.makeTableSelect(getObject(), "ObjId", "=",
					getParentobjid(), column, datatype);
			else query.makeSQL(getObject(), query.getArrayData(getSearchdata()), column, datatype);
		}

		if (ACONST.GENERATE_LOG)
			logger.info(query.getQuery());
		// Paging is set after the SQL is built but before getTableResultset executes it. Page
		// numbers start at 1, so page 2 with pagesize 30 gives startrow (2-1)*30 = 30 and up to 30
		// rows.
		if (this.getPage() > 0) {
			int startrow = ((this.getPage() - 1) * this.getPagesize());
			query.setStartRow(startrow);
			query.setNumRows(this.getPagesize());
		}

		maindata = query.getTableResultset();
		EventListener.registerPostQueryParent("Substructtaxed",column, datatype);
		return maindata;
	}

	public TemplateTable doSelectChild(String childname, String relfield, String pid, String[] column,
			String[] datatype, String childfilter) {
		String sql = "";
		TemplateTable data = new TemplateTable();
		TemplateQuery query = new TemplateQuery();
		EventListener.registerPreQueryChild("Substructtaxed",childname, pid, relfield,column, datatype);
		// With no childfilter the plain child SQL joining on relfield and pid is built, otherwise
		// the filtered form; setQuery then installs whichever string was produced.
		if (tu.isEmptyValue(childfilter))
			sql = query.makeChildSql(getObject(), childname, relfield, pid, column, datatype);
		else sql = query.makeChildObjectFilterSql(getObject(), childname, relfield, pid, column, datatype,
				childfilter);
		query.setQuery(sql);
		data = query.getTableResultset();

		if (ACONST.GENERATE_LOG)
			logger.info(query.getQuery());
		// The pre-query child event always fires, the post-query one only when the result holds at
		// least one row.
		if (data.getRowCount() > 0)
			EventListener.registerPostQueryChild("Substructtaxed",childname, pid, relfield, column, datatype);
		return data;
	}

	public boolean doDelete(String[] childtabs) {
		TemplateQuery query = new TemplateQuery();
		// Depends on parentobjid already being set through setParentobjid or an earlier doInsert.
		// When removeSql returns an empty string nothing executes, no rule or event runs, and
		// false is returned.
		String sql = query.removeSql("Substructtaxed", getParentobjid(), childtabs, groupuser);
		if (!tu.isEmptyValue(sql)) {
			// Rule arguments 2,2 are applied before execution and 2,1 only once the statement
			// returns rows, alongside the matching delete events.
			tu.applyObjectRuleForDelete("Substructtaxed",2,2,getParentobjid());
			EventListener.registerPreDeleteEvent("Substructtaxed",getParentobjid());
			query.setQuery(sql);
			if (ACONST.GENERATE_LOG)
				logger.info(query.getQuery());
			if (query.getTableResultset().getRowCount() > 0){
				tu.applyObjectRuleForDelete("Substructtaxed",2,1,getParentobjid());
				EventListener.registerPostDeleteEvent("Substructtaxed",getParentobjid());
				return true;
			}
		}
		return false;
	}

	public boolean doInsert() {
		String sql = null;
		String usql = "";
		TemplateQuery query = new TemplateQuery();
		if (!tu.isEmptyValue(getMainxml())) {
			sql = query.makeBulkSQL(true, getMainxml(), "", getUsername(), getGroupuser());
			maindata = query.getTableData();
			tu.applyObjectRule("Substructtaxed",1,2,maindata);
			EventListener.registerPreInsertEvent("Substructtaxed",maindata);
		}
		// Null here covers both an empty mainxml and a null return from makeBulkSQL; in each case
		// nothing is executed and false is returned.
		if (sql == null) {
			if (ACONST.GENERATE_LOG)
				logger.info(" WARNING: Parent record exists! Duplicate record");
			return false;
		}

		if (ACONST.GENERATE_LOG)
			logger.info("parent ObjId=" + query.getObjId());
		// parentobjid is updated before the statement runs, so it keeps the new ObjId even if
		// execution then returns no rows.
		this.setParentobjid(query.getObjId());

		// Appends the closing end; to the generated script ahead of execution.
		sql += "\t\t end;";
		query.setQuery(sql);
		if (ACONST.GENERATE_LOG)
			logger.info(query.getQuery());
		// The insert counts as successful only if rows come back. After that the 1,1 object rule,
		// the many-to-many relation step for the new ObjId and the post-insert event run, in that
		// order.
		if (query.getTableResultset().getRowCount() > 0) {
			usql = (usql.equals("")) ? "" : "\n\t begin" + usql + "\n\t end;";
			if (!usql.equals(""))
				tu.executeQuery(usql);
			if (ACONST.GENERATE_LOG)
				logger.info(usql);
			tu.applyObjectRule("Substructtaxed",1,1,maindata);
			tu.applyMTMRelation("Substructtaxed", "Substructtaxed", this.getParentobjid());
			EventListener.registerPostInsertEvent("Substructtaxed",maindata);
			return true;
		} else return false;
	}

}
