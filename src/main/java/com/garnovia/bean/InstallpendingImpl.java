/*
 * Runs the read, child-read, delete and insert operations for the "Installpending" object through
 * TemplateQuery, and wraps each one in EventListener pre/post notifications, plus TemplateUtility
 * object-rule calls for the writes. A caller fills the bean through its setters and then calls one
 * of the do methods. The methods read that state rather than taking it as arguments. parentobjid
 * is the shared key: doSelect queries by it when set, doDelete removes it, and doInsert overwrites
 * it with the id of the newly inserted record. maindata keeps the last result of doSelect or the
 * data parsed for doInsert.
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

public class InstallpendingImpl implements QueryEvent {

	protected static Log logger = LogFactory.getLog(InstallpendingImpl.class);

	/**
	 * Static, so every instance shares one constants object; its GENERATE_LOG flag gates all the
	 * query logging below.
	 */
	protected static ApplicationConstants ACONST = new ApplicationConstants();

	/**
	 * Shared static helper that runs the object rules, the many-to-many relation step and raw
	 * query execution for the write methods.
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
	 * With page left at its default 0, doSelect skips paging, so pagesize only matters once page
	 * is 1 or more.
	 */
	protected int pagesize = 30;
	protected int page;
	protected String mainxml;

	public String InstallpendingFilter = "";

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
	 * Builds one of four select forms, optionally pages the result, stores it in maindata and
	 * returns it. Events are registered under the fixed name "Installpending", but the query
	 * targets whatever getObject() holds.
	 */
	public TemplateTable doSelect(String[] column, String[] datatype, String parentfilter) {
		String sql = "";
		TemplateQuery query = new TemplateQuery();
		EventListener.registerPreQueryParent("Installpending", column, datatype);
		query.setUserName(this.getUsername());
		// The choice depends on whether parentfilter is empty and whether parentobjid is set. A
		// set parentobjid selects the single record whose ObjId matches and ignores searchdata.
		if (TemplateUtility.isEmptyValue(parentfilter)) {
			if (!TemplateUtility.isEmptyValue(this.getParentobjid())) {
				query.makeTableSelect(this.getObject(), "ObjId", "=", this.getParentobjid(), column, datatype);
			}
			else {
				// With no parent id, the conditions come from searchdata, parsed into an array by
				// the query object.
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
		// Logging happens before the start row and row count are set.
		if (ACONST.GENERATE_LOG) {
			logger.info(query.getQuery());
		}
		if (this.getPage() > 0) {
			// Page numbers start at 1: page 3 with pagesize 30 gives startrow (3-1)*30 = 60 and a
			// limit of 30 rows.
			int startrow = (this.getPage() - 1) * this.getPagesize();
			query.setStartRow(startrow);
			query.setNumRows(this.getPagesize());
		}
		maindata = query.getTableResultset();
		// Fires even when the result is empty, unlike the child query's post event.
		EventListener.registerPostQueryParent("Installpending", column, datatype);
		return maindata;

	}

	/**
	 * Selects child rows of childname that are linked to parent pid through relfield. The SQL text
	 * is built first, set on the query, and then executed.
	 */
	public TemplateTable doSelectChild(String childname, String relfield, String pid, String[] column, String[] datatype, String childfilter) {
		String sql = "";
		TemplateTable data = new TemplateTable();
		TemplateQuery query = new TemplateQuery();
		EventListener.registerPreQueryChild("Installpending", childname, pid, relfield, column, datatype);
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
		// The post-query child event is registered only when at least one child row came back.
		if (data.getRowCount() > 0) {
			EventListener.registerPostQueryChild("Installpending", childname, pid, relfield, column, datatype);
		}
		return data;
	}
	
	/**
	 * Deletes the record held in parentobjid, together with the child tables named in childtabs,
	 * scoped by groupuser. It returns true only when execution reports rows.
	 */
	public boolean doDelete(String[] childtabs) {
		TemplateQuery query = new TemplateQuery();
		String sql = query.removeSql("Installpending", this.getParentobjid(), childtabs, groupuser);
		// If removeSql produces empty text, no rules or events run and false is returned.
		if (!TemplateUtility.isEmptyValue(sql)) {
			// object rules run before the delete
			tu.applyObjectRuleForDelete("Installpending", 2, 2, this.getParentobjid());
			EventListener.registerPreDeleteEvent("Installpending", this.getParentobjid());
			query.setQuery(sql);
			if (ACONST.GENERATE_LOG) {
				logger.info(query.getQuery());
			}
			// When no rows come back, the pre-delete rules and event have already run, but the
			// post ones are skipped and false is returned.
			if (query.getTableResultset().getRowCount() > 0) {
				// object rules run after the delete
				tu.applyObjectRuleForDelete("Installpending", 2, 1, this.getParentobjid());
				EventListener.registerPostDeleteEvent("Installpending", this.getParentobjid());
				return true;
			}
		}
		return false;
	}

	/**
	 * Inserts the record described by mainxml and records its new ObjId in parentobjid. It returns
	 * true only after the post-insert rules, relation step and event have run.
	 */
	public boolean doInsert() {
		String sql = null;
		String usql = "";
		TemplateQuery query = new TemplateQuery();
		// An empty mainxml leaves sql null, which leads to the warning branch and a false result.
		if (!tu.isEmptyValue(this.getMainxml())) {
			sql = query.makeBulkSQL(true, this.getMainxml(), "", this.getUsername(), this.getGroupuser());
			maindata = query.getTableData();
			// object rules run before the insert
			tu.applyObjectRule("Installpending", 1, 2, maindata);
			EventListener.registerPreInsertEvent("Installpending", maindata);
		}
		if (sql != null) {
			if(ACONST.GENERATE_LOG) {
				logger.info("parent ObjId=" + query.getObjId());
			}
			// Set before the insert executes, so parentobjid holds the new id even when the insert
			// then reports no rows.
			this.setParentobjid(query.getObjId());
			// The closing end; is appended here, so the text from makeBulkSQL is sent with that
			// terminator.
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
				tu.applyObjectRule("Installpending", 1, 1, maindata);
				// Relies on parentobjid having been replaced with the new ObjId above.
				tu.applyMTMRelation("Installpending", "Installpending", this.getParentobjid());
				EventListener.registerPostInsertEvent("Installpending", maindata);
				return true;
			}
		}
		else {
			// Reached when mainxml is empty or makeBulkSQL returned null.
			if(ACONST.GENERATE_LOG) {
				logger.info(" WARNING: Parent record exists! Duplicate record");
			}
		}
		return false;
	}
}
