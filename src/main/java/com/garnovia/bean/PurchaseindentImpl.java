/*
 * Runs the select, child-select, delete and insert operations for the "Purchaseindent" object
 * through TemplateQuery, wrapping each in EventListener pre and post hooks and, for delete and
 * insert, TemplateUtility object rules. Callers first fill request state (object, parent id,
 * search data, page, user, main XML) through the setters, and the operations read it back through
 * the getters. doSelect and doInsert store their table in maindata, and doInsert also replaces
 * parentobjid with the new ObjId, so an instance carries state from one call to the next.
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

public class PurchaseindentImpl implements QueryEvent {
    protected static Log logger=LogFactory.getLog(PurchaseindentImpl.class);
	protected static ApplicationConstants ACONST=new ApplicationConstants();
	protected static TemplateUtility tu=new TemplateUtility();
	/**
	 * Holds the last doSelect result or the rows parsed by doInsert, and is replaced on each such
	 * call.
	 */
	protected TemplateTable maindata=new TemplateTable();
		
	
	protected String searchdata,object,parentobjid,filters,bqn,username,groupuser,token,clientip;
	/**
	 * pagesize defaults to 30; a page of 0 or less turns paging off in doSelect.
	 */
	protected int pagesize=30,page;
	protected String mainxml;
