/*
 * Provides select, child select, delete and insert for Budgettotal records by building SQL through
 * TemplateQuery and wrapping each operation in EventListener pre and post calls. Callers set state
 * through the setters first; doSelect and doDelete read parentobjid, and doInsert writes it from
 * the new record. maindata is shared between calls: doSelect stores its result there, and doInsert
 * replaces it with the parsed rows before passing it to rule and event hooks.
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

public class BudgettotalImpl implements QueryEvent{
	protected static Log logger = LogFactory.getLog(BudgettotalImpl.class);
	protected static ApplicationConstants ACONST = new ApplicationConstants();
	protected static TemplateUtility tu = new TemplateUtility();
	/**
	 * Holds the last parent result set from doSelect, or the rows parsed from mainxml in doInsert;
	 * each call overwrites it.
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
	 * Page size used only when page is greater than zero; otherwise no row window is applied.
	 */
	protected int pagesize=30;
	protected int page;
	protected String mainxml;
	public String BudgettotalFilter="";	
	
	public void setObject(String val){
		this.object=val;
	}
	public String getObject(){
		return object;
	}
	public void setFilters(String val){
			this.filters=val;
	}
	public String getFilters(){
			return filters;
	}
	public void setBqn(String val){
		this.bqn=val;
	}
	public String getBqn(){
		return bqn;
	}
	public void setClientip(String val){
		this.clientip=val;
	}
	public String getClientip(){
		return clientip;
	}
	public void setPagesize(int val){
		this.pagesize=val;
	}
	public int getPagesize(){
		return pagesize;
	}
	public void setPage(int val){
		this.page=val;
	}
	public int getPage(){
		return page;
	}
	public void setToken(String val){
		this.token=val;
	}
	public String getToken(){
		return token;
	}
	public void setUsername(String val){
		this.username=val;
	}
	public String getUsername(){
		return username;
	}
	
	public void setMainxml(String val){
		this.mainxml=val;
	}
	public String getMainxml(){
		return mainxml;
	}
	
	
	public void setGroupuser(String val){
		this.groupuser=val;
	}
	public String getGroupuser(){
		return groupuser;
	}
	
	
	
	
	public void setSearchdata(String val){
						this.searchdata=val;
	}
	public String getSearchdata(){
						return searchdata;
	}
	public void setParentobjid(String val){
						this.parentobjid=val;
	}
	public String getParentobjid(){
						return parentobjid;
	}	
	/**
	 * Chooses one of four TemplateQuery builders, applies optional paging, then runs the query and
	 * fires the post-query event with the same columns and datatypes.
	 */
	public TemplateTable doSelect(String [] column, String[] datatype,String parentfilter){
		String sql="";
		TemplateQuery query = new TemplateQuery();
		EventListener.registerPreQueryParent("Budgettotal",column,datatype);
		
		query.setUserName(this.getUsername());
		// A non-empty parentobjid selects by ObjId equality; otherwise searchdata is split by
		// getArrayData into search criteria, and a non-empty parentfilter swaps in the
		// object-filter variants.
		if (tu.isEmptyValue(parentfilter)){
			if (!tu.isEmptyValue(this.getParentobjid())){	query.makeTableSelect(this.getObject(),"ObjId","=",this.getParentobjid(),column,datatype);
			}else{				query.makeSQL(this.getObject(),query.getArrayData(this.getSearchdata()),column,datatype);
			}
		}else{
			if (!tu.isEmptyValue(this.getParentobjid())){	query.makeTableSelectObjectFilter(this.getObject(),"ObjId","=",this.getParentobjid(),column,datatype,parentfilter);
			}else{				query.makeObjectFilterSQL(this.getObject(),query.getArrayData(this.getSearchdata()),column,datatype,parentfilter);
			}			
		}
		
		if (ACONST.GENERATE_LOG){	logger.info(query.getQuery()); }
		// Paging is 1-based: page 3 with pagesize 30 gives startrow (3-1)*30 = 60 and 30 rows. The
		// query is logged before these limits are set.
		if (this.getPage()>0){			int startrow  =((this.getPage()-1) * this.getPagesize());
			query.setStartRow(startrow);
			query.setNumRows(this.getPagesize());
		}
		maindata = query.getTableResultset();
		EventListener.registerPostQueryParent("Budgettotal",column,datatype);
		return maindata;
	}
