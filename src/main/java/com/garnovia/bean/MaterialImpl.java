/*
 * Loads, deletes and inserts records of the Material object through TemplateQuery, wrapping each
 * database action in pre-stage and post-stage rule and event calls. A caller first fills the bean
 * through its setters (object, username, parentobjid, searchdata, page settings, mainxml) and then
 * calls doSelect, doSelectChild, doDelete or doInsert. parentobjid is shared state: doSelect uses
 * it to pick a single record, doDelete uses it to name the record to remove, and doInsert
 * overwrites it with the new ObjId. maindata keeps the rows of the last select or insert.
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

/*****************************************************************
	Template code for Object Material.
	Connects Object data to the client: select, child select,
	hard delete and insert.
*******************************************************************/
public class MaterialImpl implements QueryEvent {

	/**
	 * Static, so every instance shares these; tu runs the object rules, MTM relations and extra
	 * statements in doDelete and doInsert.
	 */
	protected static Log logger = LogFactory.getLog(MaterialImpl.class);
	protected static ApplicationConstants ACONST = new ApplicationConstants();
	protected static TemplateUtility tu = new TemplateUtility();

	/**
	 * Holds the rows of the last doSelect, or the parsed parent rows of doInsert, which the rule
	 * and event calls in that method then receive.
	 */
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
	 * Rows per page, default 30; used only when page is above zero.
	 */
	protected int pagesize =30;
	/**
	 * One-based page number; the default 0 turns paging off, so the whole result is fetched.
	 */
	protected int page;
	protected String mainxml;

	public void setObject(String object){
		this.object = object;
	}
	
	public java.lang.String getObject(){
		return object;
	}
	
	public void setFilters(String filters){
		this.filters = filters;
	}
	
	public java.lang.String getFilters(){
		return filters;
	}
	
	public void setBqn(String bqn){
		this.bqn = bqn;
	}
	
	public java.lang.String getBqn(){
		return bqn;
	}
	
	public void setClientip(String clientip){
		this.clientip = clientip;
	}
	
	public java.lang.String getClientip(){
		return clientip;
	}
	
	public void setPagesize (int pagesize){
		this.pagesize = pagesize;
	}
	
	public int getPagesize (){
		return pagesize;
	}
	
	public void setPage (int page){
		this.page = page;
	}

	public int getPage (){
		return page;
	}
	
	
	public void setToken(String token) {
		this.token = token;
	}

	public java.lang.String getToken() {
		return token;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}

	public java.lang.String getUsername() {
		return username;
	}
	public void setMainxml(String mainxml) {
		this.mainxml = mainxml;
	}

	public java.lang.String getMainxml() {
		return mainxml;
	}
	
	public void setGroupuser(String groupuser) {
		this.groupuser = groupuser;
	}

	public java.lang.String getGroupuser() {
		return groupuser;
	}
	
	public void setSearchdata(String searchdata) {
		this.searchdata = searchdata;
	}

	public java.lang.String getSearchdata() {
		return searchdata;
	}
	
	public void setParentobjid(String parentobjid) {
		this.parentobjid = parentobjid;
	}

	public java.lang.String getParentobjid() {
		return parentobjid;
	}	
	
	public String MaterialFilter = "";
	
