/*
 * Builds and runs queries for the "Poorderinfo" object through TemplateQuery: paged listing, child
 * lookup, delete and bulk insert. Callers first set state through the setters, such as object,
 * username, parentobjid, searchdata, page, mainxml and groupuser, because each action reads those
 * fields rather than taking them as arguments. Each action is bracketed by EventListener pre and
 * post hooks, and delete and insert also call TemplateUtility object rules. The maindata field
 * keeps the latest select or insert data. After a successful query build, doInsert stores the new
 * ObjId in parentobjid, so later doSelect or doDelete calls on the same instance target that
 * record.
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

public class PoorderinfoImpl implements QueryEvent {
	protected static Log logger = LogFactory.getLog(PoorderinfoImpl.class);	
	protected static ApplicationConstants ACONST = new ApplicationConstants();
	
	protected static TemplateUtility tu = new TemplateUtility();
	protected TemplateTable maindata = new TemplateTable();	
	protected String searchdata,object,parentobjid,filters,bqn,username,groupuser,token,clientip;
	/**
	 * pagesize starts at 30; page starts at 0, and doSelect applies no row limit while page is 0
	 * or less.
	 */
	protected int pagesize=30,page;
	protected String mainxml;	
	public String PoorderinfoFilter = "";
	
	public void setObject(String intf_name){
		this.object = intf_name;
	}
	
	public String getObject(){
		return this.object;
	}
	
	public void setFilters(String filters) {
		this.filters = filters;
	}
	
	public String getFilters() {
		return this.filters;
	}
	public void setBqn(String bqn){
		this.bqn = bqn;
	}	
	public String getBqn(){
		return this.bqn;
	}
	
	public void setClientip(String clientip){
		this.clientip = clientip;
	}	
	public String getClientip(){
		return this.clientip;
	}
	
	public void setPagesize(int pagesize){
		this.pagesize = pagesize;
	}
	public int getPagesize(){
		return this.pagesize;
	}
	
	public void setPage(int page){
		this.page = page;
	}		
	public int getPage(){
		return this.page;
	}
	
	public void setToken(String token){
		this.token = token;
	}
	public String getToken(){
		return this.token;
	}
	
	public void setUsername(String username){
		this.username = username;
	}	
	public String getUsername(){
		return this.username;
	}

	public void setMainxml(String xml){
		this.mainxml = xml;
	}
	
	public String getMainxml(){
		return this.mainxml;
	}

	public void setGroupuser(String groupuser){
		this.groupuser = groupuser;
	}
	public String getGroupuser(){
		return this.groupuser;
	}
	
    public void setSearchdata(String searchdata){
        this.searchdata = searchdata;
    }
    public String getSearchdata(){
        return this.searchdata;
    }

	public void setParentobjid(String parentobjid){
		this.parentobjid = parentobjid;
	}
	public String getParentobjid(){
		return this.parentobjid;
	}	
	
	//---------------------------------DATABASE ACTION-----------------------------------//
	// doSelect
	public TemplateTable doSelect(String[] identifier,String[] fieldhideList, String filters){
		String query="";
		TemplateQuery obj = new TemplateQuery();
		EventListener.registerPreQueryParent("Poorderinfo",identifier,fieldhideList);
				
		obj.setUserName(getUsername());
				
		// Four cases. Without filters, a parent id selects the single row whose ObjId equals it,
		// and no parent id builds SQL from searchdata. With filters, the same parent-id test picks
		// the filtered variant of each.
		if(tu.isEmptyValue(filters) && !tu.isEmptyValue(getParentobjid()))	{		
			obj.makeTableSelect(getObject(),"ObjId","=",getParentobjid(),identifier,fieldhideList);
		}else{
			if(tu.isEmptyValue(filters)){
				obj.makeSQL(getObject(),obj.getArrayData(getSearchdata()),identifier,fieldhideList);
			}else{
				if(tu.isEmptyValue(getParentobjid())) {
                    obj.makeObjectFilterSQL(getObject(),obj.getArrayData(getSearchdata()),identifier,fieldhideList,filters);
				}else{
                    obj.makeTableSelectObjectFilter(getObject(),"ObjId","=",getParentobjid(),identifier,fieldhideList,filters);
				}
			}
		}
		
		if(ACONST.GENERATE_LOG)
            logger.info(obj.getQuery());
		
		if(getPage()>0){
			// Pages are 1-based, so page 3 with pagesize 30 gives startrow (3-1)*30 = 60 and
			// fetches 30 rows.
			int startrow=((getPage()-1)*getPagesize());
			obj.setStartRow(startrow);
			obj.setNumRows(getPagesize());						
		}
		// The result is kept in maindata as well as returned, replacing any earlier select or
		// insert data.
		maindata = obj.getTableResultset();
		EventListener.registerPostQueryParent("Poorderinfo",identifier,fieldhideList);
		return maindata;
	}
	// end of doSelect

	// doSelectChild
	public TemplateTable doSelectChild(String childrelation,String relation,String parentobjid,String[] identifier,String[] attrhidelist,String filters) {
		String query ="";
		TemplateTable tab = new TemplateTable();
		TemplateQuery obj = new TemplateQuery();
		EventListener.registerPreQueryChild("Poorderinfo",childrelation,parentobjid,relation,identifier,attrhidelist);
		// A null or empty filters value builds the plain child query, and any other value builds
		// the filtered one.
		if(tu.isEmptyValue(filters) == true){
			query = obj.makeChildSql(getObject(),childrelation,relation,parentobjid,identifier,attrhidelist);
		}else{
			query = obj.makeChildObjectFilterSql(getObject(),childrelation,relation,parentobjid,identifier,attrhidelist,filters);
		}
		obj.setQuery(query);
		tab=obj.getTableResultset();
		if(ACONST.GENERATE_LOG)
			logger.info(obj.getQuery());
		// The post-child hook fires only when rows come back, so an empty child result skips it.
		if(tab.getRowCount() > 0){
			EventListener.registerPostQueryChild("Poorderinfo",childrelation,parentobjid,relation,identifier,attrhidelist);
		}
		return tab;		
	}
	// end of doSelectChild
	
	// doDelete
	public boolean doDelete(String[] identifier){
		TemplateQuery obj = new TemplateQuery();
		// The delete targets parentobjid and the group user; if no query is built, nothing runs
		// and the method returns false.
		String query = obj.removeSql("Poorderinfo",getParentobjid(),identifier,getGroupuser());		
		if(!tu.isEmptyValue(query)){
			// The rule runs with arguments 2,2 before execution and 2,1 after it. The post rule
			// and post-delete event run only when the result has at least one row.
			tu.applyObjectRuleForDelete("Poorderinfo",2,2,getParentobjid());
			EventListener.registerPreDeleteEvent("Poorderinfo",getParentobjid());
			obj.setQuery(query);
			if(ACONST.GENERATE_LOG)
				logger.info(obj.getQuery());
			if(obj.getTableResultset().getRowCount() > 0){
				tu.applyObjectRuleForDelete("Poorderinfo",2,1,getParentobjid());
				EventListener.registerPostDeleteEvent("Poorderinfo",getParentobjid());
				return true;
			}
		}		
		return false;
	}
	// end of doDelete
	
	// doInsert
	public boolean doInsert() {
		String query=null;
        String override="";
		
		TemplateQuery obj = new TemplateQuery();
		// With empty mainxml, query stays null, so the method returns false and logs the duplicate
		// warning even though nothing was built.
		if(!tu.isEmptyValue(getMainxml())){
			query=obj.makeBulkSQL(true,getMainxml(),"",getUsername(),getGroupuser());							
			maindata = obj.getTableData();
			
			tu.applyObjectRule("Poorderinfo",1,2,maindata);
			EventListener.registerPreInsertEvent("Poorderinfo",maindata);
		}
		if(query == null){
			if(ACONST.GENERATE_LOG)
				logger.info(" WARNING: Parent record exists! Duplicate record");
			return false;
		}
		if(ACONST.GENERATE_LOG)
			logger.info("parent ObjId="+obj.getObjId());
		// The new ObjId is stored before the statement runs, so it is set even if the insert then
		// yields no rows.
		setParentobjid(obj.getObjId());
		
		// Closes the bulk statement with " end;" before it runs.
		query +="\t\t end;";
		obj.setQuery(query);
		if(ACONST.GENERATE_LOG)
            logger.info(obj.getQuery());
				if(obj.getTableResultset().getRowCount() > 0){
                    
                    if(override.equals(""))
                        override="";
                    else
                        override="\n\t begin"+override+"\n\t end;";
                    
                    if(!override.equals(""))
                        tu.executeQuery(override);
                    
                    if(ACONST.GENERATE_LOG)
                        logger.info(override);
									
				// Only after the insert returns rows do the post rule (1,1), the relation step for
				// the new parent id and the post-insert event run.
				tu.applyObjectRule("Poorderinfo",1,1,maindata);									
				tu.applyMTMRelation("Poorderinfo","Poorderinfo",getParentobjid()); 
				
				EventListener.registerPostInsertEvent("Poorderinfo",maindata);
				return true;
				}
		return false;		
	}
	// end of doInsert
	
}
