/*
 * Performs the same query cycle as the Servicepart bean, but for Servicepartcost records, tagging
 * every rule and EventListener call with that name. Callers set object, username, parentobjid,
 * searchdata, mainxml, page, pagesize and groupuser before calling an operation, since each
 * operation reads those fields. doInsert writes the new ObjId into parentobjid and overwrites
 * maindata. doSelect also overwrites maindata, so the instance carries state from one call to the
 * next.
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

public class ServicepartcostImpl implements QueryEvent {
protected static Log logger = LogFactory.getLog(ServicepartcostImpl.class);
	protected static ApplicationConstants ACONST = new ApplicationConstants();
	protected static TemplateUtility tu = new TemplateUtility();

	/**
	 * Holds the rows from the last doSelect or the parsed data from the last doInsert.
	 */
	protected TemplateTable maindata = new TemplateTable();
	protected String searchdata;
	protected String object;
	/**
	 * When non-empty, doSelect returns only the record with this ObjId, and doDelete deletes it.
	 */
	protected String parentobjid;
	protected String filters; 
	protected String bqn;
	protected String username;
	protected String groupuser;
	protected String token;
	protected String clientip;
	/**
	 * Rows per page. Ignored unless page is above zero.
	 */
	protected int pagesize = 30;
	/**
	 * Page numbering starts at 1. A value of 0 or below fetches all matching rows.
	 */
	protected int page;
	protected String mainxml; 

	public void setObject(String c) { this.object =c;}
	public String getObject() { return this.object; }

	public void setFilters(String c) { this.filters =c;}
	public String getFilters() { return this.filters; }

	public void setBqn(String c) { this.bqn =c;}
	public String getBqn() { return this.bqn; }

	public void setClientip(String c) { this.clientip =c;}
	public String getClientip() { return this.clientip; }

	public void setPagesize(int c) { this.pagesize =c;}
	public int getPagesize() { return this.pagesize; }

	public void setPage(int c) { this.page =c;}
	public int getPage() { return this.page; }

	public void setToken(String c) { this.token =c;}
	public String getToken() { return this.token; }

	public void setUsername(String c) { this.username =c;}
	public String getUsername() { return this.username; }

	public void setMainxml(String c) { this.mainxml =c;}
	public String getMainxml() { return this.mainxml; }

	public void setGroupuser(String c) { this.groupuser =c;}
	public String getGroupuser() { return this.groupuser; }


