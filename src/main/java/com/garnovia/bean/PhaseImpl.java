/*
 * Runs the Phase record's select, child select, delete and insert against the template query
 * layer, with rule and event hooks around each step. A caller sets the state fields through the
 * setters and then calls one of the do methods. doSelect fills maindata from a single ObjId lookup
 * or a search, with optional paging. doDelete removes the record named by parentobjid. doInsert
 * builds the Phase rows from mainxml and optional Project child rows from projectxml, runs them as
 * one script, then applies console, object and many-to-many rules and fires the post-insert
 * events.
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

public class PhaseImpl  implements QueryEvent{

	protected static Log logger = LogFactory.getLog(PhaseImpl.class);
    /**
     * ACONST and tu are static, so every instance shares one ApplicationConstants and one
     * TemplateUtility; ACONST.GENERATE_LOG decides whether any of the queries below are logged.
     */
    protected static ApplicationConstants ACONST=new ApplicationConstants();
	protected static TemplateUtility tu=new TemplateUtility();   
	/**
	 * Holds the latest Phase rows: doSelect stores its query result here, and doInsert replaces it
	 * with the rows parsed from mainxml, which then go to the object rules and the insert events.
	 */
	protected TemplateTable maindata=new TemplateTable();
	protected String searchdata;
	protected String object;
	/**
	 * Object id of the current Phase record: doSelect uses it to fetch that one record, doDelete
	 * removes by it, and doInsert overwrites it with the id of the newly built parent.
	 */
	protected String parentobjid;
	protected String filters;
	protected String bqn;
	protected String username;
	protected String groupuser;
	protected String token;
	protected String clientip;	
    /**
     * Rows per page; paging applies only when page is above zero, so the default page of 0 returns
     * every matching row.
     */
    protected int pagesize=30;
    protected int page;
	/**
	 * XML payloads for doInsert: mainxml carries the Phase rows and projectxml the child Project
	 * rows linked through Project2Phase.
	 */
	protected String mainxml;
	protected String projectxml;
	protected String projectdeleteid;
	
	/**
	 * Project rows parsed from projectxml during doInsert; if projectxml is empty, the field keeps
	 * whatever it held before and that content still reaches the post-insert Project rules.
	 */
	protected TemplateTable projectdata=new TemplateTable();
	/**
	 * Each filter has three parts split by '@': the select list, the tables, then the join
	 * condition; ProjectFilter outer-joins budgettotal with Oracle's (+), so a project without a
	 * budget total row is still listed.
	 */
	public String PhaseFilter="phasetotal.total Total@phase,phasetotal@phase.objid=phasetotal.phasetotal2phase"; 
	public String ProjectFilter="project.objid ProjectNo,totaltax.totaltax TotalTax,budgettotal.totalcontract ContractCost,budgettotal.totalwithtax TotalCost,budgettotal.cumulativeamount ActualCost,budgettotal.achievedtarget AchievedTarget,budgettotal.budgetused BudgetUsed@budgettotal,project,totaltax@totaltax.totaltax2project=project.objid and project.objid=budgettotal.budgettotal2project(+) order by project.name"; 
	

