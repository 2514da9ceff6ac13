/*
 * Provides read, delete and insert operations for Projectlead records, with LeadContact and
 * LeadJobs as optional child rows on insert. Every operation builds SQL through a fresh
 * TemplateQuery and brackets it with EventListener pre and post notifications and TemplateUtility
 * object rules. Callers set properties such as object, parentobjid, searchdata, page and the XML
 * payloads, then call one do-method. parentobjid and maindata stay on the instance across calls.
 * An insert first runs the parent and child SQL as one statement; only on success does it run the
 * collected copyParentBQN2Child statements.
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

public class ProjectleadImpl implements QueryEvent {
	protected static Log logger = LogFactory.getLog(ProjectleadImpl.class);
	/**
	 * Shared across instances; GENERATE_LOG decides whether every built query is logged.
	 */
	protected static ApplicationConstants ACONST = new ApplicationConstants();
	protected static TemplateUtility tu = new TemplateUtility();
	/**
	 * Last parent rows: doSelect stores the page it fetched, and doInsert replaces it with the
	 * rows parsed from mainxml for the post-insert rule and event.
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
	 * Used only when page is above zero; with the default page of 0 the whole result is fetched.
	 */
	protected int pagesize = 30;
	protected int page;
	protected String mainxml;
	protected String leadcontactxml;
	protected String leadcontactdeleteid;
	protected String leadjobsxml;
	protected String leadjobsdeleteid;
	/**
	 * Both child tables start empty so doInsert can pass them to post-insert rules and events even
	 * when their XML was not supplied.
	 */
	protected TemplateTable leadcontactdata = new TemplateTable();
	protected TemplateTable leadjobsdata = new TemplateTable();
	public String ProjectleadFilter = "" +
		"projectlead.listdate listdate@projectlead," +
		"bidrequest@bidrequest.objid=projectlead.objid order by projectlead.listdate desc";
	public String LeadcontactFilter = "";
	public String LeadjobsFilter = "";
	
	public void setObject(String object) {
			this.object = object;
	}

	public String getObject() {
		return object;
	}
	
	public void setFilters(String filters) {
		this.filters = filters;
	}

	public String getFilters() {
		return filters;
	}

	public void setBqn(String bqn) {
		this.bqn = bqn;
	}

	public String getBqn() {
		return bqn;
	}
	
	
	public void setClientip(String clientip) {
		this.clientip = clientip;
	}

	public String getClientip() {
		return clientip;
	}
	
	public void setPagesize(int pagesize) {
		this.pagesize = pagesize;
	}

	public int getPagesize() {
		return pagesize;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getPage() {
		return page;
	}
	
	public void setToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}	

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	public void setMainxml(String mainxml) {
		this.mainxml = mainxml;
	}

	public String getMainxml() {
		return mainxml;
	}

	public void setGroupuser(String groupuser) {
		this.groupuser = groupuser;
	}

	public String getGroupuser() {
		return groupuser;
	}

	public void setSearchdata(String searchdata) {
		this.searchdata = searchdata;
	}

	public String getSearchdata() {
		return searchdata;
	}
	
	public void setParentobjid(String parentobjid) {
		this.parentobjid = parentobjid;
	}

	public String getParentobjid() {
		return parentobjid;
	}

	public String getLeadcontactxml() {
		return leadcontactxml;
	}

	public void setLeadcontactxml(String leadcontactxml) {
		this.leadcontactxml = leadcontactxml;
	}
		
	public String getLeadcontactdeleteid() {
		return leadcontactdeleteid;
	}

	public void setLeadcontactdeleteid(String leadcontactdeleteid) {
		this.leadcontactdeleteid = leadcontactdeleteid;
	}
		
	public String getLeadjobsxml() {
		return leadjobsxml;
	}

	public void setLeadjobsxml(String leadjobsxml) {
		this.leadjobsxml = leadjobsxml;
	}
		
	public String getLeadjobsdeleteid() {
		return leadjobsdeleteid;
	}

	public void setLeadjobsdeleteid(String leadjobsdeleteid) {
		this.leadjobsdeleteid = leadjobsdeleteid;
	}
		
	/**
	 * Four query paths: parentfilter chooses plain or ObjectFilter builders, and parentobjid
	 * chooses a lookup of the single ObjId over a search built from searchdata by getArrayData.
	 */
	public TemplateTable doSelect(String[] column, String[] datatype, String parentfilter) {
	    String sql   = "";
	    TemplateQuery query = new TemplateQuery();
	    EventListener.registerPreQueryParent("Projectlead", column, datatype);
	    query.setUserName(getUsername());
	    if (tu.isEmptyValue(parentfilter)) {
	    	if (!tu.isEmptyValue(getParentobjid())) {
	    		query.makeTableSelect(getObject(), "ObjId", "=", getParentobjid(), column, datatype);
	    	}else {
	    		query.makeSQL(getObject(), query.getArrayData(getSearchdata()), column, datatype);
	    	}
	    }else {
	    	if (!tu.isEmptyValue(getParentobjid())) {
	    		query.makeTableSelectObjectFilter(getObject(), "ObjId", "=", getParentobjid(), column, datatype, parentfilter);
	    	}else {
	    		query.makeObjectFilterSQL(getObject(), query.getArrayData(getSearchdata()), column, datatype, parentfilter);
	    	}
	    }
	    if (ACONST.GENERATE_LOG) {
	    	logger.info(query.getQuery());
	    }
	  	if (getPage() > 0) {
		    // startrow is zero-based from a 1-based page: page 2 with pagesize 30 starts at row 30
		    // and reads 30 rows.
		    int startrow = (getPage() - 1) * getPagesize();
		  	query.setStartRow(startrow);
		 	query.setNumRows(getPagesize());
	  	}
	  	maindata = query.getTableResultset();
	  	EventListener.registerPostQueryParent("Projectlead", column, datatype);
	  	return maindata;
	}

	/**
	 * Fetches childname rows whose relfield matches pid, using the filtered builder only when
	 * childfilter is non-empty.
	 */
	public TemplateTable doSelectChild(String childname, String relfield, String pid, String[] column, String[] datatype, String childfilter) {
        String                    sql   = "";
        TemplateTable           data  = new TemplateTable();
        TemplateQuery query = new TemplateQuery();
        EventListener.registerPreQueryChild("Projectlead", childname, pid, relfield, column, datatype);
        if (tu.isEmptyValue(childfilter)) {
            sql = query.makeChildSql(getObject(), childname, relfield, pid, column, datatype);
        }else {
            sql = query.makeChildObjectFilterSql(getObject(), childname, relfield, pid, column, datatype, childfilter);
        }
        query.setQuery(sql);
        data = query.getTableResultset();
        if (ACONST.GENERATE_LOG) {
        	logger.info(query.getQuery());
		}
        // Listeners get the post-query event only for a non-empty result, although the pre-query
        // event always fired.
        if (data.getRowCount()>0) EventListener.registerPostQueryChild("Projectlead", childname, pid, relfield, column, datatype);
        return data;
	}	

	/**
	 * Removes the record held in parentobjid, handing childtabs and groupuser to removeSql. An
	 * empty statement means false with no rule or event run.
	 */
	public boolean doDelete(String[] childtabs) {
	    TemplateQuery query = new TemplateQuery();
	    
	    String sql   = query.removeSql("Projectlead", getParentobjid(),childtabs,groupuser);
	    if (!tu.isEmptyValue(sql)) {
	    	tu.applyObjectRuleForDelete("Projectlead", 2, 2, getParentobjid());
			EventListener.registerPreDeleteEvent("Projectlead", getParentobjid());
			
			query.setQuery(sql);
			if (ACONST.GENERATE_LOG) {
				logger.info(query.getQuery());
			}
			// Success means the executed statement returned at least one row; the post-delete rule
			// and event run only in that case.
			if (query.getTableResultset().getRowCount() > 0) {
				tu.applyObjectRuleForDelete("Projectlead", 2, 1, getParentobjid());
				EventListener.registerPostDeleteEvent("Projectlead", getParentobjid());
				return true;
			}else {
				return false;
			}
		}else {
			return false;
		}	
	}
	
	/**
	 * Inserts the parent and any child rows and reports true only if the combined statement
	 * returns at least one row; parentobjid ends up holding the new ObjId.
	 */
	public boolean doInsert() {
		String sql  = null;
		String usql = "";
	    TemplateQuery query = new TemplateQuery();
	    if (!tu.isEmptyValue(getMainxml())) {
	    	sql	 = query.makeBulkSQL(true, getMainxml(), "",getUsername(),getGroupuser());
	    	maindata = query.getTableData();
			tu.applyObjectRule("Projectlead", 1, 2, maindata);
			EventListener.registerPreInsertEvent("Projectlead", maindata);
		}

	    // Reached with null when mainxml was empty or makeBulkSQL gave null; both return false
	    // with the duplicate warning and no child processing.
	    if (sql==null) {
	    	if (ACONST.GENERATE_LOG) {
				logger.info(" WARNING: Parent record exists! Duplicate record");
			}
	    	return false;
	    }
	    if (ACONST.GENERATE_LOG) {
			logger.info("parent ObjId=" + query.getObjId());
		}
		// Set before the children are handled, since copyParentBQN2Child and applyMTMRelation
		// below read parentobjid.
		setParentobjid(query.getObjId());

	    if (!tu.isEmptyValue(getLeadcontactxml())) {
            // Appended to the parent SQL so it executes in the same statement; the table data is
            // read at once because the next makeBulkSQL call reuses this query object.
            sql	  = sql + query.makeBulkSQL(false, getLeadcontactxml(), "LeadContact2ProjectLead",getUsername(),getGroupuser());
            leadcontactdata = query.getTableData();
			tu.applyObjectRule("Leadcontact", 1, 2, leadcontactdata);
			EventListener.registerPreInsertEvent("LeadContact", leadcontactdata);
            // Deferred: the copy statement is only gathered into usql and executed after the main
            // insert succeeds.
            usql  = usql + "\n\t\t" + tu.copyParentBQN2Child(getObject(), "LeadContact", "LeadContact2ProjectLead", getParentobjid());
        }
        if (!tu.isEmptyValue(getLeadjobsxml())) {
            // Same pattern as the contact block, adding job rows to the same accumulated
            // statement.
            sql	  = sql + query.makeBulkSQL(false, getLeadjobsxml(), "LeadJobs2ProjectLead",getUsername(),getGroupuser());
            leadjobsdata = query.getTableData();
			tu.applyObjectRule("Leadjobs", 1, 2, leadjobsdata);
			EventListener.registerPreInsertEvent("LeadJobs", leadjobsdata);
            usql  = usql + "\n\t\t" + tu.copyParentBQN2Child(getObject(), "LeadJobs", "LeadJobs2ProjectLead", getParentobjid());
        }
        // The closing end; is added once, after the parent and any children.
        sql = sql + "\t\t end;";
        
        query.setQuery(sql);
        
        if (ACONST.GENERATE_LOG) {
			logger.info(query.getQuery());
		}
        
	    if (query.getTableResultset().getRowCount() > 0) {
	        // With both child blocks, usql becomes one begin block holding two copy statements and
	        // a final end;. With none it stays empty and nothing extra runs.
	        usql = (usql.equals("")? "" : "\n\t begin" + usql + "\n\t end;");
		    if (!usql.equals("")) tu.executeQuery(usql);
		    
		    if (ACONST.GENERATE_LOG) {
				logger.info(usql);
			}
	        
	        tu.applyObjectRule("Projectlead", 1, 1, maindata);
		    tu.applyMTMRelation("Projectlead", "Projectlead", getParentobjid());
		    EventListener.registerPostInsertEvent("Projectlead", maindata);
		    
		    // Contact and job post-insert rules, relations and events run even without their XML,
		    // using whatever table the fields hold.
		    tu.applyObjectRule("Leadcontact", 1, 1, leadcontactdata);
	        tu.applyMTMRelation("leadcontact", "Projectlead", getParentobjid());
	        EventListener.registerPostInsertEvent("LeadContact", leadcontactdata);
		    
		    tu.applyObjectRule("Leadjobs", 1, 1, leadjobsdata);
	        tu.applyMTMRelation("leadjobs", "Projectlead", getParentobjid());
	        EventListener.registerPostInsertEvent("LeadJobs", leadjobsdata);
		    
		    return true;
	    }else {
	    	return false;
	    }
	}
}
