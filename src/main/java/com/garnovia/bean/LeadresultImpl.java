/*
 * Runs select, child select, delete and insert operations for "Leadresult" records through
 * TemplateQuery, and brackets each with EventListener pre- and post-event calls keyed by that
 * name. Setters load request state before any operation runs. doSelect and doDelete depend on
 * object, parentobjid, searchdata, page and pagesize, while doInsert depends on mainxml, username
 * and groupuser. parentobjid links the operations: a non-empty value makes doSelect match on ObjId
 * instead of searching searchdata, doDelete removes by it, and doInsert replaces it with the id of
 * the record it builds.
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

public class LeadresultImpl implements QueryEvent{

	/**
	 * The static logger, constants and utility are shared across all instances, but each instance
	 * keeps its own maindata, which doSelect and doInsert overwrite.
	 */
	protected static Log logger = LogFactory.getLog(LeadresultImpl.class);
        protected static ApplicationConstants ACONST = new ApplicationConstants();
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
	 * Page size, used only when page is above zero; 30 unless set.
	 */
	protected int pagesize=30;
	/**
	 * One-based page; at zero, the default, or below zero, doSelect applies no start row or row
	 * limit.
	 */
	protected int page;
	protected String mainxml;
	public String LeadresultFilter="";


	public LeadresultImpl(){
			
			
		}
		public void setObject(String val) {
			object=val;
		}
		public String getObject() {
			return object;
		}
		public void setFilters(String val) {
			filters=val;
		}
		public String getFilters() {
			return filters;
		}
		public void setBqn(String val) {
			bqn=val;
		}
		public String getBqn() {
			return bqn;
		}
		public void setClientip(String val) {
			clientip=val;
		}
		public String getClientip() {
			return clientip;
		}
		public void setPagesize(int val) {
			pagesize=val;
		}
		public int getPagesize() {
			return pagesize;
		}
		public void setPage(int val) {
			page=val;
		}
		public int getPage() {
			return page;
		}
		public void setToken(String val) {
			token=val;
		}
		public String getToken() {
			return token;
		}
		public void setUsername(String val) {
			username=val;
		}
		public String getUsername() {
			return username;
		}
		public void setMainxml(String val) {
			mainxml=val;
		}
		public String getMainxml() {
			return mainxml;
		}
		public void setGroupuser(String val) {
			groupuser=val;
		}
		public String getGroupuser() {
			return groupuser;
		}
		public void setSearchdata(String val) {
			searchdata=val;
		}
		public String getSearchdata() {
			return searchdata;
		}
		public void setParentobjid(String val) {
			parentobjid=val;
		}
		public String getParentobjid() {
			return parentobjid;
		}
	/**
	 * Chooses among four builders. filterfield decides plain versus object-filter SQL, and
	 * parentobjid decides between a match on ObjId and a search driven by searchdata. The result
	 * set is stored in maindata and returned.
	 */
	public TemplateTable doSelect(String[] samefield, String[] arrtype, String filterfield) {
			String filter="";
			TemplateQuery query = new TemplateQuery();
			EventListener.registerPreQueryParent("Leadresult",samefield,arrtype);
	 			query.setUserName(getUsername());
	 		if (tu.isEmptyValue(filterfield)){
	 			if (!tu.isEmptyValue(getParentobjid())){
	 				query.makeTableSelect(getObject(), "ObjId","=", getParentobjid(), samefield, arrtype);
	 			}else{
	 				query.makeSQL(getObject(), query.getArrayData(getSearchdata()), samefield, arrtype);
	 			}

	 		}else{
	 			if (!tu.isEmptyValue(getParentobjid())){
	 				query.makeTableSelectObjectFilter(getObject(), "ObjId","=", getParentobjid(), samefield, arrtype,filterfield);
	 			}else{
	 				query.makeObjectFilterSQL(getObject(), query.getArrayData(getSearchdata()), samefield, arrtype,filterfield);
	 			}
	 		}

	 		if (ACONST.GENERATE_LOG){logger.info(query.getQuery());}
	 		// Paging goes on after the query is built and before it executes; page 2 with pagesize
	 		// 30 gives startrow (2 - 1) * 30 = 30, taking 30 rows.
	 		if (getPage() > 0){
	 			int startrow =( (getPage() - 1) * getPagesize());
	 			query.setStartRow(startrow);
	 			query.setNumRows(getPagesize());
	 		}
	 		maindata = query.getTableResultset();
	 		EventListener.registerPostQueryParent("Leadresult",samefield,arrtype);
		return maindata;
	}
	/**
	 * Queries child table tlabel through fkey and key, switching to the object-filter builder when
	 * childfilter is non-empty; the returned table is new and maindata is not changed.
	 */
	public TemplateTable doSelectChild(String tlabel, String fkey, String key, String[] childsamefield, String[] childtype, String childfilter) {
		String sql = "";
		TemplateTable data = new TemplateTable();
	 		TemplateQuery query = new TemplateQuery();
	 		EventListener.registerPreQueryChild("Leadresult",tlabel, key, fkey, childsamefield,childtype);
	 		if (tu.isEmptyValue(childfilter)){
	 			sql = query.makeChildSql(getObject(), tlabel, fkey, key, childsamefield,childtype);
	 		}else{
	 			sql = query.makeChildObjectFilterSql(getObject(), tlabel, fkey, key, childsamefield,childtype,childfilter);
	 		}
	 		query.setQuery(sql);
	 		data = query.getTableResultset();
	 		if (ACONST.GENERATE_LOG){logger.info(query.getQuery());}
	 		// The child post-query event fires only if rows were found, whereas doSelect fires its
	 		// post event in every case.
	 		if ((data.getRowCount()) > 0){
	 			EventListener.registerPostQueryChild("Leadresult",tlabel, key, fkey, childsamefield,childtype);
	 		}
		return  data;
	}
	/**
	 * Yields true only when removeSql produces non-empty SQL and executing it returns one or more
	 * rows; any other path returns false. parentobjid must already hold the target id.
	 */
	public boolean doDelete(String[] tlabel) {
	    	TemplateQuery query = new TemplateQuery();

	    	String sql = query.removeSql("Leadresult", getParentobjid(), tlabel,groupuser);
	    	if (!tu.isEmptyValue(sql)){

	    		// Rule and pre-delete event run before execution; the second rule call and
	    		// post-delete event follow only a non-empty result.
	    		tu.applyObjectRuleForDelete("Leadresult", 2, 2, getParentobjid());
	    		EventListener.registerPreDeleteEvent("Leadresult",getParentobjid());
	    		query.setQuery(sql);
	    		if (ACONST.GENERATE_LOG){logger.info(query.getQuery());}
	    		if ((query.getTableResultset().getRowCount()) > 0){
		    		tu.applyObjectRuleForDelete("Leadresult", 2, 1, getParentobjid());
		    		EventListener.registerPostDeleteEvent("Leadresult",getParentobjid());
		    		return true;
	    		}
	    	}
		return false;
	}

	/**
	 * Converts mainxml into bulk SQL and executes it; if rows come back, it runs object rules,
	 * many-to-many relations and the post-insert event and returns true, otherwise false.
	 */
	public boolean doInsert() {
		String sql = null;
		String usql = "" ;
		TemplateQuery query = new TemplateQuery();
			if (!tu.isEmptyValue(getMainxml())){
				sql = query.makeBulkSQL(true, getMainxml(),  "", getUsername(), getGroupuser());
				maindata = query.getTableData();
				tu.applyObjectRule("Leadresult", 1, 2, maindata);
				EventListener.registerPreInsertEvent("Leadresult",maindata);
			}
			// A null sql means either an empty mainxml or a null from makeBulkSQL; both log the
			// same duplicate-record warning and end in false.
			if (sql == null){
				if (ACONST.GENERATE_LOG){logger.info(" WARNING: Parent record exists! Duplicate record");}
			}else{

		 		if (ACONST.GENERATE_LOG){logger.info("parent ObjId="+query.getObjId());}
				// Set before execution so that applyMTMRelation, which reads getParentobjid, gets
				// the new id.
				setParentobjid(query.getObjId());


				// The generated SQL gets a trailing end; appended before execution.
				sql = sql + "\t\t end;";
		 		query.setQuery(sql);
		 		if (ACONST.GENERATE_LOG){logger.info(query.getQuery());}
		 		if ((query.getTableResultset().getRowCount()) > 0){
		 			usql = "".equals(usql) ? "" : "\n\t begin" + usql + "\n\t end;";
		 			if (!"".equals(usql)) tu.executeQuery(usql);
		 			if(ACONST.GENERATE_LOG){logger.info(usql);}
		 			
	    			// These steps follow only when the insert produced rows.
	    			tu.applyObjectRule("Leadresult", 1, 1, maindata);
	    			tu.applyMTMRelation("Leadresult", "Leadresult", getParentobjid());
	    			EventListener.registerPostInsertEvent("Leadresult",maindata);
	    			return true;
		 		}
			}
		return false;
	}

}
