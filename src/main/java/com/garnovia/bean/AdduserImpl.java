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
 * Query bean for the Adduser object. Callers set object, username and the other fields before
 * calling doSelect, doSelectChild, doDelete or doInsert. maindata keeps the last table from
 * doSelect or doInsert.
 */
public class AdduserImpl implements QueryEvent{
	//variables
	
	protected static Log logger = LogFactory.getLog(AdduserImpl.class); 
	protected static ApplicationConstants ACONST = new ApplicationConstants();
	
	/**
	 * Shared by every instance of this class.
	 */
	protected static TemplateUtility tu = new TemplateUtility(); 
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
	 * Rows per page, used only when page is above 0. Defaults to 30.
	 */
	protected int pagesize = 30;
	protected int page;
	protected String mainxml;
	public  String AdduserFilter = "";

	//get and set methods for all variables
	public void setObject(String aObject){
		this.object = aObject;
	}
	
	public String getObject(){
		return this.object;
	}
	public void setFilters(String aFilters){
		this.filters = aFilters;
	}
	
	public String getFilters(){
		return this.filters;
	}
	public void setBqn(String aBqn){
		this.bqn = aBqn;
	}
	
	public String getBqn(){
		return this.bqn;
	}
	
	public void setClientip(String aClientip){
		this.clientip = aClientip;
	}
	
	public String getClientip(){
		return this.clientip;
	}
	public void setPagesize(int aPagesize){
		this.pagesize = aPagesize;
	}
	
	public int getPagesize(){
		return this.pagesize;
	}
	public void setPage(int aPage){
		this.page = aPage;
	}
	
	public int getPage(){
		return this.page;
	}
	
	public void setToken(String aToken){
		this.token = aToken;
	}
	
	public String getToken(){
		return this.token;
	}
	
	public void setUsername(String aUsername){
		this.username = aUsername;
	}
	
	public String getUsername(){
		return this.username;
	}
	
	public void setMainxml(String aMainxml){
		this.mainxml = aMainxml;
	}
	
	public String getMainxml(){
		return this.mainxml;
	}
	
	public void setGroupuser(String aGroupuser){
		this.groupuser = aGroupuser;
	}
	
	public String getGroupuser(){
		return this.groupuser;
	}
	
	public void setSearchdata(String aSearchdata){
		this.searchdata = aSearchdata;
	}
	
	public String getSearchdata(){
		return this.searchdata;
	}
	
	public void setParentobjid(String aParentobjid){
		this.parentobjid = aParentobjid;
	}
	
	public String getParentobjid(){
		return this.parentobjid;
	}
	
	//Select Query
	public TemplateTable doSelect(String column[],String datatype[],String parentfilter){
		String sql ="";
		TemplateQuery query = new TemplateQuery();
		//Register Pre Query Parent in Event Listener
		EventListener.registerPreQueryParent("Adduser",column,datatype);
		//Sets username for simple query
		query.setUserName(this.getUsername());
		//applys filter on parent
		if((tu.isEmptyValue(parentfilter)==true) && (tu.isEmptyValue(this.getParentobjid())==false)){
			// Each of the four combinations of an empty or set parentfilter and parentobjid picks
			// exactly one builder. A set parentobjid selects the row by ObjId; otherwise
			// searchdata goes through getArrayData as the search values. A set parentfilter adds
			// the object filter to either form.
			query.makeTableSelect(this.getObject(), "ObjId", "=", this.getParentobjid(),column,datatype); 
			}else{
				if((tu.isEmptyValue(parentfilter)==true) && (tu.isEmptyValue(this.getParentobjid())==true)){
					query.makeSQL(this.getObject(),  query.getArrayData(this.getSearchdata()),column,datatype);	
				}else{
					if((tu.isEmptyValue(parentfilter)==false) && (tu.isEmptyValue(this.getParentobjid())==false)){
					query.makeTableSelectObjectFilter(this.getObject(), "ObjId", "=", this.getParentobjid(),column,datatype,parentfilter);
					}else{
						if((tu.isEmptyValue(parentfilter)==false) && (tu.isEmptyValue(this.getParentobjid())==true)){
							query.makeObjectFilterSQL(this.getObject(), query.getArrayData(this.getSearchdata()),column,datatype,parentfilter);
						}
					}
				}
		}
		//used for printing queries in logs.
		if(ApplicationConstants.GENERATE_LOG)
			logger.info(query.getQuery());
		
		if(this.getPage()>0){
			// Pages start at 1: page 2 with pagesize 30 gives startrow 30 and 30 rows. A page of 0
			// or below leaves the query unpaged and returns every row.
			int startrow = (this.getPage() - 1) * this.getPagesize();
	    	query.setStartRow(startrow);
	    	query.setNumRows(this.getPagesize());
		}
		//Gets data in the form of table
		maindata = query.getTableResultset();
		//register Post query parent
		EventListener.registerPostQueryParent("Adduser",column,datatype);
		// Each call overwrites maindata with the new result.
		return maindata;
	}
	
