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
 * 
 * This is the Subcode Master Detail Java Class
 * 
 * 
 */

public class SubcodeImpl implements QueryEvent {
	/**
	 * The setters fill these fields before a do method is called. doSelect and doInsert both
	 * replace maindata, so it holds the result of whichever ran last.
	 */
	protected static Log logger = LogFactory.getLog(SubcodeImpl.class);

	protected TemplateTable maindata = new TemplateTable();
	protected String searchdata;

	protected String object;
    /* When CRUD on Parent, this is the foreign key as in parent object*/
	protected String parentobjid;
	protected String filters;
	protected String bqn;
	protected String username;
	protected String groupuser;
	protected String token;
	protected String clientip;
    /* Controls how many rows displays per page*/
	protected int pagesize = 30;
	/**
	 * Page 0, the default, leaves doSelect unpaged.
	 */
	protected int page;
	protected String mainxml;
	public String SubcodeFilter = "";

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

    /* To make the data for insert into a single rowXML format*/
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

	/**
	 * These are static, so every instance of this class shares them.
	 */
	protected static ApplicationConstants ACONST = new ApplicationConstants();
	protected static TemplateUtility tu = new TemplateUtility();

    /*------------ Start of Parent Table Level ------------*/
    /*
     * select SQL
     * Query the fields in the parent table, optionally restricted by the parent filter
     * Returns table data
     */
	public TemplateTable doSelect(String[] column, String[] datatype,
			String parentfilter) {
		// sql is never read here. The statement is built inside the query object by the make calls
		// below.
		String sql = "";
		TemplateQuery query = new TemplateQuery();
        /*Query Event PRE is processed here*/
		EventListener.registerPreQueryParent("Subcode", column, datatype);
		query.setUserName(getUsername());
        // Apply relationlist filter for this Object
		if (tu.isEmptyValue(parentfilter)) {
            /*Select SQL without filters*/
			if (!tu.isEmptyValue(getParentobjid())) {
				// A set parentobjid takes precedence over searchdata. The row is selected by ObjId
				// alone and searchdata is ignored.
				query.makeTableSelect(getObject(), "ObjId", "=", getParentobjid(), column,
						datatype);
			} else {
				query.makeSQL(getObject(), query.getArrayData(getSearchdata()),
						column, datatype);
			}
            /*End of Select SQL without filters*/

		} else {
            /* Select SQL with the parent filter applied*/
			if (!tu.isEmptyValue(getParentobjid())) {
				query.makeTableSelectObjectFilter(getObject(), "ObjId", "=", getParentobjid(),
						column, datatype, parentfilter);
			} else {
				query.makeObjectFilterSQL(getObject(), query.getArrayData(getSearchdata()),
						column, datatype, parentfilter);
			}
            /*End of Select SQL with the parent filter applied*/

		}
		// This logs the built statement before the paging window is set on the query.
		if (ACONST.GENERATE_LOG)
			logger.info(query.getQuery());
		// Paging applies only from page 1 upward, and pages count from 1. For example, page 3 with
		// pagesize 30 gives startrow 60 and 30 rows. Page 0 or less fetches every matching row.
		if (getPage() > 0) {
			int startrow = (getPage() - 1) * getPagesize();
			query.setStartRow(startrow);
			query.setNumRows(getPagesize());
		}
		// The post-query event after this runs whether or not any rows came back.
		maindata = query.getTableResultset();
        /*Select SQL END!*/

        EventListener.registerPostQueryParent("Subcode", column, datatype);
		return maindata;
	}/*------------ End of Parent Table Level ------------*/

    /*------------ Start of Child Table Level ------------*/
    /*
     * DETAIL VIEW Query Child Tab selected via user click on Child Tab link
     * This is the Generic Select All Child Table
     * You can override this Method by implementing custom select code
     * Returns table data
     */
	public TemplateTable doSelectChild(String childname, String relfield,
			String pid, String[] column, String[] datatype, String childfilter) {
		// Unlike doSelect, neither the username nor paging is set, so the child query returns
		// every matching row.
		String sql = "";
		TemplateTable data = new TemplateTable();
		TemplateQuery query = new TemplateQuery();
        /*Query Child Event PRE is processed here*/
		EventListener.registerPreQueryChild("Subcode", childname, pid, relfield, column,
				datatype);
        /*Child select SQL, with the child filter applied when one is given*/
		if (tu.isEmptyValue(childfilter)) {
			sql = query.makeChildSql(getObject(), childname, relfield, pid, column, datatype);
		} else {
			sql = query.makeChildObjectFilterSql(getObject(), childname, relfield, pid, column,
					datatype, childfilter);
		}
		query.setQuery(sql);
		data = query.getTableResultset();
		if (ACONST.GENERATE_LOG) {
			logger.info(query.getQuery());
		}
		// The pre event always fires, but the post event fires only when at least one row came
		// back.
		if (data.getRowCount() > 0) {
            /*Query Child Event POST is processed here*/
			EventListener.registerPostQueryChild("Subcode", childname, pid, relfield, column,
					datatype);
		}
        /*Query Event END!*/

        return data;
	}/*------------ End of Child Table Level ------------*/

