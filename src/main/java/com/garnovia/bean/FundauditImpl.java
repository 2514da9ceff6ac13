/*
 * Runs select, child select, delete and insert for Fundaudit records through TemplateQuery, using
 * request state that a caller sets first through the setters. Each operation builds its own
 * TemplateQuery from that state and surrounds it with EventListener pre and post calls under the
 * Fundaudit name. Delete and insert also call object rules before and after the SQL. maindata
 * holds the latest doSelect result or the table parsed by doInsert, and doInsert copies the new
 * ObjId into parentobjid. Query text is logged only when ACONST.GENERATE_LOG is on.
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

public class FundauditImpl implements QueryEvent {

	/**
	 * These are static, so every instance uses the same logger, constants object and utility
	 * object.
	 */
	protected static Log logger = LogFactory.getLog(FundauditImpl.class);
	protected static ApplicationConstants ACONST = new ApplicationConstants();
	protected static TemplateUtility tu = new TemplateUtility();
	/**
	 * doSelect replaces this with its result set, and doInsert replaces it with the table parsed
	 * from mainxml.
	 */
	protected TemplateTable maindata = new TemplateTable(); //client result
	protected String searchdata;
	protected String object;
	protected String parentobjid;
	protected String filters;
	protected String bqn;
	protected String username;
	protected String groupuser;
	protected String token;
	protected String clientip;
	protected int pagesize=30;
	/**
	 * Pages are numbered from 1. At the default of 0, doSelect returns rows with no start row or
	 * row limit.
	 */
	protected int page;
	protected String mainxml;
	
	
	
	public String FundauditFilter = "";
	
	
	public FundauditImpl() {}

	/**
	* @param String object 
	* */
	public void setObject(String object) {
		this.object = object;
	}

	/**
	* @return String
	* */
	public String getObject() {
		return this.object;
	}

	/**
	* @param String filters 
	* */
	public void setFilters(String filters) {
		this.filters = filters;
	}

	/**
	* @return String
	* */
	public String getFilters() {
		return this.filters;
	}

	/**
	* @param String bqn 
	* */
	public void setBqn(String bqn) {
		this.bqn = bqn;
	}

	/**
	* @return String
	* */
	public String getBqn() {
		return this.bqn;
	}

	/**
	* @param String clientip 
	* */
	public void setClientip(String clientip) {
		this.clientip = clientip;
	}

	/**
	* @return String
	* */
	public String getClientip() {
		return this.clientip;
	}

	/**
	* @param int pagesize 
	* */
	public void setPagesize(int pagesize) {
		this.pagesize = pagesize;
	}

	/**
	* @return int
	* */
	public int getPagesize() {
		return this.pagesize;
	}

	/**
	* @param int page 
	* */
	public void setPage(int page) {
		this.page = page;
	}

	/**
	* @return int
	* */
	public int getPage() {
		return this.page;
	}

	/**
	* @param String token 
	* */
	public void setToken(String token) {
		this.token = token;
	}

	/**
	* @return String
	* */
	public String getToken() {
		return this.token;
	}

	/**
	* @param String username 
	* */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	* @return String
	* */
	public String getUsername() {
		return this.username;
	}

	/**
	* @param String mainxml 
	* */
	public void setMainxml(String mainxml) {
		this.mainxml = mainxml;
	}

	/**
	* @return String
	* */
	public String getMainxml() {
		return this.mainxml;
	}

	/**
	* @param String groupuser 
	* */
	public void setGroupuser(String groupuser) {
		this.groupuser = groupuser;
	}

	/**
	* @return String
	* */
	public String getGroupuser() {
		return this.groupuser;
	}

	/**
	* @param String searchdata 
	* */
	public void setSearchdata(String searchdata) {
		this.searchdata = searchdata;
	}

	/**
	* @return String
	* */
	public String getSearchdata() {
		return this.searchdata;
	}

	/**
	* @param String parentobjid 
	* */
	public void setParentobjid(String parentobjid) {
		this.parentobjid = parentobjid;
	}

	/**
	* @return String
	* */
	public String getParentobjid() {
		return this.parentobjid;
	}


	/**
	* select data from fundaudit
	* @param String[] column 
	* @param String[] datatype 
	* @param String parentfilter 
	* @return TemplateTable
	* */
	public TemplateTable doSelect(String column[],String datatype[],String parentfilter) {
		String sql="";
		TemplateQuery query = new TemplateQuery();
		EventListener.registerPreQueryParent("Fundaudit", column, datatype);
		query.setUserName(getUsername());

		// There are four query shapes. Without a parentfilter, a non-empty parentobjid selects the
		// record whose ObjId equals it; otherwise searchdata is turned into an array and used for
		// a search. With a parentfilter, the same two cases go to the object-filter builders,
		// which also receive the filter.
		if(tu.isEmptyValue(parentfilter)) {
			if(!tu.isEmptyValue(getParentobjid())) {
				query.makeTableSelect(getObject(), "ObjId", "=", getParentobjid(), column, datatype);
			} else {
				String searchData[]=query.getArrayData(getSearchdata());
				query.makeSQL(getObject(),searchData,column,datatype);
			}
		} else {
			if(!tu.isEmptyValue(getParentobjid())) {
				query.makeTableSelectObjectFilter(getObject(), "ObjId", "=", getParentobjid(), column, datatype,parentfilter);
			} else {
				String searchData[]=query.getArrayData(getSearchdata());
				query.makeObjectFilterSQL(getObject(),searchData,column,datatype,parentfilter);
			}
		}
		if(ACONST.GENERATE_LOG) logger.info(query.getQuery());
		// Example: page 2 with pagesize 30 sets startrow to (2-1)*30 = 30 and fetches 30 rows. A
		// page of 0 or below sets neither value.
		if(getPage()>0){
			int startrow=(getPage()-1)*getPagesize();
			query.setStartRow(startrow);
			query.setNumRows(getPagesize());
		}
		// maindata is overwritten here before the post-query event is raised.
		maindata = query.getTableResultset();
		EventListener.registerPostQueryParent("Fundaudit", column, datatype);
		return maindata;
	}

	/**
	* select data from a table which is related to fundaudit in child to parent relation
	* @param String childname 
	* @param String relfield 
	* @param String pid 
	* @param String[] column 
	* @param String[] datatype 
	* @param String childfilter 
	* @return TemplateTable
	* */
	public TemplateTable doSelectChild(String childname,String relfield,String pid,String column[],String datatype[],String childfilter) {
		String sql="";
		TemplateTable data = new TemplateTable();
		TemplateQuery query = new TemplateQuery();
		// No username or paging is set on this query. The parent id comes from the pid argument,
		// not from parentobjid.
		EventListener.registerPreQueryChild("Fundaudit", childname, pid,relfield,column,datatype);
		if(tu.isEmptyValue(childfilter))
			sql = query.makeChildSql(getObject(),childname,relfield, pid, column, datatype);
		else
			sql = query.makeChildObjectFilterSql(getObject(),childname,relfield, pid, column, datatype, childfilter);
		query.setQuery(sql);
		data = query.getTableResultset();
		if(ACONST.GENERATE_LOG) logger.info(query.getQuery());
		// When the child query returns zero rows, the post-query child event is not raised.
		if(data.getRowCount()>0) EventListener.registerPostQueryChild("Fundaudit", childname, pid,relfield,column,datatype);
		return data;
	}


	/**
	* delete the row from fundaudit
	* @param String[] childtabs 
	* @return boolean
	* */
	public boolean doDelete(String childtabs[]) {
		TemplateQuery query = new TemplateQuery();
		// If the removal SQL comes back empty, the method returns false and runs no rule, event or
		// query.
		String removeSql=query.removeSql("Fundaudit", getParentobjid(), childtabs, groupuser);
		if(!tu.isEmptyValue(removeSql)) {
			// Rule call 2,2 runs before the removal. Call 2,1 runs only after a removal that
			// succeeded. Both use parentobjid.
			tu.applyObjectRuleForDelete("Fundaudit",2,2,getParentobjid());
			EventListener.registerPreDeleteEvent("Fundaudit", getParentobjid());
			query.setQuery(removeSql);
			if(ACONST.GENERATE_LOG) logger.info(query.getQuery());
			// A result set with at least one row counts as a successful delete.
			if(query.getTableResultset().getRowCount()>0) {
				tu.applyObjectRuleForDelete("Fundaudit",2,1,getParentobjid());
				EventListener.registerPostDeleteEvent("Fundaudit", getParentobjid());
				return true;
			} else return false;
		} else return false;
	}

	/**
	* insert one row to fundaudit
	* @return boolean
	* */
	public boolean doInsert() {
		String mainsql =null;
		String sql="";
		String usql="";
		TemplateQuery query = new TemplateQuery();
		if(!tu.isEmptyValue(getMainxml())) {
		// The insert SQL is built from mainxml plus username and groupuser. maindata then takes
		// the parsed table, which goes to the pre-insert rule 1,2 and to the pre-insert event.
		mainsql = query.makeBulkSQL(true,getMainxml(),"",getUsername(),getGroupuser());
		maindata = query.getTableData();
		 tu.applyObjectRule("Fundaudit",1,2,maindata);
		EventListener.registerPreInsertEvent("Fundaudit", maindata);
		}
		// mainsql is null when mainxml is empty and also when makeBulkSQL returns null. In either
		// case the method returns false before any SQL is executed.
		if(mainsql==null) {
			if(ACONST.GENERATE_LOG) logger.info(" WARNING: Parent record exists! Duplicate record");
			return false;
		}
		if(ACONST.GENERATE_LOG) logger.info("parent ObjId="+query.getObjId());
		// This is set before the insert executes, so parentobjid keeps the new ObjId even when the
		// method later returns false.
		setParentobjid(query.getObjId()); 
		sql = mainsql;
		// Appends an end; terminator to the generated statement.
		sql = sql + "\t\t end;";
        query.setQuery(sql);
        if(ACONST.GENERATE_LOG) logger.info(query.getQuery());
        // On success, three steps run in this order: the post rule 1,1, applyMTMRelation keyed by
        // the new ObjId, and the post-insert event.
        if(query.getTableResultset().getRowCount()>0) {
        	if(usql.equals("")) usql = ""; else usql = "\n\t begin"	+ usql+ "\n\t end;"; 
			if(!usql.equals("")) tu.executeQuery(usql);
			if(ACONST.GENERATE_LOG) logger.info(usql);
			tu.applyObjectRule("Fundaudit",1,1,maindata);
			tu.applyMTMRelation("Fundaudit", "Fundaudit", getParentobjid());
			EventListener.registerPostInsertEvent("Fundaudit", maindata);
        	return true;
        } else return false;
	}
}
