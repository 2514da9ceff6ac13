/*
 * Serves the Deductionnontaxed object through TemplateQuery with paged parent selects, child
 * selects, deletes and inserts from XML. Callers set the plain properties first (object, username,
 * groupuser, parentobjid, searchdata, mainxml, page, pagesize), and each operation reads them
 * instead of taking them as parameters. Each operation raises EventListener callbacks before and
 * after its query; delete and insert also apply TemplateUtility object rules around it. State
 * carries across calls: doInsert stores the new record's id in parentobjid and its rows in
 * maindata, so a later doSelect or doDelete on the same instance works on that record.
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

public  class  DeductionnontaxedImpl implements QueryEvent {
	protected static Log logger = LogFactory.getLog(DeductionnontaxedImpl.class);
	protected static ApplicationConstants ACONST = new ApplicationConstants();
	protected static TemplateUtility tu = new TemplateUtility();//An instance of utility class
	/**
	 * Replaced by each doSelect with its result and by each doInsert with the parsed XML rows.
	 */
	protected  cms.service.template.TemplateTable  maindata = new cms.service.template.TemplateTable(); 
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
	 * Rows per page, 30 by default; read only when page is above zero.
	 */
	protected int pagesize=30;
	/**
	 * One-based page number; the default 0 leaves doSelect unpaged.
	 */
	protected int page;
	protected String mainxml;

	public String DeductionnontaxedFilter="";



	public void setObject(String object){
		this.object=object;
	}
	public String getObject(){
		return object;
	}

	public void setFilters(String filters){
		this.filters=filters;
	}
	public String getFilters(){
		return filters;
	}
	public void setBqn(String bqn){
		this.bqn=bqn;
	}
	public String getBqn(){
		return bqn;
	}
	public void setClientip(String clientip){
		this.clientip=clientip;
	}
	public String getClientip(){
		return clientip;
	}

	public void setPagesize(int pagesize){
		this.pagesize=pagesize;
	}
	public int getPagesize(){
		return pagesize;
	}

	public void setPage(int page){
		this.page=page;
	}
	public int getPage(){
		return page;
	}
	public void setToken(String token){
		this.token=token;
	}
	public String getToken(){
		return token;
	}


	public void setUsername(String username){
		this.username=username;
	}
	public String getUsername(){
		return username;
	}


	public void setMainxml(String mainxml){
		this.mainxml=mainxml;
	}
	public String getMainxml(){
		return mainxml;
	}	

	public void setGroupuser(String groupuser){
		this.groupuser=groupuser;
	}
	public String getGroupuser(){
		return groupuser;
	}

	public void setSearchdata(String searchdata){
		this.searchdata=searchdata;
	}
	public String getSearchdata(){
		return searchdata;
	}
	public void setParentobjid(String parentobjid){
		this.parentobjid=parentobjid;
	}
	public String getParentobjid(){
		return parentobjid;
	}



	// The third parameter is an object filter string (for example DeductionnontaxedFilter); it may be empty.
	public cms.service.template.TemplateTable doSelect(String[] column,String[] datatype, String filter){

		String sql="";
		TemplateQuery query=new TemplateQuery();
		EventListener.registerPreQueryParent("Deductionnontaxed",column,datatype);
		query.setUserName(getUsername());

		// The two emptiness tests on filter and parentobjid choose one of four builders. A set
		// parentobjid keys the select on ObjId equal to it, while an empty one takes the
		// conditions from searchdata. For example an empty filter with a parent id set leads to
		// makeTableSelect only.
		if (tu.isEmptyValue(filter) && !tu.isEmptyValue(getParentobjid()))
		{ 
			query.makeTableSelect(getObject(),"ObjId", "=", getParentobjid(), column, datatype);
		}
		else if (tu.isEmptyValue(filter) &&  tu.isEmptyValue(getParentobjid()))
		{
			query.makeSQL(getObject(),query.getArrayData(getSearchdata()),column,datatype);
		}
		else if (!tu.isEmptyValue(filter) && !tu.isEmptyValue(getParentobjid()))
		{
			query.makeTableSelectObjectFilter(getObject(),"ObjId", "=", getParentobjid(), column, datatype,filter);
		}
		else
		{
			query.makeObjectFilterSQL(getObject(),query.getArrayData(getSearchdata()),column,datatype,filter);
		}

		if (ApplicationConstants.GENERATE_LOG)
			logger.info(query.getQuery());
		// The paging is applied before the result set is fetched below. Page 3 with pagesize 30
		// gives startrow (3-1)*30 = 60 and 30 rows; page 0 or below leaves the query unpaged.
		if(getPage() > 0){
			int startrow= (getPage()-1 )*getPagesize();
			query.setStartRow(startrow);
			query.setNumRows(getPagesize());
		}

		// The result is kept in the shared maindata field as well as returned.
		maindata=query.getTableResultset();

		EventListener.registerPostQueryParent("Deductionnontaxed",column,datatype);

		return maindata;
	} 

	public TemplateTable doSelectChild(String childname,String property, String value, String[] column,String[] datatype, String filter){

		String sql ="";
		TemplateTable data = new TemplateTable();
		TemplateQuery query = new TemplateQuery();
		EventListener.registerPreQueryChild("Deductionnontaxed",childname,value,property,column,datatype);
		// An empty filter selects the plain child query, otherwise the filter goes to the
		// object-filter variant; both are keyed by the given property and value.
		if(tu.isEmptyValue(filter))
			sql = query.makeChildSql(getObject(),childname,property,value,column,datatype);
		else	
			sql = query.makeChildObjectFilterSql(getObject(),childname,property,value,column,datatype,filter);
		query.setQuery(sql);
		data = query.getTableResultset();

		if (ApplicationConstants.GENERATE_LOG)
			logger.info(query.getQuery());

		// Unlike the pre-query event, which always fires, the post-query child event fires only
		// when rows were returned.
		if (data.getRowCount() > 0)	EventListener.registerPostQueryChild("Deductionnontaxed",childname,value,property,column,datatype);

		return data;
	}

	public boolean doDelete(String[] childtabs){
		/* Deletes the parent record together with the given child tables.
		 * @param  childtabs: is the string array to hold the child tables name
		 * @return true if the delete query returned rows, false otherwise
		 */

		TemplateQuery query = new TemplateQuery();	
		// Built from the current parentobjid and the groupuser field, so the record removed is
		// whichever id the caller or a previous doInsert left there. An empty result skips all
		// rules and events and returns false.
		String sql=query.removeSql("Deductionnontaxed",getParentobjid(),childtabs,groupuser);

		if (!tu.isEmptyValue(sql)){
			//Calling Event Liteners before(Preparation) the delete action	
			tu.applyObjectRuleForDelete("Deductionnontaxed",2,2,getParentobjid());
			EventListener.registerPreDeleteEvent("Deductionnontaxed",getParentobjid());

			query.setQuery(sql);

			if (ApplicationConstants.GENERATE_LOG)
				logger.info(query.getQuery()); 

			// At least one returned row counts as success; only then do the after-delete rule and
			// post-delete event run, while the before-delete rule and event have already run
			// either way.
			if (query.getTableResultset().getRowCount() > 0) {
				tu.applyObjectRuleForDelete("Deductionnontaxed",2,1,getParentobjid());

				//Calling Event Liteners after (finishing) the delete action			
				EventListener.registerPostDeleteEvent("Deductionnontaxed",getParentobjid());		
				return true;
			}

		}		
		return false;
	}


	public boolean doInsert(){// Main method to make sql insertions or updates into Parent table 
		String sql = null;//Main data insertion sql 	
		String usql = "";//Minor data updation sql
		TemplateQuery query= new TemplateQuery(); 

		// Empty mainxml leaves sql null, so no rule or pre-insert event runs.
		if (!tu.isEmptyValue(getMainxml())) { //Check if the XML data is not empty

			sql=query.makeBulkSQL(true,getMainxml(),"",getUsername(),getGroupuser());//get the insertion sql, and all others for updates
			maindata = query.getTableData();
			tu.applyObjectRule("Deductionnontaxed",1,2,maindata);
			EventListener.registerPreInsertEvent("Deductionnontaxed",maindata);
		}

		// Both empty mainxml and a null from makeBulkSQL arrive here, are logged as a duplicate
		// and return false.
		if (sql==null){

			if (ApplicationConstants.GENERATE_LOG)
				logger.info(" WARNING: Parent record exists! Duplicate record");
			return false;
		}

		if (ApplicationConstants.GENERATE_LOG)
			logger.info("parent ObjId="+query.getObjId());
		// Keeping the new id here lets applyMTMRelation below and later calls on this instance use
		// it.
		setParentobjid(query.getObjId());//Getting the parent Id 
		// The block built by makeBulkSQL is terminated before being executed.
		sql += "\t\t end;";		//Close the insertion block for the Parent table
		query.setQuery(sql);

		if (ApplicationConstants.GENERATE_LOG)
			logger.info(query.getQuery());

		// Success needs the executed insert to return rows; only then do the after-insert rule,
		// MTM relation and post-insert event run, in that order.
		if (query.getTableResultset().getRowCount() > 0){

			usql=usql.equals("")?"":"\n\t begin"+usql+"\n\t end;"; 

			if(!usql.equals("")) tu.executeQuery(usql); 

			if (ApplicationConstants.GENERATE_LOG)
				logger.info(usql);

			tu.applyObjectRule("Deductionnontaxed",1,1,maindata);

			//Applying relations for MTM objects
			tu.applyMTMRelation("Deductionnontaxed","Deductionnontaxed",getParentobjid());
			EventListener.registerPostInsertEvent("Deductionnontaxed",maindata);

			return true;
		}
		else
			return false;
	}
}
