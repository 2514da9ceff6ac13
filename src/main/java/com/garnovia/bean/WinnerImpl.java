/*
 * Reads, deletes and inserts "Winner" records through a fresh TemplateQuery per call, with
 * EventListener notifications and TemplateUtility object rules around each step. Callers must set
 * the bean properties first (object, parentobjid, searchdata, username, groupuser, page, pagesize,
 * mainxml), because the operations read them rather than taking arguments. doInsert builds its
 * script from mainxml alone, then copies the generated id into parentobjid before running it. The
 * logger, constants and utility are static and shared.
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

public class WinnerImpl implements QueryEvent
{ 
	protected static Log logger=LogFactory.getLog(WinnerImpl.class);
	protected static ApplicationConstants ACONST= new ApplicationConstants();
   	protected static TemplateUtility tu=new TemplateUtility();    

	/**
	 * Overwritten by doSelect and by doInsert's parsed parent table.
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
	 * Only takes effect when page is greater than zero.
	 */
	protected int pagesize=30;
	protected int page;
	protected String mainxml;   	
  	public String WinnerFilter="";	
 		
 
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

 	    	
    	 
	/**
	 * Chooses among four builders depending on whether parentfilter is empty and whether
	 * parentobjid is set. A set id selects by ObjId; otherwise searchdata is split by getArrayData
	 * into search terms.
	 */
	public TemplateTable doSelect(String[] column,String datatype[],String parentfilter)
	{
		String sql="";		  
		TemplateQuery query=new TemplateQuery();
		EventListener.registerPreQueryParent("Winner",column,datatype); 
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
		if(getPage()>0)
		{    
		     // Example: page 2 and pagesize 30 give startrow 30 and 30 rows; page 0 or below
		     // returns the unpaged result.
		     int startrow=(getPage()-1)*getPagesize();
		     query.setStartRow(startrow);
		     query.setNumRows(getPagesize());
		}    
    	  
		maindata=query.getTableResultset();
		EventListener.registerPostQueryParent("Winner",column,datatype); 
	    return maindata;
	}		
	
	/**
	 * Fetches childname rows whose relfield links to pid, with childfilter added only when
	 * non-empty.
	 */
	public TemplateTable doSelectChild(String childname,String relfield, String pid,String[] column,String datatype[],String childfilter)
	{	 
		String sql="";		 
		TemplateTable data=new TemplateTable();		
		TemplateQuery query=new TemplateQuery();
		EventListener.registerPreQueryChild("Winner",childname,pid,relfield,column,datatype); 

		
		if(tu.isEmptyValue(childfilter)) 
	    	 sql=query.makeChildSql(getObject(),childname,relfield,pid,column,datatype);
		else
	    	 sql=query.makeChildObjectFilterSql(getObject(),childname,relfield,pid,column,datatype,childfilter);

		query.setQuery(sql);
		data=query.getTableResultset();
		
		if(ACONST.GENERATE_LOG)logger.info(query.getQuery());
		// The post-query child event is sent only when rows were found.
		if(data.getRowCount()>0)
			EventListener.registerPostQueryChild("Winner",childname,pid,relfield,column,datatype); 

		return data;
	}
	 
	
    /**
     * Deletes the record given by parentobjid plus the listed child tables; an empty statement
     * from removeSql returns false with no hooks run.
     */
    public boolean doDelete(String[] childtabs)
    { 
    	TemplateQuery query=new TemplateQuery();
     	String sql=query.removeSql("Winner",getParentobjid(),childtabs,groupuser);
     	 
     	if (!tu.isEmptyValue(sql))  
     	{       		
			tu.applyObjectRuleForDelete("Winner",2,2,getParentobjid());			
			EventListener.registerPreDeleteEvent("Winner",getParentobjid()); 
			query.setQuery(sql);
			if(ACONST.GENERATE_LOG)logger.info(query.getQuery());
			// A non-empty result counts as success; on an empty one the pre-delete rule and event
			// have already fired but false is returned.
			if(query.getTableResultset().getRowCount()>0)    
			{   	
				tu.applyObjectRuleForDelete("Winner",2,1,getParentobjid());	 				
				EventListener.registerPostDeleteEvent("Winner",getParentobjid());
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
   		// An empty mainxml leaves sql null, which the check below treats as a duplicate and
   		// rejects.
   		if (!tu.isEmptyValue(getMainxml()))
   		{
 			sql=query.makeBulkSQL(true,getMainxml(),"",getUsername(),getGroupuser());
			maindata=query.getTableData();
  			tu.applyObjectRule("Winner",1,2,maindata);
			EventListener.registerPreInsertEvent("Winner",maindata);
   		}
			
		if(sql==null)
		{			
			if(ACONST.GENERATE_LOG)logger.info(" WARNING: Parent record exists! Duplicate record");				  
			return false; 
		}
		 
		if(ACONST.GENERATE_LOG)logger.info("parent ObjId="+query.getObjId()); 
		// Stores the generated id so the relation step after a successful insert can use it.
		setParentobjid(query.getObjId());
	
		  
		// Closes the script produced by makeBulkSQL before it is executed.
		sql=sql+"\t\t end;";

		query.setQuery(sql);
		if(ACONST.GENERATE_LOG)logger.info(query.getQuery()); 		 		
		
		 

		// Post-insert rules, relation and event run only when the executed script returns rows.
		if(query.getTableResultset().getRowCount()>0)
		{   				
			// usql starts empty and nothing here appends to it, so this stays empty and no
			// follow-up query runs.
			usql=(usql.equals(""))?"":"\n\t begin"+usql+"\n\t end;";
			if(! usql.equals(""))   				 
				tu.executeQuery(usql);
			if(ACONST.GENERATE_LOG)logger.info(usql); 
 			tu.applyObjectRule("Winner",1,1,maindata);
 			tu.applyMTMRelation("Winner","Winner",getParentobjid()); 			
			EventListener.registerPostInsertEvent("Winner",maindata); 			
 							  
		   return true;
		 } 
		 else
		 	return false; 
     }
}
