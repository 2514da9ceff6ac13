/*
 * Runs select, child select, delete and insert for the "Quotelog" object on behalf of a caller
 * that first fills this bean's state through the setters: object name, parent ObjId, search data,
 * paging, user, group and an XML payload. Each operation builds SQL with a fresh TemplateQuery
 * from that state, runs it, and brackets the run with EventListener pre/post calls and, for
 * writes, TemplateUtility object rules. doSelect and doInsert overwrite maindata. doInsert also
 * stores the new ObjId through setParentobjid, so later calls on the same instance see both
 * values.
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

public class QuotelogImpl implements QueryEvent {
	protected static Log logger =  LogFactory.getLog(QuotelogImpl.class);
	protected static ApplicationConstants ACONST = new ApplicationConstants();
	protected static TemplateUtility tu = new TemplateUtility();

	/**
	 * Written by doSelect, which stores its result here, and by doInsert, which stores the parsed
	 * XML rows here and hands them to the object rules and insert events.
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
	 * Rows per page, default 30; used only when page is above zero.
	 */
	protected int pagesize = 30;
	/**
	 * Page numbers are 1-based; the default 0, or any negative value, disables paging so all
	 * matching rows are fetched.
	 */
	protected int page;
	protected String mainxml;
	public String QuotelogFilter="";

	// Setters
	public void setObject(String object) {
		this.object = object;
	}
	// Getters
	public String getObject() { return object; } 
	
	// Setters
	public void setFilters(String filters) {
		this.filters = filters;
	}
	// Getters
	public String getFilters() { return filters; } 

	
	// Setters
	public void setBqn(String bqn) {
		this.bqn = bqn;
	}
	// Getters
	public String getBqn() { return bqn; } 

	// Setters
	public void setClientip(String clientip) {
		this.clientip = clientip;
	}
	// Getters
	public String getClientip() { return clientip; } 

	// Setters
	public void setPagesize(int pagesize) {
		this.pagesize = pagesize;
	}
	// Getters
	public int getPagesize() { return pagesize; } 

	// Setters
	public void setPage(int page) {
		this.page = page;
	}
	// Getters
	public int getPage() { return page; } 
	
	// Setters
	public void setToken(String token) {
		this.token = token;
	}
	// Getters
	public String getToken() { return token; } 
	
	// Setters
	public void setUsername(String username) {
		this.username = username;
	}
	// Getters
	public String getUsername() { return username; } 
	
	// Setters
	public void setMainxml(String mainxml) {
		this.mainxml = mainxml;
	}
	// Getters
	public String getMainxml() { return mainxml; } 
	
	// Setters
	public void setGroupuser(String groupuser) {
		this.groupuser = groupuser;
	}
	// Getters
	public String getGroupuser() { return groupuser; } 
	
	// Setters
	public void setSearchdata(String searchdata) {
		this.searchdata = searchdata;
	}
	// Getters
	public String getSearchdata() { return searchdata; } 
	
	
	// Setters
	public void setParentobjid(String parentobjid) {
		this.parentobjid = parentobjid;
	}
	// Getters
	public String getParentobjid() { return parentobjid; } 
	
	/**
	 * Chooses one of four query builders from two tests: whether parentfilter is empty and whether
	 * a parent ObjId is set. With an ObjId it selects rows whose ObjId equals it; without one it
	 * uses searchdata, parsed by getArrayData. A non-empty parentfilter selects the ObjectFilter
	 * variant of the same builder.
	 */
	public TemplateTable doSelect(String[] column, String[] datatype, String parentfilter) {
		String sql = "";
		TemplateQuery query = new TemplateQuery();
		
		EventListener.registerPreQueryParent("Quotelog",column, datatype);
		query.setUserName(getUsername());
		if(TemplateUtility.isEmptyValue(parentfilter)) {
			if(!TemplateUtility.isEmptyValue(getParentobjid())) {
				query.makeTableSelect(getObject(), "ObjId", "=", getParentobjid(), column, datatype);
			} else {
				query.makeSQL(getObject(), query.getArrayData(getSearchdata()), column, datatype);
			}
		} else {
			if(!TemplateUtility.isEmptyValue(getParentobjid())) {
				query.makeTableSelectObjectFilter(getObject(), "ObjId", "=", getParentobjid(), column, datatype, parentfilter);
			} else {
				query.makeObjectFilterSQL(getObject(), query.getArrayData(getSearchdata()), column, datatype, parentfilter);
			}
		}
		if(ApplicationConstants.GENERATE_LOG) logger.info(query.getQuery());
		if(getPage()>0 ) {
			// Example: page 2 with pagesize 25 gives startrow (2-1)*25 = 25 and 25 rows; page 1
			// starts at row 0.
			int startrow = (getPage()-1)* getPagesize();
			query.setStartRow(startrow);
			query.setNumRows(getPagesize());
		}
		// The result is kept in maindata as well as returned, replacing any earlier select or
		// insert data.
		maindata = query.getTableResultset();
		EventListener.registerPostQueryParent("Quotelog",column, datatype);
		return maindata;
	}

	/**
	 * Builds the SQL for childname rows tied by relfield to pid, adding childfilter only when it
	 * is non-empty. The post-query event fires only when at least one row is returned, unlike in
	 * doSelect.
	 */
	public TemplateTable doSelectChild(String childname, 
										String relfield, String pid,
										String[] column, String[] datatype, String childfilter) {
		
		String sql="";
		TemplateTable data = new TemplateTable();
		TemplateQuery query = new TemplateQuery();
		EventListener.registerPreQueryChild("Quotelog",childname, pid, relfield, column, datatype);
		if(TemplateUtility.isEmptyValue(childfilter)) {
			sql =  query.makeChildSql(getObject(), childname, relfield, pid, column, datatype);
		} else {
			sql = query.makeChildObjectFilterSql(getObject(), childname, relfield, pid, column, datatype, childfilter);
		}
		query.setQuery(sql);
		data = query.getTableResultset();
		if(ApplicationConstants.GENERATE_LOG) logger.info(query.getQuery());
		if(data.getRowCount()>0) {
			EventListener.registerPostQueryChild("Quotelog",childname, pid, relfield, column, datatype);
		}
		return data;
	}
	
	/**
	 * Deletes the record named by parentobjid along with the given child tabs, passing groupuser
	 * to removeSql. An empty statement from removeSql skips every rule, event and query and
	 * returns false.
	 */
	public boolean doDelete(String[] childtabs) {
		TemplateQuery query = new TemplateQuery();
		String sql ="";
		sql = query.removeSql("Quotelog", getParentobjid(), childtabs, groupuser);
		if(!TemplateUtility.isEmptyValue(sql)) {
				tu.applyObjectRuleForDelete("Quotelog", 2, 2, getParentobjid());
				EventListener.registerPreDeleteEvent("Quotelog", getParentobjid());
				query.setQuery(sql);
				if(ApplicationConstants.GENERATE_LOG) logger.info(query.getQuery());
				// Success means the statement returned rows; with zero rows the method returns
				// false and the post-delete rule and event are skipped.
				if (query.getTableResultset().getRowCount() > 0) {
					tu.applyObjectRuleForDelete("Quotelog", 2, 1, getParentobjid());
					EventListener.registerPostDeleteEvent("Quotelog", getParentobjid());
					return true;
				}
		}
		return false;
	}
	
	/**
	 * If mainxml is empty, sql remains null and the method returns false. The same happens when
	 * makeBulkSQL returns null, which is logged as a duplicate parent record. The pre-insert rule
	 * and event run only when mainxml has text.
	 */
	public boolean doInsert() { 
		String sql =null;
		String usql="";
		TemplateQuery query = new TemplateQuery();
		if(!TemplateUtility.isEmptyValue(getMainxml())) {
			sql = query.makeBulkSQL(true, getMainxml(),"",getUsername(), getGroupuser());
			maindata = query.getTableData();
			tu.applyObjectRule("Quotelog", 1, 2, maindata);
			EventListener.registerPreInsertEvent("Quotelog", maindata);
		}
		
		if(sql == null) {
			if(ApplicationConstants.GENERATE_LOG) logger.info(" WARNING: Parent record exists! Duplicate record");
			return false;
		} else {
			if(ApplicationConstants.GENERATE_LOG) logger.info("parent ObjId=" + query.getObjId());
			// The new ObjId is stored as parentobjid so applyMTMRelation below, and later calls on
			// this bean, target the inserted record.
			setParentobjid(query.getObjId());
			// The closing end; is appended to the generated statement text before execution.
			sql += "\t\t end;";
		}
		
		query.setQuery(sql);
		if(ApplicationConstants.GENERATE_LOG) logger.info(query.getQuery());
		if (query.getTableResultset().getRowCount()>0) 
		{
			// usql gets a begin/end wrapper only when it holds text; when it is empty,
			// executeQuery is not called.
			usql = usql.equals("") ? "" : "\n\t begin" + usql + "\n\t end;";
			if(!usql.equals("")) tu.executeQuery(usql);
			if(ApplicationConstants.GENERATE_LOG) logger.info(usql);
			// The post-insert rule, the relation step and the post-insert event run only once the
			// insert statement has returned rows.
			tu.applyObjectRule("Quotelog", 1, 1, maindata);
			tu.applyMTMRelation("Quotelog", "Quotelog", getParentobjid());
			EventListener.registerPostInsertEvent("Quotelog", maindata);
			return true;
		}
		return false;
	}


}
