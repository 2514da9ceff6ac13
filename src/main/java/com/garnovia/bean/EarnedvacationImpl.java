/*
 * Serves Earnedvacation records: it queries them page by page or by ObjId, loads related child
 * rows, deletes a record with its child tables, and inserts new records from XML. A caller sets
 * the target object, user details, parentobjid or searchdata, paging values and mainxml through
 * the setters, then invokes a do method that reads those fields. Every operation is bracketed by
 * EventListener notifications named after Earnedvacation, and delete and insert also call
 * TemplateUtility rule hooks both before and after the statement runs. maindata and parentobjid
 * are instance state that doSelect and doInsert overwrite, so a reused instance keeps the last
 * result and id.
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

public class EarnedvacationImpl implements QueryEvent 
{

	protected static Log logger=LogFactory.getLog(EarnedvacationImpl.class);
	protected static cms.service.app.ApplicationConstants ACONST = new cms.service.app.ApplicationConstants();
	protected static cms.service.template.TemplateUtility tu = new cms.service.template.TemplateUtility();
	/**
	 * Replaced wholesale by doSelect with the fetched rows and by doInsert with the data parsed
	 * from mainxml.
	 */
	protected TemplateTable maindata=new TemplateTable();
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
	 * Default of 30 rows per page; it is used only when page is 1 or more.
	 */
	protected int pagesize=30;
	/**
	 * Zero by default, meaning doSelect fetches without a start row or row limit.
	 */
	protected int page;
	protected String mainxml;
	
	public String EarnedvacationFilter="vacationtotal.totaldays TotalDays,vacationtotal.balancedays BalanceDays@EarnedVacation,vacationtotal@earnedvacation.objid=vacationtotal2earnedvacation(+) and earnedvacation.yearcode=vacationtotal.yearcode(+) and earnedvacation.vacationcode=vacationtotal.vacationcode(+)";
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
	/**
	 * With parentfilter empty, a set parentobjid gives an ObjId equality select and an empty one
	 * gives a search built from searchdata; with parentfilter present, the same choice is made
	 * between the object-filter variants.
	 */
	public TemplateTable doSelect(String column[],String datatype[], String parentfilter){
	   String sql="";
	   TemplateQuery query=new TemplateQuery();
	   EventListener.registerPreQueryParent("Earnedvacation",column, datatype);
	   query.setUserName(getUsername());
	   if(tu.isEmptyValue(parentfilter))
	   {
		if(!tu.isEmptyValue(getParentobjid())){
		    query.makeTableSelect(getObject(),"ObjId","=",getParentobjid(),column,datatype);
		}
		else
		    query.makeSQL(getObject(),query.getArrayData(getSearchdata()),column,datatype);
	   } else
	   {
		if(!tu.isEmptyValue(getParentobjid())){
		    query.makeTableSelectObjectFilter(getObject(),"ObjId","=",getParentobjid(),column,datatype,parentfilter);
		}
		else
		    query.makeObjectFilterSQL(getObject(),query.getArrayData(getSearchdata()),column,datatype,parentfilter);
	   }

	   if (ACONST.GENERATE_LOG)
	  		logger.info(query.getQuery());

	    // startrow is zero-based: page 1 with pagesize 30 starts at row 0, and page 2 starts at
	    // row 30, each fetching 30 rows.
	    if(getPage()>0) {
		    int startrow=(getPage()-1)*getPagesize();
		    query.setStartRow(startrow);
		    query.setNumRows(getPagesize());
	    }
	   // Assigns the fresh result to maindata before the post-query event, which is the value that
	   // is returned.
	   maindata=query.getTableResultset();
	   EventListener.registerPostQueryParent("Earnedvacation",column, datatype);
	   return maindata;
	}
	/**
	 * Builds the child query with makeChildSql, or with makeChildObjectFilterSql when childfilter
	 * is non-empty, and returns its rows. The post-query child event fires only when the result
	 * has at least one row.
	 */
	public TemplateTable doSelectChild(String childname, String relfield, String pid, String[] column,String[] datatype, String childfilter){
	   TemplateTable data=new TemplateTable();
	   String sql="";
	   TemplateQuery query=new TemplateQuery();
	   EventListener.registerPreQueryChild("Earnedvacation",childname,pid,relfield,column,datatype);
	   if(tu.isEmptyValue(childfilter))
		    sql=query.makeChildSql(getObject(),childname,relfield,pid,column,datatype);
	   else
		    sql=query.makeChildObjectFilterSql(getObject(),childname,relfield,pid,column,datatype,childfilter);
	   query.setQuery(sql);
	   data=query.getTableResultset();
	   if(ACONST.GENERATE_LOG)
	   		logger.info(query.getQuery());
	   if(data.getRowCount()>0)	
	    	EventListener.registerPostQueryChild("Earnedvacation",childname,pid,relfield,column,datatype);
	   return data;
	}
	/**
	 * Deletes the record identified by parentobjid along with the given child tables. Empty SQL
	 * from removeSql skips every hook and returns false.
	 */
	public boolean doDelete( String[] childtabs){
	    	TemplateQuery query=new TemplateQuery();
		String sql=query.removeSql("Earnedvacation",getParentobjid(),childtabs,groupuser);
		if(!tu.isEmptyValue(sql))
		{
			tu.applyObjectRuleForDelete("Earnedvacation",2,2,getParentobjid());
			EventListener.registerPreDeleteEvent("Earnedvacation",getParentobjid());
			query.setQuery(sql);
	   		if(ACONST.GENERATE_LOG)
	   			logger.info(query.getQuery());
			// true is returned only when the executed delete reports at least one row; otherwise
			// the after-delete rule and event are skipped.
			if(query.getTableResultset().getRowCount()>0)
			{
				tu.applyObjectRuleForDelete("Earnedvacation",2,1,getParentobjid());
				EventListener.registerPostDeleteEvent("Earnedvacation",getParentobjid());
				return true;
			}
		}
		return false;
	}
	/**
	 * Parses mainxml into SQL and table data, runs the pre-insert rule and event, then executes
	 * the statement.
	 */
	public boolean doInsert(){
	  String sql=null;
	  String usql="";
	  TemplateQuery query=new TemplateQuery();
	  if(!tu.isEmptyValue(getMainxml())) {
		sql=query.makeBulkSQL(true, getMainxml(),"",getUsername(),getGroupuser());
	    maindata=query.getTableData();
	    tu.applyObjectRule("Earnedvacation",1,2,maindata);
	    EventListener.registerPreInsertEvent("Earnedvacation",maindata);
	  }
	  // Reached with sql null when mainxml was empty or makeBulkSQL produced nothing; false is
	  // returned without executing anything.
	  if(sql==null)
	  {
	    if(ACONST.GENERATE_LOG) 
		 logger.info(" WARNING: Parent record exists! Duplicate record");
	    return false;
	  }
	  if(ACONST.GENERATE_LOG) 
		 logger.info("parent ObjId="+query.getObjId());
	  // parentobjid takes the new ObjId before execution, so the relation step below and later
	  // calls on this instance refer to the inserted record.
	  setParentobjid(query.getObjId());
	  // Closes the generated statement text with end; before it is set on the query.
	  sql+="\t\t end;";
	  query.setQuery(sql);
	  if(ACONST.GENERATE_LOG)
	  	logger.info(query.getQuery());
	  // A result with one or more rows counts as success and triggers the after-insert rule, the
	  // applyMTMRelation call and the post-insert event; zero rows returns false.
	  if(query.getTableResultset().getRowCount()>0)
	  { 
	   usql = usql.equals("") ? usql : "\n\t begin"+usql+"\n\t end;";  
	   if(!usql.equals("")) 
		 tu.executeQuery(usql);
	   if(ACONST.GENERATE_LOG) 
	   	logger.info(usql);
	   tu.applyObjectRule("Earnedvacation",1,1,maindata);
	   tu.applyMTMRelation("Earnedvacation",  "Earnedvacation", getParentobjid());
	   EventListener.registerPostInsertEvent("Earnedvacation",maindata);
	   return true;
	  }
	  return false;
	}
	
}