//setterGeter
	public void setObject(String s){
		object=s;
	}

	public String getObject(){
		return object;
	}

	public void setFilters(String s){
		this.filters=s;
	}

	public String getFilters(){
		return filters;
	}

	public void setBqn( String bqn){
		this.bqn=bqn;
	}

	public String getBqn(){
		return this.bqn;
	}
	
	public void setClientip( String s){
		this.clientip=s;
	}

	public String getClientip(){
		return this.clientip;
	}
	
	public void setPagesize(int n){
		this.pagesize=n;
	}

	public int getPagesize(){
		return this.pagesize;
	}
		
	public void setPage(int n){
		this.page=n;
	}

	public int getPage(){
		return this.page;
	} 
	
	public void setToken( String t){
		this.token=t;
	}

	public String getToken(){
		return token;
	}
	
	public void setUsername( String u){
		this.username=u;
	}

	public String getUsername(){
		return username;
	}

	public void setMainxml( String s){
		this.mainxml=s;
	}

	public String getMainxml(){
		return this.mainxml;
	}
	
	public void setGroupuser( String s){
		this.groupuser=s;
	}

	public String getGroupuser(){
		return this.groupuser;
	}
	
	
    public void setSearchdata(String s){
		this.searchdata=s;
	}

	public String getSearchdata(){
		return this.searchdata;
	} 
	public void setParentobjid(String s){
		this.parentobjid=s;
	}

	public String getParentobjid(){
		return this.parentobjid;
	}
	public String getProjectxml() {
		return projectxml;
	}
	public void setProjectxml(String projectxml) {
		this.projectxml = projectxml;
	}
	public String getProjectdeleteid() {
		return projectdeleteid;
	}
	public void setProjectdeleteid(String projectdeleteid) {
		this.projectdeleteid = projectdeleteid;
	}
	
    /**
     * Fires the pre-query event, builds one of four queries on the query object, applies paging,
     * runs it into maindata and fires the post-query event; setUserName must run before the query
     * is built.
     */
    public  TemplateTable doSelect(String[] column,String[] datatype,String parentfilter){
		String sql="";
		TemplateQuery query=new TemplateQuery();	
		EventListener.registerPreQueryParent("Phase",column,datatype);
		query.setUserName(getUsername());	


////////////////////Object Filter Select//////////////////////////////////////
	 if(tu.isEmptyValue(parentfilter)){
		if(!tu.isEmptyValue(getParentobjid()))
			query.makeTableSelect(getObject(),"ObjId","=",getParentobjid(),column,datatype);
		else
			query.makeSQL(getObject(),query.getArrayData(getSearchdata()), column, datatype);
	}else{
	    if(!tu.isEmptyValue(getParentobjid()))
			query.makeTableSelectObjectFilter(getObject(),"ObjId","=",getParentobjid(),column,datatype,parentfilter);
		else
			query.makeObjectFilterSQL(getObject(),query.getArrayData(getSearchdata()),column,datatype, parentfilter);
	}

/////////////////////////////////////////////////////////////////////////

		  if(ACONST.GENERATE_LOG)
		     logger.info(query.getQuery());
                 
         // Page numbers start at 1: page 3 with pagesize 30 gives startrow (3-1)*30 = 60 and reads
         // 30 rows.
         if(getPage()>0){
         int startrow=(getPage()-1)*getPagesize();
         query.setStartRow(startrow);
       	 query.setNumRows(getPagesize());
		      }

		  maindata=query.getTableResultset();
		  // Object Post Query /Rule
		  EventListener.registerPostQueryParent("Phase",column,datatype);
		  return maindata;
	}
  
	  
	 /**
	  * Builds the child query for childname on relfield with value pid, with or without
	  * childfilter, and runs it; unlike doSelect it logs after the query has run and ignores
	  * paging.
	  */
	 public TemplateTable doSelectChild(String childname,String relfield,String pid,
     String[] column,String[] datatype,String childfilter){
		 	 
		String sql="";
		TemplateTable data=new TemplateTable();
		TemplateQuery query=new TemplateQuery();
		EventListener.registerPreQueryChild("Phase",childname,pid,relfield,column,datatype);

//////////////////////////////////////////////////////////////////////////////
		 if(tu.isEmptyValue(childfilter))
	     sql=query.makeChildSql(getObject(),childname,relfield,pid,column,datatype);
		 else//[Object Filter]
		 sql=query.makeChildObjectFilterSql(getObject(),childname,relfield,pid,column,datatype,childfilter);
		
//////////////////////////////////////////////////////////////////////////////
		query.setQuery(sql);
        data=query.getTableResultset();   
		if(ACONST.GENERATE_LOG)		
		   logger.info(query.getQuery());
		// The post-query child event fires only when rows came back, so an empty result skips it.
		if(data.getRowCount()>0)
		EventListener.registerPostQueryChild("Phase",childname,pid,relfield,column,datatype);
		return data;
	 } 
	 
	 /**
	  * Returns false without firing any rule or event when removeSql yields no script; otherwise
	  * it runs the object rule and pre-delete event before executing, and runs the second rule
	  * call and post-delete event only when the result has rows.
	  */
	 public boolean doDelete(String[] childtabs){
	     TemplateQuery query=new TemplateQuery();
  		 String sql=query.removeSql("Phase",getParentobjid(),childtabs,groupuser);

		 if(tu.isEmptyValue(sql))
			 return false;

            //Applying ConsoleObject Rule
  		 tu.applyObjectRuleForDelete("Phase",2,2,getParentobjid());
			
			//Before Delete event
		EventListener.registerPreDeleteEvent("Phase",getParentobjid());
		query.setQuery(sql);
		if(ACONST.GENERATE_LOG)		
		   logger.info(query.getQuery());
		  if(query.getTableResultset().getRowCount()>0){
		  //Applying ConsoleObject Rule
  		 tu.applyObjectRuleForDelete("Phase",2,1,getParentobjid());
		  //After Delete event
		 EventListener.registerPostDeleteEvent("Phase",getParentobjid());
		 return true;
		 }
		 else
		 return false;
		
	}

 /**
  * The Phase rows from mainxml must be built first, because their new ObjId is stored in
  * parentobjid before the Project rows are linked to it; the concatenated script runs once, and
  * the rule and event calls follow only when it returns rows.
  */
 public boolean doInsert(){
	 String sql=null;
	 String usql="";
     TemplateQuery query=new TemplateQuery();

//Form Zone
        if(!tu.isEmptyValue(getMainxml())){
			sql=query.makeBulkSQL(true,getMainxml(),"Phase2Site",getUsername(),getGroupuser());
			maindata=query.getTableData();
			//Applying ConsoleObject Rule
   		    tu.applyObjectRule("Phase",1,2,maindata);		
	        EventListener.registerPreInsertEvent("Phase",maindata);
        }		
		// sql is still null when mainxml is empty or makeBulkSQL returns null, and in both cases
		// the method returns false before anything runs.
		if(sql==null){ 
			if(ACONST.GENERATE_LOG)		
			   logger.info(" WARNING: Parent record exists! Duplicate record");
			return false;
		}
		
	    if(ACONST.GENERATE_LOG)		
		logger.info("parent ObjId="+query.getObjId());   
		// Must come before the child zone, since copyParentBQN2Child and applyMTMRelation read the
		// new parent id through getParentobjid.
		setParentobjid(query.getObjId());

/////////////////////////////////////////////////////////////////////////////
  //ChildTable Zone
 if(!tu.isEmptyValue(getProjectxml())){
    // The Project statements are appended to the same script, so parent and child rows are sent to
    // the database together in one setQuery call.
    sql=sql+query.makeBulkSQL(false,getProjectxml(),"Project2Phase",getUsername(),getGroupuser());
	projectdata=query.getTableData();
    //Applying ConsoleObject Rule
    tu.applyObjectRule("Project",1,2,projectdata);		
	EventListener.registerPreInsertEvent("Project",projectdata);
			     //[COPY Filter] from Parent to Child
        usql=usql+"\n\t\t"+tu.copyParentBQN2Child(getObject(),"Project","Project2Phase",getParentobjid());
    		 		 			}
//////////////////////////////////////////////////////////////////////////////

		sql=sql+"\t\t end;";
		query.setQuery(sql);
		if(ACONST.GENERATE_LOG)		
		   logger.info(query.getQuery());
		if(query.getTableResultset().getRowCount()>0){
					//Sub-Query execute
	usql=usql.equals("")?"":"\n\t begin"+usql+"\n\t end;";
	if(!usql.equals(""))
	tu.executeQuery(usql);
	if(ACONST.GENERATE_LOG)		
		   logger.info(usql);
			//Applying console object rule with role
	tu.applyConsoleObject("Phase",maindata, getUsername(), groupuser,true);
			
	//Applying ConsoleObject Rule
   	tu.applyObjectRule("Phase",1,1,maindata);		
		
		
			//Applying MTM Rule
	tu.applyMTMRelation("Phase","Phase",getParentobjid());
			
	EventListener.registerPostInsertEvent("Phase",maindata);	
/////////////////////////////////////////////////////////////////////////////////////////
//ChildTable Post Insert Event
//Applying ConsoleObject Rule
    tu.applyObjectRule("Project",1,1,projectdata);		
	tu.applyMTMRelation("project","Phase",getParentobjid());
    EventListener.registerPostInsertEvent("Project",projectdata);
    		tu.applyConsoleObject("project",projectdata, getUsername(),groupuser,false);
				
/////////////////////////////////////////////////////////////////////////////////////////  
         
			return true;  
		}
		else
		return false;
			
	}
	
	
	
 
	

	

}