public void setSearchdata(String c) { this.searchdata =c;}
	public String getSearchdata() { return this.searchdata; }
	
	public void setParentobjid(String s) { this.parentobjid =s;}
	public String getParentobjid() { return this.parentobjid; }
	
	
	public String ServicepartcostFilter = "";
	
	
	/**
	 * Chooses the query from two tests: whether parentfilter is empty and whether parentobjid is
	 * set. A set parentobjid means a direct ObjId match, otherwise searchdata drives the search. A
	 * non-empty parentfilter switches to the object-filter forms. The result becomes maindata and
	 * is returned.
	 */
	public TemplateTable doSelect( String[] column, String[] datatype ,String parentfilter)
	{
		String sql ="";
		TemplateQuery query = new TemplateQuery();
				
		EventListener.registerPreQueryParent("Servicepartcost",column,datatype);
		query.setUserName(getUsername());
		if(tu.isEmptyValue(parentfilter))
		{
			if(!tu.isEmptyValue(getParentobjid()))
			{
				query.makeTableSelect( getObject(),"ObjId", "=", getParentobjid(), column, datatype);
			}
			else
			{
				query.makeSQL(getObject(), query.getArrayData(getSearchdata()), column, datatype);
			}
		}
		else
		{
			if(!tu.isEmptyValue(getParentobjid()))
			{
				query.makeTableSelectObjectFilter( getObject(),"ObjId", "=", getParentobjid(), column, datatype,parentfilter);
			}
			else
			{
				query.makeObjectFilterSQL(getObject(), query.getArrayData(getSearchdata()), column, datatype,parentfilter);
			}
		}
		if(ACONST.GENERATE_LOG)
			logger.info( query.getQuery());
		
		if(getPage()>0)
		{
			// For example, page 1 with pagesize 30 starts at row 0 and page 4 starts at row 90.
			int startrow = (getPage()-1)*getPagesize();
			query.setStartRow(startrow);
			query.setNumRows(getPagesize());
		}
		
		maindata =query.getTableResultset(); 
		
		EventListener.registerPostQueryParent("Servicepartcost",column,datatype);
		return maindata;
	}

	
		
	/**
	 * Fetches childname rows whose relfield matches pid, choosing the filtered SQL when
	 * childfilter is non-empty. An empty result still fires the pre event but skips the post
	 * event.
	 */
	public TemplateTable doSelectChild(String childname, String relfield, String pid, String[] column, String[] datatype,String childfilter )
	{
		String sql ="";
		TemplateTable data = new TemplateTable();
		TemplateQuery query = new TemplateQuery();
		
		EventListener.registerPreQueryChild("Servicepartcost",childname, pid,relfield,column, datatype);
		
		if(tu.isEmptyValue(childfilter))
		{
			sql= query.makeChildSql(getObject(), childname, relfield,pid,column, datatype);
		}
		else
		{
			sql= query.makeChildObjectFilterSql(getObject(), childname, relfield,pid,column, datatype,childfilter);
		}
			
		query.setQuery(sql);		
		data = query.getTableResultset();
		if(ACONST.GENERATE_LOG)
			logger.info( query.getQuery());
		
		if(data.getRowCount()>0)
			EventListener.registerPostQueryChild("Servicepartcost",childname, pid,relfield,column, datatype);
		
		return data;
	}
	
	/**
	 * Deletes the parentobjid record and the given child tables. Returns false when removeSql
	 * yields an empty statement or execution returns no rows, and in those cases the post rules
	 * and post event do not run.
	 */
	public boolean doDelete(String [] childtabs) 
	{
		TemplateQuery query = new TemplateQuery();
		String sql = query.removeSql("Servicepartcost", getParentobjid(), childtabs,groupuser);
		if(!tu.isEmptyValue(sql))
		{
			// Called before execution with the record still present, then again after success with
			// a different third argument.
			tu.applyObjectRuleForDelete("Servicepartcost",2, 2, getParentobjid());  
			EventListener.registerPreDeleteEvent("Servicepartcost",getParentobjid());  
			query.setQuery(sql);
			if(ACONST.GENERATE_LOG)
				logger.info( query.getQuery());
			TemplateTable t = query.getTableResultset();
			if(t.getRowCount() > 0)
			{
				tu.applyObjectRuleForDelete("Servicepartcost",2, 1, getParentobjid()); 
				EventListener.registerPostDeleteEvent("Servicepartcost",getParentobjid()); 
				return true; //success
			}
		}
		return false;
	}
	
		/**
		 * Turns mainxml into a statement plus table data, runs the rules and pre event, then
		 * executes. Only a non-empty result triggers the post rules, the relation step and the
		 * post event before true is returned.
		 */
		public boolean doInsert() 
	{
		String sql=null;
		String usql = "";
		TemplateQuery query = new TemplateQuery();
		
			
		if(!tu.isEmptyValue(getMainxml()))
		{
			sql = query.makeBulkSQL(true,  getMainxml(), "",getUsername(),getGroupuser());
			maindata= query.getTableData();
			tu.applyObjectRule("Servicepartcost", 1, 2, maindata);
			EventListener.registerPreInsertEvent("Servicepartcost",maindata);
		}	

		// sql is still null when mainxml was empty or makeBulkSQL returned null, and the method
		// then returns false without running anything.
		if(sql==null) {
			if(ACONST.GENERATE_LOG)
				logger.info(" WARNING: Parent record exists! Duplicate record");
			return false;
		}
		
		if(ACONST.GENERATE_LOG)
			logger.info("parent ObjId="+query.getObjId());
		
		// Stored before the statement runs, so the relation step and later calls see the new ObjId
		// even if execution returns no rows.
		setParentobjid(query.getObjId()); // Update value of parent objid
		sql += "\t\t end;";	
		query.setQuery(sql);
		if(ACONST.GENERATE_LOG)
			logger.info( query.getQuery());
		
		TemplateTable t = query.getTableResultset();
		if(t.getRowCount() > 0)
		{
			usql = (usql.equals("") ? "": "\n\t begin"+usql+"\n\t end;"); 
			if(!("").equals(usql))
			{
				tu.executeQuery(usql);
			}
			if(ACONST.GENERATE_LOG)
				logger.info( usql);
			
			tu.applyObjectRule("Servicepartcost", 1, 1, maindata);
			tu.applyMTMRelation("Servicepartcost","Servicepartcost",getParentobjid());
			EventListener.registerPostInsertEvent("Servicepartcost",maindata);
			return true;
		}
		return false;
	}
	
		
	

}