	/**
	 * Returns true only when removeSql yields a statement and running it returns at least one row.
	 * The record is picked by parentobjid, so set that before calling.
	 */
	public boolean doDelete(String[] childtabs) {
		TemplateQuery query = new TemplateQuery();
        /*Generic REMOVE Delete Query*/
        String sql = query.removeSql("Subcode", getParentobjid(),childtabs,groupuser); 
        /*
           The RULES processed for Parent Delete PRE will be processed here !
           This section processes and updates other table's fields as per business rule defined for this parent table.
           Logic: Updates related table with the value of this parent record offset (Can be add or subtract)
           Event Type: DELETE
           Processings: BEFORE delete has occurred
        */
        
		if (!tu.isEmptyValue(sql)) {
            // The before-delete rule and event run before the statement executes. They have
            // already run even when the delete returns no rows and the method returns false.
            tu.applyObjectRuleForDelete("Subcode", 2, 2, getParentobjid());
            EventListener.registerPreDeleteEvent("Subcode", getParentobjid());
			query.setQuery(sql);
            if (ACONST.GENERATE_LOG)
				logger.info(query.getQuery());
			if (query.getTableResultset().getRowCount() > 0) {
				/*
                   The RULES processed for Parent Delete 
                   This section processes and updates other table's fields on other tables as per business rule defined for this parent table.
                   Logic: Updates related table with the value of this parent record offset (Can be add or subtract)
                   Event Type: DELETE
                   Processings: AFTER delete has occurred
                */
                tu.applyObjectRuleForDelete("Subcode", 2, 1, getParentobjid());
				EventListener.registerPostDeleteEvent("Subcode", getParentobjid());
				return true;
			}
		}
		return false;
	}/*------------ End of Parent Delete ------------*/

    //Create/Insert parent table process
	public boolean doInsert() {
		// sql stays null when mainxml is empty. That case takes the duplicate-record branch below
		// and returns false without running any rule or event.
		String sql = null;
		String usql = "";
		TemplateQuery query = new TemplateQuery();
		if (!tu.isEmptyValue(getMainxml())) {
            //BulkSQL flag for Parent Tables
            //Generic Insert Query using a String XML format rowtag linebreak fieldtag
            sql = query.makeBulkSQL(true, getMainxml(), "SubCode2MainCode", getUsername(), getGroupuser());
			// maindata is the table data the query holds once makeBulkSQL has run with
			// SubCode2MainCode. Both the before-insert and after-insert rules and events receive
			// it.
			maindata = query.getTableData();
			/*
               The RULES processed for CREATE Parent table
               Logic: Updates data from other tables' field that relates to the parent table
               Event Type: CREATE/INSERT
               Processings: BEFORE parent table insert occurs.
            */
            tu.applyObjectRule("Subcode", 1, 2, maindata);
			// These run before the insert executes, so they have already run even if it then
			// returns no rows.
			EventListener.registerPreInsertEvent("Subcode", maindata);
        }
		if (sql == null) {
			if (ACONST.GENERATE_LOG)
				logger.info(" WARNING: Parent record exists! Duplicate record");
			
                        return false;
		}
		if (ACONST.GENERATE_LOG)
				logger.info("parent ObjId=" + query.getObjId());
		// The new ObjId is stored before the insert runs, and applyMTMRelation below reads it from
		// here. It stays set even when the insert returns no rows.
		setParentobjid(query.getObjId());
		// The generated statement is executed only after this closing end; is appended.
		sql += "\t\t end;";
		query.setQuery(sql);
        if (ACONST.GENERATE_LOG)
			logger.info(query.getQuery());
		// Success means the result set has at least one row. Otherwise false is returned, and the
		// after-insert rule, the many-to-many step and the post event are skipped.
		if (query.getTableResultset().getRowCount() > 0) {
			if (usql.equals(""))
				usql = "";
			else
				usql = "\n\t begin" + usql + "\n\t end;";
			if (!usql.equals(""))
				tu.executeQuery(usql);
			if (ACONST.GENERATE_LOG)
				logger.info(usql);

            /*
               The updated RULES processed for CREATE record in the same table.
               This section processes and updates other table's fields on other tables linked to this parent table
               Logic: Updates related table with the value of this parent record offset (Can be add or subtract)
               Event Type: CREATE
               Processings: AFTER parent create has occurred
            */
			tu.applyObjectRule("Subcode", 1, 1, maindata);
			/* The Many to Many Relationship Rule processed here
               The Custom Event Trigger for Insert Table Data many to many bulk data
               This is the for many to many database setup processing
			 */
            tu.applyMTMRelation("Subcode","Subcode",getParentobjid());
            EventListener.registerPostInsertEvent("Subcode", maindata);
			return true;
		}
        return false;
	}/*------------ End of Parent Insert ------------*/

}
