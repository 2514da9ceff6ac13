/*
 * Runs the Phasetotal record's select, child select, delete and insert through the template query
 * layer, with rule and event hooks around each step. A caller fills the state fields through the
 * setters and then calls a do method. doSelect loads maindata from a single ObjId lookup or a
 * search, with optional paging. doDelete removes the record held in parentobjid. doInsert builds
 * Phasetotal rows from mainxml alone, with no child zone, and on success applies object and
 * many-to-many rules and fires the post-insert event.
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

public class PhasetotalImpl  implements QueryEvent{

	protected static Log logger = LogFactory.getLog(PhasetotalImpl.class);
    /**
     * ACONST and tu are static and shared by all instances; ACONST.GENERATE_LOG gates every logger
     * call in this class.
     */
    protected static ApplicationConstants ACONST=new ApplicationConstants();
	protected static TemplateUtility tu=new TemplateUtility();   
	/**
	 * Latest Phasetotal rows: set by doSelect from the query result and by doInsert from the
	 * parsed mainxml rows.
	 */
	protected TemplateTable maindata=new TemplateTable();
	protected String searchdata;
	protected String object;
	/**
	 * Current record id: doSelect fetches by it, doDelete removes by it, and doInsert replaces it
	 * with the new record's id.
	 */
	protected String parentobjid;
	protected String filters;
	protected String bqn;
	protected String username;
	protected String groupuser;
	protected String token;
	protected String clientip;	
    /**
     * Rows per page; doSelect pages only when page is above zero.
     */
    protected int pagesize=30;
    protected int page;
	protected String mainxml;
	
	public String PhasetotalFilter=""; 
	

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
	
    /**
     * Fires the pre-query event, then chooses the builder by parentfilter and parentobjid, pages,
     * runs the query into maindata and fires the post-query event.
     */
    public  TemplateTable doSelect(String[] column,String[] datatype,String parentfilter){
		String sql="";
		TemplateQuery query=new TemplateQuery();	
		EventListener.registerPreQueryParent("Phasetotal",column,datatype);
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
                 
         // Page 2 with pagesize 30 starts at row (2-1)*30 = 30 and reads 30 rows; page 0 or below
         // reads all rows.
         if(getPage()>0){
         int startrow=(getPage()-1)*getPagesize();
         query.setStartRow(startrow);
       	 query.setNumRows(getPagesize());
		      }

		  maindata=query.getTableResultset();
		  // Object Post Query /Rule
		  EventListener.registerPostQueryParent("Phasetotal",column,datatype);
		  return maindata;
	}
  
	  
	 /**
	  * Builds and runs the child query for childname and pid, adding childfilter when it is not
	  * empty, and returns the rows.
	  */
	 public TemplateTable doSelectChild(String childname,String relfield,String pid,
     String[] column,String[] datatype,String childfilter){
		 	 
		String sql="";
		TemplateTable data=new TemplateTable();
		TemplateQuery query=new TemplateQuery();
		EventListener.registerPreQueryChild("Phasetotal",childname,pid,relfield,column,datatype);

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
		// The post-query child event is skipped when no rows are found.
		if(data.getRowCount()>0)
		EventListener.registerPostQueryChild("Phasetotal",childname,pid,relfield,column,datatype);
		return data;
	 } 
	 
	 /**
	  * Returns false at once when removeSql yields no script; the second rule call and the
	  * post-delete event happen only when the executed delete returns rows.
	  */
	 public boolean doDelete(String[] childtabs){
	     TemplateQuery query=new TemplateQuery();
  		 String sql=query.removeSql("Phasetotal",getParentobjid(),childtabs,groupuser);

		 if(tu.isEmptyValue(sql))
			 return false;

            //Applying ConsoleObject Rule
  		 tu.applyObjectRuleForDelete("Phasetotal",2,2,getParentobjid());
			
			//Before Delete event
		EventListener.registerPreDeleteEvent("Phasetotal",getParentobjid());
		query.setQuery(sql);
		if(ACONST.GENERATE_LOG)		
		   logger.info(query.getQuery());
		  if(query.getTableResultset().getRowCount()>0){
		  //Applying ConsoleObject Rule
  		 tu.applyObjectRuleForDelete("Phasetotal",2,1,getParentobjid());
		  //After Delete event
		 EventListener.registerPostDeleteEvent("Phasetotal",getParentobjid());
		 return true;
		 }
		 else
		 return false;
		
	}

 public boolean doInsert(){
	 String sql=null;
	 String usql="";
     TemplateQuery query=new TemplateQuery();

//Form Zone
        if(!tu.isEmptyValue(getMainxml())){
			// The empty relation name means no link field is set from another record, unlike a
			// child table's bulk build.
			sql=query.makeBulkSQL(true,getMainxml(),"",getUsername(),getGroupuser());
			maindata=query.getTableData();
			//Applying ConsoleObject Rule
   		    tu.applyObjectRule("Phasetotal",1,2,maindata);		
	        EventListener.registerPreInsertEvent("Phasetotal",maindata);
        }		
		// A null sql means mainxml was empty or no insert script was built, and the method stops
		// before running anything.
		if(sql==null){ 
			if(ACONST.GENERATE_LOG)		
			   logger.info(" WARNING: Parent record exists! Duplicate record");
			return false;
		}
		
	    if(ACONST.GENERATE_LOG)		
		logger.info("parent ObjId="+query.getObjId());   
		// Stores the new record's id so that applyMTMRelation below gets it through
		// getParentobjid.
		setParentobjid(query.getObjId());

/////////////////////////////////////////////////////////////////////////////
		sql=sql+"\t\t end;";
		query.setQuery(sql);
		if(ACONST.GENERATE_LOG)		
		   logger.info(query.getQuery());
		// The object rule, relation rule and post-insert event run only when the executed script
		// returns rows; otherwise the method returns false.
		if(query.getTableResultset().getRowCount()>0){
					//Sub-Query execute
	usql=usql.equals("")?"":"\n\t begin"+usql+"\n\t end;";
	if(!usql.equals(""))
	tu.executeQuery(usql);
	if(ACONST.GENERATE_LOG)		
		   logger.info(usql);
	//Applying ConsoleObject Rule
   	tu.applyObjectRule("Phasetotal",1,1,maindata);		
			//Applying MTM Rule
	tu.applyMTMRelation("Phasetotal","Phasetotal",getParentobjid());
	EventListener.registerPostInsertEvent("Phasetotal",maindata);	   
			return true;  
		}
		else
		return false;
			
	}
	
	
	
 
	

	

}