	/* Select*/
	public TemplateTable doSelect(String[] column, String[] datatype, String parentfilter) {
		//Create instance
		String sql = "";
		// One of four builders is chosen. A non-empty parentobjid selects the record by ObjId
		// equality; otherwise searchdata is turned into an array for a search. A non-empty
		// parentfilter switches either case to its object-filter variant. The builders' return
		// values are not kept, and the query is read back from the TemplateQuery later.
		TemplateQuery query = new TemplateQuery();
		EventListener.registerPreQueryParent("Material", column, datatype);
		query.setUserName(this.getUsername());	
		if(TemplateUtility.isEmptyValue(parentfilter)) {
			if(!TemplateUtility.isEmptyValue(this.getParentobjid())) {
				query.makeTableSelect(this.getObject(), "ObjId", "=", this.getParentobjid(), column, datatype);
			}
			else {
				query.makeSQL(this.getObject(), query.getArrayData(this.getSearchdata()), column, datatype);
			}
		}
		else {
			if(!TemplateUtility.isEmptyValue(this.getParentobjid())) {
				query.makeTableSelectObjectFilter(this.getObject(), "ObjId", "=", this.getParentobjid(), column, datatype, parentfilter);
			}
			else {
				query.makeObjectFilterSQL(this.getObject(), query.getArrayData(this.getSearchdata()), column, datatype, parentfilter);
			}
		}
		if(ApplicationConstants.GENERATE_LOG) {
			logger.info(query.getQuery());
		}
		
		//Paging
		if(this.getPage() > 0) {
			//Determine starting row
			int startrow = (this.getPage() - 1) * this.getPagesize();
			// Example: page 3 with pagesize 30 gives startrow 60 and 30 rows, which are rows 61 to
			// 90 counting from one. Paging must be set before getTableResultset below, which runs
			// the query.
			query.setStartRow(startrow);
			//Number of rows to return
			query.setNumRows(this.getPagesize());			
		}		
		
		
		// Get result set
		maindata = query.getTableResultset();	
		//Post select events
		EventListener.registerPostQueryParent("Material", column, datatype);
		// The same table is stored in maindata and returned.
		return maindata;
	}
	
	
	// Query child
	public TemplateTable doSelectChild(String childname, String relfield, String pid, 
											String[] column, String[] datatype, String childfilter) {
		//Create instance
		String sql = "";
		TemplateTable data = new TemplateTable();
		TemplateQuery query = new TemplateQuery();
		EventListener.registerPreQueryChild("Material", childname, pid, relfield, column, datatype);
		// The child query is built from the object name, childname, relfield and the pid argument,
		// not from parentobjid. A non-empty childfilter picks the object-filter variant.
		if(TemplateUtility.isEmptyValue(childfilter)) {
			sql = query.makeChildSql(this.getObject(), childname, relfield, pid, column, datatype);
		}
		else {
			sql = query.makeChildObjectFilterSql(this.getObject(), childname, relfield, pid, column, datatype, childfilter);
		}
		query.setQuery(sql);
		data = query.getTableResultset();
		if(ApplicationConstants.GENERATE_LOG) {
			logger.info(query.getQuery());
		}
		// The post-query child event fires only when rows came back. An empty table is returned
		// without it.
		if(data.getRowCount() > 0) {
			EventListener.registerPostQueryChild("Material", childname, pid, relfield, column, datatype);
		}
		return data;
	}
	
	
	// Hard delete
	public boolean doDelete(String[] childtabs) {
		TemplateQuery query = new TemplateQuery();
		// removeSql builds the statement from parentobjid, childtabs and groupuser. An empty
		// result returns false before any rule or event runs.
		String sql = query.removeSql("Material", this.getParentobjid(), childtabs, groupuser);
		if(!TemplateUtility.isEmptyValue(sql)) {
			// Delete rule, pre stage
			tu.applyObjectRuleForDelete("Material", 2, 2, this.getParentobjid());
			//Hard Delete Pre processing
			EventListener.registerPreDeleteEvent("Material", this.getParentobjid());
			query.setQuery(sql);
			if(ApplicationConstants.GENERATE_LOG) {
				logger.info(query.getQuery());
			}
			// Success means the result set has at least one row. Otherwise false is returned after
			// the pre-stage rule and event have already run.
			if(query.getTableResultset().getRowCount() > 0) {
				// Delete rule, post stage
				tu.applyObjectRuleForDelete("Material", 2, 1, this.getParentobjid());
				//Hard Delete Post processing
				EventListener.registerPostDeleteEvent("Material", this.getParentobjid());
				return true;
			}
		}
		return false; 
		
	}

	
	// Insert
	public boolean doInsert() {
		//Create instance
		String sql = null;
		String usql ="";
		TemplateQuery query = new TemplateQuery();
		//Build parent insert from the main xml
		if (!TemplateUtility.isEmptyValue(this.getMainxml())) {
			// Builds the parent insert from mainxml with an empty relation name. The parsed rows
			// are then read into maindata so the pre-stage rule and event see them.
			sql = query.makeBulkSQL(true, this.getMainxml(), "", this.getUsername(), this.getGroupuser());
			maindata = query.getTableData();
			// Insert rule, pre stage
			tu.applyObjectRule("Material", 1, 2, maindata);
			EventListener.registerPreInsertEvent("Material", maindata);
		}
		//Parent table dml exception
		if (sql == null) {
			// sql also stays null when mainxml is empty, so a call without XML takes this path and
			// returns false as well.
			if(ApplicationConstants.GENERATE_LOG) {
				logger.info(" WARNING: Parent record exists! Duplicate record");
			}
			return false;
		}			
		//Parent objid for preparation of child tables
		if(ApplicationConstants.GENERATE_LOG) {
			logger.info("parent ObjId=" + query.getObjId());
		}
		// The new ObjId replaces parentobjid, so the MTM relation below and later calls on this
		// instance target the inserted record.
		this.setParentobjid(query.getObjId());

		
		
		//Close the PL/SQL block
		sql += "\t\t end;" ;
		// The closing end is appended last so the whole insert reaches the database as one
		// statement.
		query.setQuery(sql);
		if(ApplicationConstants.GENERATE_LOG) {
			logger.info(query.getQuery());
		}
		// The post-stage rule, MTM relation and post-insert event run only when the executed block
		// returned at least one row.
		if(query.getTableResultset().getRowCount() > 0) {
			//Update return of pl/sql with childs
			usql = (usql.equals(""))?"":"\n\t begin" + usql + "\n\t end;";
			// Nothing is appended to usql in this class, so it stays empty and no extra statement
			// is executed.
			if(!usql.equals("")) {
				tu.executeQuery(usql);
			}
			if(ApplicationConstants.GENERATE_LOG) {
				logger.info(usql);
			}
			// Insert rule, post stage
			tu.applyObjectRule("Material", 1, 1, maindata);
			//Create Many-to-Many MTM Relationship for any BQN that are declared for this object
			tu.applyMTMRelation("Material", "Material", this.getParentobjid());
			EventListener.registerPostInsertEvent("Material", maindata);
			return true;
		}
		return false;
		
	}


}
