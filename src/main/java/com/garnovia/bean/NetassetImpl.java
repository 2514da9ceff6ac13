/*
 * Holds the request state for the Netasset object and runs its select, child select, delete and
 * insert through TemplateQuery, with the same flow for each: a fresh query, an EventListener
 * pre-hook, execution, then a post-hook only on the success path. Callers fill the fields through
 * setters first: object and username for every query, either parentobjid or searchdata for
 * doSelect, and mainxml plus groupuser for doInsert. The maindata field is shared between
 * doSelect, which replaces it with the fetched table, and doInsert, which loads it from the parsed
 * XML for rules and events. doInsert also rewrites parentobjid with the new record's id.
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

/**
 * Rules and events are keyed by the fixed name Netasset, while the queried table comes from
 * getObject.
 */
public class NetassetImpl implements QueryEvent {

	protected static Log logger = LogFactory.getLog(NetassetImpl.class);
	protected static ApplicationConstants ACONST= new ApplicationConstants();
	protected static TemplateUtility tu= new TemplateUtility();
	/**
	 * Last table held by this instance, either the rows from doSelect or the parsed XML from
	 * doInsert.
	 */
	protected TemplateTable maindata = new TemplateTable();
	protected java.lang.String searchdata;
	protected java.lang.String object;
	/**
	 * Switches doSelect to a single-ObjId lookup, names the record doDelete removes, and is
	 * replaced by doInsert.
	 */
	protected java.lang.String parentobjid;
	protected java.lang.String filters;
	protected java.lang.String bqn;
	protected java.lang.String username;
	protected java.lang.String groupuser;
	protected java.lang.String token;
	protected java.lang.String clientip;
	/**
	 * Rows per page, 30 unless changed; ignored while page is 0 or less.
	 */
	protected int pagesize=30;
	/**
	 * One-based page number; left at 0, doSelect returns the whole result.
	 */
	protected int page;
	protected java.lang.String mainxml;
	public String NetassetFilter="";
	public void setObject(java.lang.String object) {  this.object = object; }
	public java.lang.String getObject() {  return object; }
	public void setFilters(java.lang.String filters) {  this.filters = filters; }
	public java.lang.String getFilters() {  return filters; }
	public void setBqn(java.lang.String bqn) {  this.bqn = bqn; }
	public java.lang.String getBqn() {  return bqn; }
	public void setClientip(java.lang.String clientip) {  this.clientip = clientip; }
	public java.lang.String getClientip() {  return clientip; }
	public void setPagesize(int pagesize) {
		this.pagesize=pagesize;
	}
	public int getPagesize() {
		return pagesize;
	}
	public void setPage(int page) {
		this.page=page;
	}
	public int getPage() {
		return page;
	}
	public void setToken(java.lang.String token) { this.token = token; }
	public java.lang.String getToken() { return token; }
	public void setUsername(java.lang.String username) { this.username = username; }
	public java.lang.String getUsername() { return username; }
	public void setMainxml(java.lang.String mainxml) { this.mainxml = mainxml; }
	public java.lang.String getMainxml() { return mainxml; }
	public void setGroupuser(java.lang.String groupuser) { this.groupuser = groupuser; }
	public java.lang.String getGroupuser() { return groupuser; }
	public void setSearchdata(java.lang.String searchdata) { this.searchdata = searchdata; }
	public java.lang.String getSearchdata() { return searchdata; }
	public void setParentobjid(java.lang.String parentobjid) {this.parentobjid=parentobjid;}
	public java.lang.String getParentobjid() {return parentobjid;}

	/**
	 * Chooses among four builders by testing whether parentfilter is empty and whether a parent id
	 * exists. A parent id sends ObjId, "=" and the id to the builder; otherwise searchdata,
	 * converted by getArrayData, supplies the criteria. maindata is replaced with the result, and
	 * the post-query event fires even when no rows are returned.
	 */
	public TemplateTable doSelect(String[] column, String[] datatype, String parentfilter) {
		String sql="";
		TemplateQuery query= new TemplateQuery();
		EventListener.registerPreQueryParent("Netasset",column,datatype);
		query.setUserName(getUsername());
		if (TemplateUtility.isEmptyValue(parentfilter)) {
			if (!TemplateUtility.isEmptyValue(getParentobjid())) {
				query.makeTableSelect(getObject(), "ObjId", "=", getParentobjid(), column, datatype);
			}else {
				query.makeSQL(getObject(), query.getArrayData(getSearchdata()), column, datatype);
			}
		}
		else 
		{
			if (!TemplateUtility.isEmptyValue(getParentobjid())) {
				query.makeTableSelectObjectFilter(getObject(), "ObjId", "=", getParentobjid(), column, datatype,parentfilter);
			}else {
				query.makeObjectFilterSQL(getObject(), query.getArrayData(getSearchdata()), column, datatype,parentfilter);
			}
		}
		
		// The logged statement does not yet carry paging, which is attached next.
		if (ACONST.GENERATE_LOG){logger.info(query.getQuery());};
		// Start row is zero-based: page 2 at pagesize 30 gives startrow 30 with 30 rows, and page
		// 1 starts at 0.
		if (getPage()>0) {
		    int startrow=(getPage()-1)*getPagesize();
		    query.setStartRow(startrow);
		    query.setNumRows(getPagesize());
		}
		maindata=query.getTableResultset();
		EventListener.registerPostQueryParent("Netasset",column,datatype);
		return maindata;
	}

