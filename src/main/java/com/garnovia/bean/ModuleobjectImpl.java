/*
 * Holds the request parameters for Moduleobject records and runs their select, child select,
 * delete and insert through TemplateQuery. Each database call is wrapped in EventListener pre and
 * post notifications, and the writes are also wrapped in TemplateUtility rule calls. Callers set
 * the object name, user, group, paging and XML payloads through the setters before calling a do
 * method, which reads them back through the getters. doInsert stores the new record's id in
 * parentobjid, which later calls to doSelect and doDelete then target. maindata and
 * objectprivilegedata keep the most recent result tables between calls.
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

public class ModuleobjectImpl implements QueryEvent {
	
	protected static Log logger = LogFactory.getLog(ModuleobjectImpl.class);
	
	protected static ApplicationConstants ACONST = new ApplicationConstants();
	
	protected static TemplateUtility tu = new TemplateUtility();

	protected TemplateTable maindata = new TemplateTable();
	
	/**
	 * Turned into search criteria by TemplateQuery.getArrayData, and used only when parentobjid is
	 * empty.
	 */
	protected String searchdata;
	
	protected String object;
	
	/**
	 * Id of the current record: it narrows doSelect to one ObjId, names the record doDelete
	 * removes, and is overwritten by doInsert with the new id.
	 */
	protected String parentobjid;
	
	protected String filters;
	
	protected String bqn;
	
	protected String username;
	
	protected String groupuser;
	
	protected String token;
	
	protected String clientip;
	
	/**
	 * Rows per page, applied only when page is above zero.
	 */
	protected int pagesize = 30;
	
	/**
	 * One-based page number; zero or less leaves the query unpaged.
	 */
	protected int page;
	
	/**
	 * Parent record XML; when it is empty, doInsert returns false.
	 */
	protected String mainxml;
		
	/**
	 * Optional child rows inserted in the same script as the parent, linked through
	 * ObjectPrivilege2ModuleObject.
	 */
	protected String objectprivilegexml;
	
	protected String objectprivilegedeleteid;
	
	protected TemplateTable objectprivilegedata = new TemplateTable();
	
	public String ModuleobjectFilter = "";
	
	public String ObjectprivilegeFilter = "";
	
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
	

	public String getObjectprivilegexml() {
		return objectprivilegexml;
	}
	
	public void setObjectprivilegexml(String objectprivilegexml) {
		this.objectprivilegexml = objectprivilegexml;
	}
	
	public String getObjectprivilegedeleteid() {
		return objectprivilegedeleteid;
	}
	
	public void setObjectprivilegedeleteid(String objectprivilegedeleteid) {
		this.objectprivilegedeleteid = objectprivilegedeleteid;
	}
	
	
	/**
	 * Chooses one of four query builders. A set parentobjid selects the row whose ObjId equals it,
	 * and otherwise searchdata drives a search. A non-empty parentfilter switches either choice to
	 * its object-filter variant. The result replaces maindata and is returned.
	 */
	public TemplateTable doSelect(String[] column, String[] datatype, String parentfilter) {
		String sql = "";
		
		TemplateQuery query = new TemplateQuery();
		
		EventListener.registerPreQueryParent("Moduleobject",column,datatype);
		
		query.setUserName(getUsername());
		
		if(tu.isEmptyValue(parentfilter)) {
			if(!tu.isEmptyValue(getParentobjid())) {
				query.makeTableSelect(this.getObject(),"ObjId","=",this.getParentobjid(),column,datatype);
			} else {
				query.makeSQL(this.getObject(), query.getArrayData(getSearchdata()), column, datatype);
			}
		} else {
			if(!tu.isEmptyValue(getParentobjid())) {
				query.makeTableSelectObjectFilter(this.getObject(),"ObjId","=",this.getParentobjid(),column,datatype,parentfilter);
			} else {
				query.makeObjectFilterSQL(this.getObject(), query.getArrayData(getSearchdata()), column, datatype, parentfilter);
			}
		}
		
		if(ACONST.GENERATE_LOG) {
			logger.info(query.getQuery());
		}

		// Example: page 3 with pagesize 30 gives startrow (3-1)*30 = 60 and fetches 30 rows, while
		// page 1 starts at row 0.
		if(this.getPage()>0) {
			int startrow = ((this.getPage()-1)*getPagesize());
			query.setStartRow(startrow);
			query.setNumRows(getPagesize());			
		}
		
		maindata = query.getTableResultset();
		
		EventListener.registerPostQueryParent("Moduleobject",column,datatype);

		return maindata;
	}
	
	/**
	 * Reads the childname rows related to pid through relfield, optionally narrowed by
	 * childfilter. The pre-query event always fires, but the post-query event fires only when at
	 * least one row comes back.
	 */
	public TemplateTable doSelectChild(String childname, String relfield, String pid, String[] column, String[] datatype,String childfilter) {
		
		String sql = "";
		TemplateTable data = new TemplateTable();
		TemplateQuery query = new TemplateQuery();
		
		EventListener.registerPreQueryChild("Moduleobject",childname,pid,relfield,column,datatype);		
		
		if(tu.isEmptyValue(childfilter)) {
			sql = query.makeChildSql(this.getObject(),childname,relfield,pid,column,datatype);
		} else {
			sql = query.makeChildObjectFilterSql(this.getObject(),childname,relfield,pid,column,datatype,childfilter);
		}
				
		query.setQuery(sql);

		data = query.getTableResultset();

		if(ACONST.GENERATE_LOG) {
			logger.info(query.getQuery());
		}

		if(data.getRowCount()>0) {
			EventListener.registerPostQueryChild("Moduleobject",childname,pid,relfield,column,datatype);
		}
		
		return data;
	}

	/**
	 * Removes the record named by parentobjid together with the listed child tables, passing
	 * groupuser to removeSql. If removeSql yields no SQL, no rules or events run and false is
	 * returned.
	 */
	public boolean doDelete(String[] childtabs) {
		
		TemplateQuery query = new TemplateQuery();
		
		String sql = query.removeSql("Moduleobject", getParentobjid(),childtabs,groupuser);
				
		if(!tu.isEmptyValue(sql)) {
		  // rules before delete
		  tu.applyObjectRuleForDelete("Moduleobject", 2, 2, getParentobjid());
			
		  EventListener.registerPreDeleteEvent("Moduleobject",getParentobjid());

		  query.setQuery(sql);

		  if(ACONST.GENERATE_LOG) {
			  logger.info(query.getQuery());
		  }

		  // The after-delete rules and event need a non-empty result; if it is empty, the
		  // before-delete rules and event have already run and false is returned.
		  if(query.getTableResultset().getRowCount()>0) {
			  // rules after delete
			  tu.applyObjectRuleForDelete("Moduleobject", 2, 1, getParentobjid());
			  EventListener.registerPostDeleteEvent("Moduleobject",getParentobjid());			  
			  return true;				  
		  }
		}
		return false;
	}
    
	/**
	 * Builds one script from the parent XML and, if given, the privilege XML, then runs it. On
	 * success it runs the collected BQN copy and then the after-insert rules, many-to-many
	 * relations and post-insert events, first for the parent and then for the privileges.
	 */
	public boolean doInsert() {

		String sql = null;
		String usql = "";
		
		TemplateQuery query = new TemplateQuery();
		
		if(!tu.isEmptyValue(getMainxml())) {
			sql = query.makeBulkSQL(true, getMainxml(),"",getUsername(),getGroupuser());					//Parent
			maindata = query.getTableData();
			// rules before insert
			tu.applyObjectRule("Moduleobject", 1, 2, maindata);
			EventListener.registerPreInsertEvent("Moduleobject",maindata);					
		}
		
		
		
		// sql is still null when mainxml is empty, because it starts as null, and it is also null
		// when makeBulkSQL returns null. Either way the duplicate warning is logged and false is
		// returned.
		if(sql==null){
			if(ACONST.GENERATE_LOG) {
				logger.info(" WARNING: Parent record exists! Duplicate record");
			}
			return false;
		}
		
		if(ACONST.GENERATE_LOG) {
			logger.info("parent ObjId="+query.getObjId());
		}
		
		// Has to precede the child block, because copyParentBQN2Child and the later
		// applyMTMRelation calls read the new id through getParentobjid.
		setParentobjid(query.getObjId());
		
		
		
		
		if(!tu.isEmptyValue(getObjectprivilegexml())) {
			// Child statements are appended to the parent script, so both run in a single query.
			sql = sql + query.makeBulkSQL(false,getObjectprivilegexml(),"ObjectPrivilege2ModuleObject",getUsername(),getGroupuser());	//Child
			objectprivilegedata = query.getTableData();
			
			tu.applyObjectRule("Objectprivilege", 1, 2, objectprivilegedata);
			
			EventListener.registerPreInsertEvent("ObjectPrivilege",objectprivilegedata);
			
			// The BQN copy is only collected here; it is executed after the main script returns
			// rows.
			usql = usql+"\n\t\t"+tu.copyParentBQN2Child(this.getObject(), "ObjectPrivilege", "ObjectPrivilege2ModuleObject", getParentobjid());
	    	
		}
		
		
		
		// Appends the closing end; to the combined parent and child script.
		sql = sql + "\t\t end;";
		
		query.setQuery(sql);       

		if(ACONST.GENERATE_LOG) {
			logger.info(query.getQuery());
		}

		if(query.getTableResultset().getRowCount()>0) {
		
			if(!usql.equals("")) {
				// Wraps the collected statements in begin and end so they run as one block.
				usql = "\n\t begin"+usql+"\n\t end;";
			}
			
			if(!usql.equals("")) {
				tu.executeQuery(usql);
			}
					
			if(ACONST.GENERATE_LOG) {
		    	logger.info(usql);
		    }
			
			
			// rules after insert
			tu.applyObjectRule("Moduleobject", 1, 1, maindata);
			tu.applyMTMRelation("Moduleobject", "Moduleobject", getParentobjid());
			EventListener.registerPostInsertEvent("Moduleobject",maindata);
			
			// With no privilege XML, these calls get whatever objectprivilegedata last held, which
			// is the table created with the object if no earlier insert replaced it.
			tu.applyObjectRule("Objectprivilege", 1, 1, objectprivilegedata);
			tu.applyMTMRelation("objectprivilege", "Moduleobject", getParentobjid());
			EventListener.registerPostInsertEvent("ObjectPrivilege",objectprivilegedata);
			
			return true;
		}
		return false;
	}
	
}
