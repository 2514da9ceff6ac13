/*
 * Runs select, child select, delete and insert for the Benifitchange entity through TemplateQuery,
 * and wraps each database call in EventListener pre and post hooks. Insert and delete also apply
 * TemplateUtility object rules before and after the call. Callers set the context first through
 * the setters: user name, group user, object name, search data, paging, and either a parent object
 * id or the insert XML. The parentobjid field is shared state: doSelect and doDelete read it, and
 * doInsert overwrites it with the new record's id. maindata keeps the last table read by doSelect
 * or built by doInsert.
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

public class BenifitchangeImpl implements QueryEvent {
	protected static Log logger = LogFactory.getLog(BenifitchangeImpl.class);
	/**
	 * Both helpers are static and shared by every instance; GENERATE_LOG on ACONST gates every log
	 * call below.
	 */
	protected static ApplicationConstants ACONST = new ApplicationConstants();
	protected static TemplateUtility tu=new TemplateUtility();
	protected TemplateTable maindata = new TemplateTable(); 
	protected String searchdata;
	protected String object;
	/**
	 * When non-empty, limits doSelect to the row whose ObjId equals it and names the record
	 * doDelete removes; doInsert replaces it with the new record's id.
	 */
	protected String parentobjid;
	protected String filters;
	protected String bqn;
	protected String username;
	protected String groupuser;
	protected String token;
	protected String clientip; 
	/**
	 * Rows per page, used only when page is above zero.
	 */
	protected int pagesize = 30;
	/**
	 * Defaults to 0, which leaves doSelect unpaged.
	 */
	protected int page;
	protected String mainxml;
	
	public String BenifitchangeFilter = "";
	
	public void setObject(String t) {
		object=t;
	}
	
	public String getObject() {
		return object;
	}	
	
	public void setFilters(String f) {
		filters=f;
	}
	
	public String getFilters() {
		return filters;
	}
	
	public void setBqn(String t) {
		bqn=t;
	}
	
	public String getBqn() {
		return bqn;
	}	
	
	public void setClientip(String t) {
		clientip=t;
	}
	
	public String getClientip() {
		return clientip;
	}

	public void setPagesize(int t) {
		pagesize=t;
	}
	
	public int getPagesize() {
		return pagesize;
	}
	public void setPage(int t) {
		page=t;
	}
	
	public int getPage() {
		return page;
	}
			
	public void setToken(String t) {
		token=t;
	}
	
	public String getToken() {
		return token;
	}	
	
	public void setUsername(String t) {
		username=t;
	}
	
	public String getUsername() {
		return username;
	}
	
		
	public void setMainxml(String t) {
		mainxml=t;
	}
	
	public String getMainxml() {
		return mainxml;
	}	

	public void setGroupuser(String t) {
		groupuser=t; 
	}
	
	public String getGroupuser() {
		return groupuser;
	}
	
	
	public void setSearchdata(String t) {
		searchdata=t;
	}
	
	
	public String getSearchdata() {
		return searchdata;
	}	

	public void setParentobjid(String t) {
		parentobjid=t;
	}
	
	
	public String getParentobjid() {
		return parentobjid;
	}	
	
	
	@Override
	public TemplateTable doSelect(String[] column,String datatype[],String parentfilter) {
		String sql="";
		TemplateQuery tQuery =new TemplateQuery();
		EventListener.registerPreQueryParent("Benifitchange", column, datatype);
		tQuery.setUserName(getUsername()); // do this bofore anything
		// Four query shapes. Without parentfilter, a set parent id gives an ObjId equality select,
		// and otherwise the search data is turned into an array for makeSQL. With parentfilter,
		// the object-filter variants of the same two calls are used. Queries are built against
		// getObject(), while events use the fixed entity name.
		if (tu.isEmptyValue(parentfilter)) {
			if (!tu.isEmptyValue(getParentobjid())) tQuery.makeTableSelect(getObject(), "ObjId", "=", getParentobjid(), column, datatype);
			else tQuery.makeSQL(getObject(), tQuery.getArrayData(getSearchdata()), column, datatype);
		} else {
			if (!tu.isEmptyValue(getParentobjid())) tQuery.makeTableSelectObjectFilter(getObject(), "ObjId", "=", getParentobjid(), column, datatype, parentfilter);
			else tQuery.makeObjectFilterSQL(getObject(), tQuery.getArrayData(getSearchdata()), column, datatype, parentfilter);
		}
		if (ACONST.GENERATE_LOG) logger.info(tQuery.getQuery());				
		if (getPage()>0) {
			// Page numbers start at 1: page 3 with pagesize 30 gives startrow 60 and 30 rows. The
			// limits are set after the query is built and before getTableResultset runs it.
			int startrow = (getPage()-1)*getPagesize();
			tQuery.setStartRow(startrow);
			tQuery.setNumRows(getPagesize());
		}					
		// Overwrites maindata, so a later read sees this result instead of any insert data.
		maindata = tQuery.getTableResultset();			
		EventListener.registerPostQueryParent("Benifitchange", column, datatype);
		return maindata;
	}

	@Override
	public TemplateTable doSelectChild(String cChild, String refid, String parentId, String[] pColumn, String[] datatype, String childfilter) {
		String sql = "";
		TemplateTable data=new TemplateTable();
		TemplateQuery tQuery =new TemplateQuery();
		EventListener.registerPreQueryChild("Benifitchange", cChild, parentId, refid, pColumn, datatype);
		// An empty childfilter selects makeChildSql; either way the returned text is set as the
		// query explicitly before running it.
		if (tu.isEmptyValue(childfilter))
			sql = tQuery.makeChildSql(getObject(), cChild, refid, parentId, pColumn, datatype);
		else sql = tQuery.makeChildObjectFilterSql(getObject(), cChild, refid, parentId, pColumn, datatype,childfilter);
		tQuery.setQuery(sql);
		data = tQuery.getTableResultset();			
		
		if (ACONST.GENERATE_LOG) logger.info(tQuery.getQuery());	
		// The post-query child event fires only when rows came back, while the pre event above
		// always fires.
		if (data.getRowCount()>0) EventListener.registerPostQueryChild("Benifitchange", cChild, parentId, refid, pColumn, datatype);
		return data;
	}

	@Override
	public boolean doDelete(String[] childTabs) {
		TemplateQuery tQuery =new TemplateQuery();
		// An empty statement from removeSql returns false before any rule or event, so hooks run
		// only when there is something to execute.
		String sql = tQuery.removeSql("Benifitchange", this.getParentobjid(), childTabs, groupuser);
		if (!tu.isEmptyValue(sql))
		{
			// The delete rule runs with (2, 2) before execution and with (2, 1) after a successful
			// delete, both times for the same id.
			tu.applyObjectRuleForDelete("Benifitchange", 2, 2, this.getParentobjid());
			EventListener.registerPreDeleteEvent("Benifitchange", this.getParentobjid());
			tQuery.setQuery(sql);
			if (ACONST.GENERATE_LOG) logger.info(tQuery.getQuery());
			// Success is judged by the row count of the result; zero rows returns false and skips
			// the post-delete rule and event.
			int rowCount = tQuery.getTableResultset().getRowCount();
			if (rowCount>0){
				tu.applyObjectRuleForDelete("Benifitchange", 2, 1, this.getParentobjid());
				EventListener.registerPostDeleteEvent("Benifitchange", this.getParentobjid());
			} else return false;			
		} else return false;
		return true;
	}

	@Override
	public boolean doInsert() {
		String sql=null,usql="";
		TemplateQuery queryObject = new TemplateQuery();		
		// Without mainxml, sql stays null and the method returns false below, with the same
		// duplicate-record warning logged as when makeBulkSQL itself returns null.
		if (!tu.isEmptyValue(this.getMainxml())) {			
			sql = queryObject.makeBulkSQL(true, this.getMainxml() , "", this.getUsername(), this.getGroupuser());
			maindata = queryObject.getTableData();
			tu.applyObjectRule("Benifitchange", 1, 2, maindata);
			EventListener.registerPreInsertEvent("Benifitchange", maindata);
		}
        if (sql==null) {
			if (ACONST.GENERATE_LOG) logger.info(" WARNING: Parent record exists! Duplicate record");
			return false;
		}
        if (ACONST.GENERATE_LOG) logger.info("parent ObjId="+queryObject.getObjId());
        // The parent id is taken before the statement runs, so it changes even when the insert
        // later reports zero rows.
        this.setParentobjid(queryObject.getObjId());
        // Appends a closing end; to the generated statement before it is executed.
        sql +="\t\t end;";
        queryObject.setQuery(sql);
		if (ACONST.GENERATE_LOG) logger.info(queryObject.getQuery());
		int rowCount = queryObject.getTableResultset().getRowCount();
		if (rowCount>0)	{			
			// Extra statement text is wrapped in begin ... end; and run only when non-empty.
			usql = (usql.equals("")) ? "": "\n\t begin"+usql+"\n\t end;";
			if (!usql.equals("")) tu.executeQuery(usql);
			if (ACONST.GENERATE_LOG) logger.info(usql);
			tu.applyObjectRule("Benifitchange", 1, 1, maindata);
			// Many-to-many relations are applied with the id stored above, then the post-insert
			// event receives maindata as built from the XML.
			tu.applyMTMRelation("Benifitchange","Benifitchange", this.getParentobjid());
			EventListener.registerPostInsertEvent("Benifitchange", maindata);
		} else return false;		
		return true;
	}
	

}