	/**
	 * Reads childname rows linked to parent pid through relfield, switching to the filter builder
	 * only for a non-empty childfilter. The SQL is set on the query explicitly; no paging or user
	 * name applies here. The post-query event fires only when the fetch returned at least one row.
	 */
	public TemplateTable doSelectChild(String childname, String relfield, String pid, String[] column, String[] datatype, String childfilter) {
		String sql="";
		TemplateTable data=new TemplateTable();
		TemplateQuery query= new TemplateQuery();
		EventListener.registerPreQueryChild("Netasset",childname,pid,relfield,column,datatype);
		if (TemplateUtility.isEmptyValue(childfilter)) {
			sql=query.makeChildSql(getObject(), childname, relfield, pid, column, datatype);
		}
		else
		{
			sql=query.makeChildObjectFilterSql(getObject(), childname, relfield, pid, column, datatype,childfilter);
		}
		query.setQuery(sql);
		data=query.getTableResultset();
		// Logged after execution, so the record follows the run.
		if (ACONST.GENERATE_LOG){logger.info(query.getQuery());};
		if (data.getRowCount()>0) {
			EventListener.registerPostQueryChild("Netasset",childname,pid,relfield,column,datatype);
		}
		return data;
	}

	/**
	 * Deletes the parentobjid record via the statement removeSql builds from childtabs and
	 * groupuser. With an empty statement it returns false and no rule or event runs. Otherwise the
	 * pre-delete rule and event precede execution, and the post-delete ones run only on a
	 * non-empty result, the sole true path.
	 */
	public boolean doDelete(String[] childtabs) {
		TemplateQuery query= new TemplateQuery();
		String sql=query.removeSql("Netasset", getParentobjid(), childtabs,groupuser);
		if (!TemplateUtility.isEmptyValue(sql)) {
			tu.applyObjectRuleForDelete("Netasset", 2, 2, getParentobjid());
			EventListener.registerPreDeleteEvent("Netasset",getParentobjid());
			query.setQuery(sql);
			if (ACONST.GENERATE_LOG){logger.info(query.getQuery());};
			if (query.getTableResultset().getRowCount()>0) {
				tu.applyObjectRuleForDelete("Netasset", 2, 1, getParentobjid());
				EventListener.registerPostDeleteEvent("Netasset",getParentobjid());
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates a record from mainxml: makeBulkSQL returns the statement, and getTableData returns
	 * the parsed table used by the pre-insert rule and event. The statement is terminated with
	 * end; and run. It returns false early when no statement was produced, and true only when
	 * execution yields rows.
	 */
	public boolean doInsert() {
		String sql=null;
		String usql="";
		//Generate insert-sql of netasset 
		TemplateQuery query=new TemplateQuery();

		{
			if (!TemplateUtility.isEmptyValue(getMainxml())) {
				sql=query.makeBulkSQL(true,getMainxml(),"",getUsername(),getGroupuser());
				maindata = query.getTableData();
				tu.applyObjectRule("Netasset", 1, 2, maindata);
				EventListener.registerPreInsertEvent("Netasset",maindata);
			}
		
		//Check for duplicates
		if (sql==null) 
		  {
			if (ACONST.GENERATE_LOG){logger.info(" WARNING: Parent record exists! Duplicate record");}
			return false;
		}
		if (ACONST.GENERATE_LOG){logger.info("parent ObjId="+query.getObjId());};
		// Saving the id before execution lets applyMTMRelation below, and later calls, address
		// this record.
		setParentobjid(query.getObjId());
		sql=sql+"\t\t end;";
		query.setQuery(sql);
		if (ACONST.GENERATE_LOG){logger.info(query.getQuery());};
		if (query.getTableResultset().getRowCount()>0) {
			usql=usql.equals("")?"":"\n\t begin"+usql+"\n\t end;";
			if (!usql.equals("")) {
				tu.executeQuery(usql);
			}
			if (ACONST.GENERATE_LOG){logger.info(usql);};
			// These post-insert steps run only on a non-empty execution result and use maindata
			// built from the XML.
			tu.applyObjectRule("Netasset", 1, 1, maindata);
			tu.applyMTMRelation("Netasset","Netasset",getParentobjid());
			EventListener.registerPostInsertEvent("Netasset",maindata);
			return true;
		}
		}
		// Reached on an empty execution result, after the pre-insert rule and event have already
		// run.
		return false;
	}
}