	//Select child query
	public TemplateTable doSelectChild(String childname,String relfield,String pid,String column[],String datatype[],String childfilter){
	///creates the object child data
		String sql = "";
		TemplateTable data = new TemplateTable();
		//Creates object of Template query
		TemplateQuery query = new TemplateQuery();
		//Register Pre Query Child 
		EventListener.registerPreQueryChild("Adduser",childname,pid,relfield,column,datatype);
		if(tu.isEmptyValue(childfilter)==true){
			sql = query.makeChildSql(this.getObject(),childname,relfield,pid,column,datatype);
		}else{
			sql = query.makeChildObjectFilterSql(this.getObject(),childname,relfield,pid,column,datatype,childfilter);
		}
	    query.setQuery(sql); 
		data = query.getTableResultset();
	//used for printing queries in logs
		if(ApplicationConstants.GENERATE_LOG)
			logger.info(query.getQuery());
	//Registers event for Post Query Child 	
		if(data.getRowCount()>0){
		// The post-query child event fires only when rows came back, unlike doSelect, whose post
		// event always fires.
		EventListener.registerPostQueryChild("Adduser",childname,pid,relfield,column,datatype);
		}
		return data;	
	}
	
		//Delete Query
	public boolean doDelete(String childtabs[]){
		 //creates object of Template Query Class
		TemplateQuery query = new TemplateQuery();
		//Used to remove actual record of child and parent tables from database
		String sql = query.removeSql("Adduser",this.getParentobjid(),childtabs,this.groupuser);
		/*boolean condition ..check whether query string is empty or not*/
		if(tu.isEmptyValue(sql)==false){
			//apply Object Rule on Parent Pre Delete Event
			tu.applyObjectRuleForDelete("Adduser",2,2,this.getParentobjid());
			//Register Parent Pre Delete Event in Event Listener
			EventListener.registerPreDeleteEvent("Adduser",this.getParentobjid());
			//To set sql Query
			query.setQuery(sql);
			//used for printing queries in logs.
			if(ApplicationConstants.GENERATE_LOG)
				logger.info(query.getQuery());
			/*check if query is successful*/
			if(query.getTableResultset().getRowCount()>0){
				//apply Object Rule on Parent Post Delete Event
				tu.applyObjectRuleForDelete("Adduser",2,1,this.getParentobjid());
				//Register Parent Post Delete in Event Listener
				EventListener.registerPostDeleteEvent("Adduser",this.getParentobjid());
			return true;
			}
		}
		// False covers two cases. In one, removeSql gave empty SQL and no rule or event ran. In
		// the other, the delete gave no result rows after the pre-delete rule and event had
		// already run.
		return false;
	}
	
	//Insert Query
	public boolean doInsert(){
		String 	sql = null;
		String usql = "";
		TemplateQuery query = new TemplateQuery();
		//boolean condition ..check whether xml is empty or not	
			if(tu.isEmptyValue(this.getMainxml())==false){
			 // AddUser2Profile is passed as the third argument of the bulk SQL builder.
			 sql = query.makeBulkSQL(true,this.getMainxml(),"AddUser2Profile",this.getUsername(),this.getGroupuser());
			// Gets Table Data of the record to insert
				maindata = query.getTableData(); 
				//apply Object Rule on Parent Pre Insert Event
			tu.applyObjectRule("Adduser",1,2,maindata);
				
				//Register Parent Pre Insert Event in Event Listener
			EventListener.registerPreInsertEvent("Adduser",maindata);
		
			}
			// A null sql means either mainxml was empty or makeBulkSQL returned null, which the
			// log reports as a duplicate parent. In the second case the pre-insert rule and event
			// have already run.
			if(sql==null){
			if(ApplicationConstants.GENERATE_LOG)
				logger.info(" WARNING: Parent record exists! Duplicate record");
				return false;
			}
		//used for printing queries in logs.
			if(ApplicationConstants.GENERATE_LOG)
				logger.info("parent ObjId="+query.getObjId());
		// The new ObjId is stored before the insert runs, so parentobjid holds it even when
		// doInsert returns false. applyMTMRelation below reads it back from this field.
		this.setParentobjid(query.getObjId());
		// Appends the closing end; to the bulk SQL before it is run.
		sql += "\t\t end;"; 
		query.setQuery(sql);
		//used for printing queries in logs.
		if(ApplicationConstants.GENERATE_LOG)
				logger.info(query.getQuery());
		//Runs the insert query and if it is successful then run rest of the queries
		if(query.getTableResultset().getRowCount()>0){ 
			
			
			/*check whether query string is empty or not*/ 	
			usql = (usql.equals(""))?"":"\n\t begin"+ usql+"\n\t end;";
			/*execute the update query*/
			if(!usql.equals("")){
				tu.executeQuery(usql);
			} 
			//used for printing queries in logs.
			if(ApplicationConstants.GENERATE_LOG)
			  logger.info(usql);
			
			//apply Object Rule on Parent Post Insert Event
			tu.applyObjectRule("Adduser",1,1,maindata);
			//applying Mapping on MTM fields
			tu.applyMTMRelation("Adduser","Adduser",this.getParentobjid());
			//Register Parent Post Insert Event in Event Listener
			EventListener.registerPostInsertEvent("Adduser",maindata);
			// The post-insert rule, MTM mapping and post-insert event run only when the insert
			// returned rows.
			return true; 
		}
		return false;
		
	}
}