public String  PurchaseindentFilter="";	
  
	
	public PurchaseindentImpl(){
	}
	public void    setObject(String obj){
		object=obj;
	}
	public String  getObject(){
		return object;
	}
	public void  setFilters(String tfilters){
		filters=tfilters;
	}
	public String  getFilters(){
		return filters;
	}
	public void    setBqn(String obj){
		bqn=obj;
	}
	public String  getBqn(){
		return bqn;
	}
	public void    setClientip(String obj){
		clientip=obj;
	}
	public String  getClientip(){
		return clientip;
	}

	public void    setPagesize(int page){
		pagesize=page;
	}
	public int     getPagesize(){
		return pagesize;
	}

	public void    setPage(int page){
		this.page=page;
	}
	public int     getPage(){
		return page;
	}


	public void    setToken(String obj){
		token=obj;
	}
	public String  getToken(){
		return token;
	}

	public void    setUsername(String uname){
		username=uname;
	}
	public String  getUsername(){
		return username;
	}

	public void    setMainxml(String obj){
		mainxml=obj;
	}
	public String  getMainxml(){
		return mainxml;
	}

	public void    setGroupuser(String obj){
		groupuser=obj;
	}
	public String  getGroupuser(){
		return groupuser;
	}

	public void    setSearchdata(String obj){
		searchdata=obj;
	}
	public String  getSearchdata(){
		return searchdata;
	}
	public void    setParentobjid(String uname){
		parentobjid=uname;
	}
	public String  getParentobjid(){
		return parentobjid;
	}

	
	/**
	 * Picks one of four query builders: a non-empty parent id selects by ObjId equality, otherwise
	 * the search data is split into an array, and a non-empty parentfilter switches to the
	 * filtered variant of either.
	 */
	public TemplateTable doSelect(String []columns,String []datatypes,String parentfilter){
		String sql="";
		TemplateQuery 	tq=new TemplateQuery();
		EventListener.registerPreQueryParent("Purchaseindent",columns,datatypes);
		tq.setUserName(getUsername());
		if(tu.isEmptyValue(parentfilter))
			if(!tu.isEmptyValue(getParentobjid()))
				tq.makeTableSelect(getObject(),"ObjId","=",getParentobjid(),columns,datatypes);
			else
				tq.makeSQL(getObject(),tq.getArrayData(getSearchdata()),columns,datatypes);
		else
			if(!tu.isEmptyValue(getParentobjid()))
				tq.makeTableSelectObjectFilter(getObject(),"ObjId","=",getParentobjid(),columns,datatypes,parentfilter);
			else
				tq.makeObjectFilterSQL(getObject(),tq.getArrayData(getSearchdata()),columns,datatypes,parentfilter);
		
		if(ACONST.GENERATE_LOG) logger.info(tq.getQuery());
		// Pages are 1-based; for example, page 3 with pagesize 30 gives startrow 60 and fetches at
		// most 30 rows.
		if(getPage()>0){
			int startrow=(getPage()-1)*getPagesize();
			tq.setStartRow(startrow);
			tq.setNumRows(getPagesize());
		}
		// The result is kept in maindata as well as returned.
		maindata=tq.getTableResultset();
		EventListener.registerPostQueryParent("Purchaseindent",columns,datatypes);
		return maindata;
	}
	/**
	 * Builds child SQL from the child object, key column and parent id, adding childfilter only
	 * when it is non-empty.
	 */
	public TemplateTable doSelectChild(String childobject,String primekey,String parentid,String [] columns,String [] datatypes,String childfilter){
		String sql="";
		TemplateTable data=new TemplateTable();
		TemplateQuery tq=new TemplateQuery();
		EventListener.registerPreQueryChild("Purchaseindent",childobject,parentid,primekey,columns,datatypes);

		if(tu.isEmptyValue(childfilter))
			sql=tq.makeChildSql(getObject(),childobject,primekey,parentid,columns,datatypes);
		else
			sql=tq.makeChildObjectFilterSql(getObject(),childobject,primekey,parentid,columns,datatypes,childfilter);

		tq.setQuery(sql);
		data=tq.getTableResultset();
		if(ACONST.GENERATE_LOG) logger.info(tq.getQuery());
		// The post-query hook fires only when at least one child row came back.
		if(data.getRowCount()>0)
		EventListener.registerPostQueryChild("Purchaseindent",childobject,parentid,primekey,columns,datatypes);
		return data;
	}
	/**
	 * Returns false without applying rules or firing events when removeSql yields an empty
	 * statement. Success means the delete query returned rows, and only then do the after-delete
	 * rule and post event run.
	 */
	public boolean doDelete(String []childtabs){
		TemplateQuery tq=new TemplateQuery();
		String ssql=tq.removeSql("Purchaseindent",getParentobjid(),childtabs,groupuser);
		if(!tu.isEmptyValue(ssql)){
			tu.applyObjectRuleForDelete("Purchaseindent",2,2,getParentobjid());
			EventListener.registerPreDeleteEvent("Purchaseindent",getParentobjid());
			tq.setQuery(ssql);
			if(ACONST.GENERATE_LOG) logger.info(tq.getQuery());
			if(	tq.getTableResultset().getRowCount()>0){
				tu.applyObjectRuleForDelete("Purchaseindent",2,1,getParentobjid());
				EventListener.registerPostDeleteEvent("Purchaseindent",getParentobjid());
				return true;
			}
		}
		return false;
	}
	/*
		This method requires table xml, parse xml and moved to into table 
	*/
	public boolean doInsert(){
		// Stays null when main XML is empty or makeBulkSQL returns null; both cases reach the
		// duplicate warning below and return false.
		String ssql=null;
		String usql="";
		TemplateQuery tq=new TemplateQuery();
		if(!tu.isEmptyValue(getMainxml())){ 
			ssql=tq.makeBulkSQL(true,getMainxml(),"",getUsername(),getGroupuser());
			maindata=tq.getTableData();
			tu.applyObjectRule("Purchaseindent",1,2,maindata);
			EventListener.registerPreInsertEvent("Purchaseindent",maindata);
			
			}
		if(ssql==null) {
			if(ACONST.GENERATE_LOG) logger.info(" WARNING: Parent record exists! Duplicate record");
			return false;
		}
		if(ACONST.GENERATE_LOG) logger.info("parent ObjId="+tq.getObjId());
		// Set before execution so the many-to-many relation step further down uses the newly
		// created ObjId.
		setParentobjid(tq.getObjId());
		// Closes the SQL block produced by makeBulkSQL before it is run.
		ssql=ssql+"\t\t end;";
		tq.setQuery(ssql);
		if(ACONST.GENERATE_LOG) logger.info(tq.getQuery());
		if(	tq.getTableResultset().getRowCount()>0){
			usql=usql.equals("")?"":"\n\t begin"+usql+"\n\t end;";
			if(!usql.equals(""))
				tu.executeQuery(usql);
			if(ACONST.GENERATE_LOG) logger.info(usql);
			// After-insert rules, relations and the post event run only when the insert query
			// returned rows.
			tu.applyObjectRule("Purchaseindent",1,1,maindata);
			tu.applyMTMRelation("Purchaseindent","Purchaseindent",getParentobjid());
			EventListener.registerPostInsertEvent("Purchaseindent",maindata);
			return true;
		}
		return false;
	}
}
