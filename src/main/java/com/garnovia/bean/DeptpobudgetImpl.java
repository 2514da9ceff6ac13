/*
 * Lists, fetches child rows for, deletes and inserts Deptpobudget records by building SQL through
 * TemplateQuery and running it. Callers first fill state through the setters (object name,
 * username, parentobjid or searchdata, page and pagesize, mainxml, groupuser), then call one of
 * the do methods, which read those fields. Each operation wraps its query in EventListener pre and
 * post notifications, and delete and insert also call TemplateUtility rule hooks before and after
 * execution. doSelect stores its result in maindata, while doInsert overwrites both maindata and
 * parentobjid, so one instance carries state from one call to the next.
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

public class DeptpobudgetImpl implements QueryEvent 
{

	protected static Log logger=LogFactory.getLog(DeptpobudgetImpl.class);
	protected static cms.service.app.ApplicationConstants ACONST = new cms.service.app.ApplicationConstants();
	protected static cms.service.template.TemplateUtility tu = new cms.service.template.TemplateUtility();
	/**
	 * Holds the result table of the latest doSelect, or the parsed insert data from doInsert; each
	 * of them replaces it rather than merging into it.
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
	 * Rows per page when paging is on; page defaults to 0, which leaves paging off in doSelect.
	 */
	protected int pagesize=30;
	protected int page;
	protected String mainxml;
	
	public String DeptpobudgetFilter="";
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
	 * Picks one of four query builders. A non-empty parentobjid selects the row whose ObjId equals
	 * it; otherwise searchdata is parsed into search terms. A non-empty parentfilter switches
	 * either case to the object-filter variant.
	 */
	public TemplateTable doSelect(String column[],String datatype[], String parentfilter){
	   String sql="";
	   TemplateQuery query=new TemplateQuery();
	   EventListener.registerPreQueryParent("Deptpobudget",column, datatype);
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

	    // Paging applies only for page 1 or above: for page 3 with pagesize 30, startrow is
	    // (3-1)*30 = 60 and 30 rows are requested. Page 0 or a negative page returns the unpaged
	    // result.
	    if(getPage()>0) {
		    int startrow=(getPage()-1)*getPagesize();
		    query.setStartRow(startrow);
		    query.setNumRows(getPagesize());
	    }
	   maindata=query.getTableResultset();
	   // The post-query event fires after maindata has been replaced, so listeners run once the
	   // result is stored.
	   EventListener.registerPostQueryParent("Deptpobudget",column, datatype);
	   return maindata;
	}
	/**
	 * Child rows are selected by passing the parent object, relfield and pid to the child SQL
	 * builder. The pre-query event fires on every call, but the post-query event fires only when
	 * at least one row comes back.
	 */
	public TemplateTable doSelectChild(String childname, String relfield, String pid, String[] column,String[] datatype, String childfilter){
	   TemplateTable data=new TemplateTable();
	   String sql="";
	   TemplateQuery query=new TemplateQuery();
	   EventListener.registerPreQueryChild("Deptpobudget",childname,pid,relfield,column,datatype);
	   if(tu.isEmptyValue(childfilter))
		    sql=query.makeChildSql(getObject(),childname,relfield,pid,column,datatype);
	   else
		    sql=query.makeChildObjectFilterSql(getObject(),childname,relfield,pid,column,datatype,childfilter);
	   query.setQuery(sql);
	   data=query.getTableResultset();
	   if(ACONST.GENERATE_LOG)
	   		logger.info(query.getQuery());
	   if(data.getRowCount()>0)	
	    	EventListener.registerPostQueryChild("Deptpobudget",childname,pid,relfield,column,datatype);
	   return data;
	}
	/**
	 * Removes the record named by parentobjid together with the listed child tables; if removeSql
	 * yields empty text, nothing runs and false is returned.
	 */
	public boolean doDelete( String[] childtabs){
	    	TemplateQuery query=new TemplateQuery();
		String sql=query.removeSql("Deptpobudget",getParentobjid(),childtabs,groupuser);
		if(!tu.isEmptyValue(sql))
		{
			// The before-delete rule and event run before the statement executes; the after-delete
			// pair runs only when the result reports at least one row, which is the only path that
			// returns true.
			tu.applyObjectRuleForDelete("Deptpobudget",2,2,getParentobjid());
			EventListener.registerPreDeleteEvent("Deptpobudget",getParentobjid());
			query.setQuery(sql);
	   		if(ACONST.GENERATE_LOG)
	   			logger.info(query.getQuery());
			if(query.getTableResultset().getRowCount()>0)
			{
				tu.applyObjectRuleForDelete("Deptpobudget",2,1,getParentobjid());
				EventListener.registerPostDeleteEvent("Deptpobudget",getParentobjid());
				return true;
			}
		}
		return false;
	}
	/**
	 * Requires mainxml to be set; makeBulkSQL turns it into SQL plus table data, and the new
	 * record's ObjId is read back from the query.
	 */
	public boolean doInsert(){
	  String sql=null;
	  String usql="";
	  TemplateQuery query=new TemplateQuery();
	  if(!tu.isEmptyValue(getMainxml())) {
		sql=query.makeBulkSQL(true, getMainxml(),"",getUsername(),getGroupuser());
	    maindata=query.getTableData();
	    tu.applyObjectRule("Deptpobudget",1,2,maindata);
	    EventListener.registerPreInsertEvent("Deptpobudget",maindata);
	  }
	  // sql stays null when mainxml is empty and also when makeBulkSQL returns null; both cases
	  // return false before any statement runs.
	  if(sql==null)
	  {
	    if(ACONST.GENERATE_LOG) 
		 logger.info(" WARNING: Parent record exists! Duplicate record");
	    return false;
	  }
	  if(ACONST.GENERATE_LOG) 
		 logger.info("parent ObjId="+query.getObjId());
	  // Stored before execution so that applyMTMRelation, and any later doSelect or doDelete on
	  // this instance, use the new id.
	  setParentobjid(query.getObjId());
	  // Appends an end; terminator to the generated text before it is executed.
	  sql+="\t\t end;";
	  query.setQuery(sql);
	  if(ACONST.GENERATE_LOG)
	  	logger.info(query.getQuery());
	  // Success depends on the result row count; on zero rows the after-insert rule, relation
	  // update and event are skipped and false is returned.
	  if(query.getTableResultset().getRowCount()>0)
	  { 
	   usql = usql.equals("") ? usql : "\n\t begin"+usql+"\n\t end;";  
	   if(!usql.equals("")) 
		 tu.executeQuery(usql);
	   if(ACONST.GENERATE_LOG) 
	   	logger.info(usql);
	   tu.applyObjectRule("Deptpobudget",1,1,maindata);
	   tu.applyMTMRelation("Deptpobudget",  "Deptpobudget", getParentobjid());
	   EventListener.registerPostInsertEvent("Deptpobudget",maindata);
	   return true;
	  }
	  return false;
	}
	
}
