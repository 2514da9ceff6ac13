/*
 * Reads, deletes and inserts "Whattodo" records, with attached LogNote rows, through a fresh
 * TemplateQuery per call. Each step is wrapped in EventListener pre/post notifications and
 * TemplateUtility object rules. Callers set the bean properties first (object, parentobjid,
 * searchdata, username, groupuser, page, pagesize, mainxml, lognotexml), since every operation
 * reads them. doInsert builds one script from the parent XML and the optional note XML, takes the
 * new parent id into parentobjid, runs the script, and only on a non-empty result runs the
 * follow-up statements and post-insert hooks. The logger, constants and utility are static and
 * shared by every instance.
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

public class WhattodoImpl implements QueryEvent
{ 
	protected static Log logger=LogFactory.getLog(WhattodoImpl.class);
	protected static ApplicationConstants ACONST= new ApplicationConstants();
   	protected static TemplateUtility tu=new TemplateUtility();    

	/**
	 * Replaced by each doSelect result and by the table parsed in doInsert, so it holds whichever
	 * of the two ran last.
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
	 * Used only when page is above zero, since doSelect skips paging otherwise.
	 */
	protected int pagesize=30;
	protected int page;
	protected String mainxml;  
	protected String lognotexml;	
	protected String lognotedeleteid; 	   
	/**
	 * Stays an empty table unless lognotexml is non-empty, and the post-insert LogNote rule and
	 * event still receive it in that case.
	 */
	protected TemplateTable lognotedata=new TemplateTable();
	public String WhattodoFilter="";	  
	public String LognoteFilter="";	 		
 
	 public void setObject(String value)
	 {
		object=value;	
	 }
	 
	 public String getObject()
	 {
		return  object;	
	 }	 
	 
	 public void setFilters(String value)
	 {
		filters=value;	
	 }
	 
	 public String getFilters()
	 {
		return  filters;	
	 }
	 
	 public void setBqn(String value)
	 {
		bqn=value;	
	 }
	 
	 public String getBqn()
	 {
		return  bqn;	
	 }	
	 
	 public void setClientip(String value)
	 {
		clientip=value;	
	 }
	 
	 public String getClientip()
	 {
		return  clientip;	
	 }
	 
	 public void setPagesize(int value)
	 {
		pagesize=value;	
	 }
	 
	 public int getPagesize()
	 {
		return  pagesize;	
	 } 	
	 
	 public void setPage(int value)
	 {
		page=value;	
	 }
		 	 
	 public int getPage()
	 {
		return  page;	
	 } 
	 
	 public void setToken(String value)
	 {
		token=value;	
	 }
	 
	 public String getToken()
	 {
		return  token;	
	 } 
	 
	 public void setUsername(String value)
	 {
		username=value;	
	 }
	 
	 public String getUsername()
	 {
		return  username;	
	 } 
	 
	public void setMainxml(String value)
	{
		mainxml=value;	 
	}
 
	public String getMainxml()
	{
		return  mainxml;	 
	}   		

	 
	 public void setGroupuser(String value)
	 {
		groupuser=value;	
	 }
	 
	 public String getGroupuser()
	 {
		return  groupuser;	
	 } 
	 
	 public void setSearchdata(String searchdata) {
		this.searchdata = searchdata;
	 }

	public String getSearchdata() {
		return searchdata;
	 }  
		/**
	 * Getter for property parentobjid.
	 * @return Value of property parentobjid.
	 */
	public String getParentobjid() {
		return parentobjid;
	}

	/**
	 * Setter for property parentobjid.
	 * @param parentobjid New value of property parentobjid.
	 */
	public void setParentobjid(String parentobjid) {
		this.parentobjid = parentobjid;
	}   

 	public String getLognotexml()
 	{
		return  lognotexml;	  
	} 
	 
	public void setLognotexml(String value)
	{
		lognotexml=value;	 
	} 
	  
 	public String getLognotedeleteid()
 	{
		return  lognotedeleteid;	  
	} 
	 
	public void setLognotedeleteid(String value)
	{
		lognotedeleteid=value;	 
	} 
	    	
    	 
	/**
	 * Picks one of four query builders from two tests: whether parentfilter is empty and whether
	 * parentobjid is set. With an id it selects by ObjId equal to that id; without one it builds
	 * from searchdata split by getArrayData.
	 */
	public TemplateTable doSelect(String[] column,String datatype[],String parentfilter)
	{
		String sql="";		  
		TemplateQuery query=new TemplateQuery();
		EventListener.registerPreQueryParent("Whattodo",column,datatype); 
		query.setUserName(getUsername());
		 	
		if(tu.isEmptyValue(parentfilter)) 
		{
			if(! tu.isEmptyValue(getParentobjid()))
				query.makeTableSelect(getObject(),"ObjId","=",getParentobjid(),column,datatype);
    		else
				query.makeSQL(getObject(),query.getArrayData(getSearchdata()),column,datatype);
		}
		else
		{
			if(! tu.isEmptyValue(getParentobjid()))
				query.makeTableSelectObjectFilter(getObject(),"ObjId","=",getParentobjid(),column,datatype,parentfilter); 
    		else
				query.makeObjectFilterSQL(getObject(),query.getArrayData(getSearchdata()),column,datatype,parentfilter); 						
		}		

		if(ACONST.GENERATE_LOG)logger.info(query.getQuery());		 
		// Page is 1-based: page 3 with pagesize 30 gives startrow (3-1)*30 = 60 and 30 rows, while
		// page 0 fetches without a row window.
		if(getPage()>0)
		{    
		     int startrow=(getPage()-1)*getPagesize();
		     query.setStartRow(startrow);
		     query.setNumRows(getPagesize());
		}    
    	  
		// Stored in maindata as well as returned, so later callers of the bean see the last
		// selection.
		maindata=query.getTableResultset();
		EventListener.registerPostQueryParent("Whattodo",column,datatype); 
	    return maindata;
	}		
	
	/**
	 * Loads rows of childname linked to the parent id pid through relfield, adding childfilter to
	 * the query only when it is non-empty.
	 */
	public TemplateTable doSelectChild(String childname,String relfield, String pid,String[] column,String datatype[],String childfilter)
	{	 
		String sql="";		 
		TemplateTable data=new TemplateTable();		
		TemplateQuery query=new TemplateQuery();
		EventListener.registerPreQueryChild("Whattodo",childname,pid,relfield,column,datatype); 

		
		if(tu.isEmptyValue(childfilter)) 
	    	 sql=query.makeChildSql(getObject(),childname,relfield,pid,column,datatype);
		else
	    	 sql=query.makeChildObjectFilterSql(getObject(),childname,relfield,pid,column,datatype,childfilter);

		query.setQuery(sql);
		data=query.getTableResultset();
		
		if(ACONST.GENERATE_LOG)logger.info(query.getQuery());
		// Unlike doSelect, the post-query event fires only when at least one child row came back.
		if(data.getRowCount()>0)
			EventListener.registerPostQueryChild("Whattodo",childname,pid,relfield,column,datatype); 

		return data;
	}
	 
	
    /**
     * Removes the record named by parentobjid together with the listed child tables. An empty
     * statement from removeSql means no rules, events or query run, and the method returns false.
     */
    public boolean doDelete(String[] childtabs)
    { 
    	TemplateQuery query=new TemplateQuery();
     	String sql=query.removeSql("Whattodo",getParentobjid(),childtabs,groupuser);
     	 
     	if (!tu.isEmptyValue(sql))  
     	{       		
			// The object rule runs with third argument 2 before the delete and 1 after it,
			// matching the same pairing used in doInsert.
			tu.applyObjectRuleForDelete("Whattodo",2,2,getParentobjid());			
			EventListener.registerPreDeleteEvent("Whattodo",getParentobjid()); 
			query.setQuery(sql);
			if(ACONST.GENERATE_LOG)logger.info(query.getQuery());
			// Success is judged only by the result set having rows; an empty result returns false
			// after the pre-delete hooks have already run.
			if(query.getTableResultset().getRowCount()>0)    
			{   	
				tu.applyObjectRuleForDelete("Whattodo",2,1,getParentobjid());	 				
				EventListener.registerPostDeleteEvent("Whattodo",getParentobjid());
				return true;
			}
 		}
 		
		return false;
   }   
   
    public boolean  doInsert()
    {
  		String sql=null;
  		String usql="";
 		
  		TemplateQuery query=new TemplateQuery();
   		// With empty mainxml, sql stays null and the method returns false below.
   		if (!tu.isEmptyValue(getMainxml()))
   		{
 			sql=query.makeBulkSQL(true,getMainxml(),"",getUsername(),getGroupuser());
			maindata=query.getTableData();
  			tu.applyObjectRule("Whattodo",1,2,maindata);
			EventListener.registerPreInsertEvent("Whattodo",maindata);
   		}
			
		if(sql==null)
		{			
			if(ACONST.GENERATE_LOG)logger.info(" WARNING: Parent record exists! Duplicate record");				  
			return false; 
		}
		 
		if(ACONST.GENERATE_LOG)logger.info("parent ObjId="+query.getObjId()); 
		// Must precede the LogNote block, which passes this id to copyParentBQN2Child, and the
		// post-insert relation calls.
		setParentobjid(query.getObjId());
	
   		if (!tu.isEmptyValue(getLognotexml())) 
   		{ 			
   			// Appended to the parent script so parent and notes are sent as a single query, with
   			// the notes linked through "LogNote2WhatToDo".
   			sql=sql+query.makeBulkSQL(false,getLognotexml(),"LogNote2WhatToDo",getUsername(),getGroupuser());   				
			lognotedata=query.getTableData(); 
			tu.applyObjectRule("Lognote",1,2,lognotedata); 				 
			EventListener.registerPreInsertEvent("LogNote",lognotedata);					
 			
 			// Collected separately and run only after the main script returns rows.
 			usql=usql+"\n\t\t"+tu.copyParentBQN2Child(getObject(),"LogNote","LogNote2WhatToDo",getParentobjid());
		}
		  
		// Appends the closing "end;" to the combined script before it is executed.
		sql=sql+"\t\t end;";

		query.setQuery(sql);
		if(ACONST.GENERATE_LOG)logger.info(query.getQuery()); 		 		
		
		 

		if(query.getTableResultset().getRowCount()>0)
		{   				
			// Wraps the collected statements in begin/end when there are any; an empty string is
			// left empty and not executed.
			usql=(usql.equals(""))?"":"\n\t begin"+usql+"\n\t end;";
			if(! usql.equals(""))   				 
				tu.executeQuery(usql);
			if(ACONST.GENERATE_LOG)logger.info(usql); 
			// Applied only for the parent table, not for the notes.
			tu.applyConsoleObject("Whattodo",maindata,getUsername(),groupuser,true);  
 			tu.applyObjectRule("Whattodo",1,1,maindata);
 			tu.applyMTMRelation("Whattodo","Whattodo",getParentobjid()); 			
			EventListener.registerPostInsertEvent("Whattodo",maindata); 			
 
		 	tu.applyObjectRule("Lognote",1,1,lognotedata);  
			tu.applyMTMRelation("lognote","Whattodo",getParentobjid()); 
			EventListener.registerPostInsertEvent("LogNote",lognotedata);							
			  
		   return true;
		 } 
		 else
		 	return false; 
     }
}