/**
 * Builds child SQL for the given child table, relation field and parent id, with childfilter
 * choosing the filtered builder, and returns the rows without touching maindata.
 */
public TemplateTable doSelectChild(String childname,String relfield,String pid,String [] column, String[] datatype,String childfilter){
		String sql="";
		TemplateTable data =new TemplateTable();
		TemplateQuery query = new TemplateQuery();
		EventListener.registerPreQueryChild("Budgettotal",childname,pid,relfield,column,datatype);
		
		if (tu.isEmptyValue(childfilter)){
				sql=query.makeChildSql(this.getObject(), childname, relfield, pid,column,datatype);
		}else{
				sql=query.makeChildObjectFilterSql(this.getObject(), childname, relfield, pid,column,datatype,childfilter);
		}
		query.setQuery(sql);
		data = query.getTableResultset();
		if (ACONST.GENERATE_LOG){	logger.info(query.getQuery()); }
		// The post-query child event fires only when at least one row comes back; an empty result
		// skips it.
		if (data.getRowCount()>0){
			EventListener.registerPostQueryChild("Budgettotal",childname,pid,relfield,column,datatype);

		}
		return data;
}	

	/**
	 * Removes the record named by parentobjid along with the listed child tables, returning true
	 * only when the executed statement yields rows.
	 */
	public boolean doDelete(String[] childtabs){
        	TemplateQuery query = new TemplateQuery();
		String sql=query.removeSql(	"Budgettotal",this.getParentobjid(),childtabs,groupuser);
		// An empty statement from removeSql returns false before any rule or delete event runs.
		if (!tu.isEmptyValue(sql)){
			
		// Object rules run twice with different arguments: once here before execution and again
		// after a successful delete.
		tu.applyObjectRuleForDelete("Budgettotal",2,2,this.getParentobjid());
		
		EventListener.registerPreDeleteEvent("Budgettotal",this.getParentobjid());
		query.setQuery(sql);
		
		if (ACONST.GENERATE_LOG){	logger.info(query.getQuery()); }
			if (query.getTableResultset().getRowCount()>0){
				
				tu.applyObjectRuleForDelete("Budgettotal",2,1,this.getParentobjid());
				EventListener.registerPostDeleteEvent("Budgettotal",this.getParentobjid());	
				return true;
			}
		}
		return false;
	}
	


	/**
	 * Parses mainxml into insert SQL, runs it, and on success records the new ObjId in parentobjid
	 * and applies rules, many-to-many relations and the post-insert event.
	 */
	public boolean doInsert(){
		
		String sql=null;
		String usql="";
	
		
		   TemplateQuery query = new TemplateQuery();

			if (!tu.isEmptyValue(getMainxml())){
				sql=query.makeBulkSQL(true,getMainxml(),"",getUsername(),getGroupuser());
				maindata=query.getTableData();
				tu.applyObjectRule("Budgettotal",1,2,maindata);
				EventListener.registerPreInsertEvent("Budgettotal",maindata);
				
		}
		// sql stays null when mainxml is empty or makeBulkSQL returns null; both cases are logged
		// as a duplicate and return false.
		if (sql==null){
			if (ACONST.GENERATE_LOG){	logger.info(" WARNING: Parent record exists! Duplicate record");	}
			return false;
		}
		if (ACONST.GENERATE_LOG){	logger.info("parent ObjId="+query.getObjId());}
			// parentobjid is set before execution so applyMTMRelation below uses the new record's
			// ObjId.
			setParentobjid((query.getObjId()));
			// Appends the closing end; to the statement text before it is executed.
			sql+="\t\t end;";
			query.setQuery(sql);
			if (ACONST.GENERATE_LOG){	logger.info(query.getQuery()); }
			
			if 	(query.getTableResultset().getRowCount()>0){

    				usql = usql.equals("") ? "" : "\n\t begin" + usql + "\n\t end;";
    				if (!usql.equals("")) tu.executeQuery(usql);
			
				if (ACONST.GENERATE_LOG){ logger.info(usql); }


				tu.applyObjectRule("Budgettotal",1,1,maindata);

				tu.applyMTMRelation("Budgettotal","Budgettotal",this.getParentobjid());

				EventListener.registerPostInsertEvent("Budgettotal",maindata);
				return true;
			}			
		return false;
		
	}
	
}
