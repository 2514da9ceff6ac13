/*
 * Runs list queries, parent-and-child lookups, deletes and inserts for the Jobs object by building
 * SQL with TemplateQuery and firing EventListener hooks around each action. Callers set properties
 * such as object, searchdata, parentobjid, mainxml and page, and then call one action method,
 * which reads those fields. doInsert stores the generated ObjId in parentobjid for its relation
 * and event steps. The logger, ApplicationConstants and TemplateUtility instances are static and
 * shared by every bean of this class.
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

public class JobsImpl implements QueryEvent {
    protected static Log logger = LogFactory.getLog(com.garnovia.bean.JobsImpl.class);
    protected static ApplicationConstants ACONST = new ApplicationConstants();
    protected static TemplateUtility tu = new TemplateUtility();

    /**
     * Holds the last result table from doSelect, or the parent table data built from mainxml in
     * doInsert.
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
	protected int pagesize = 30;
    protected int page;
    protected String mainxml;

	public String JobsFilter = "JobEst.JobTotal Total@Jobs,JobEst@Jobs.objid=JobEst.objid order by jobs.name";


    public JobsImpl() {
    }

    public void setObject(String o) {
        this.object = o;
    }

    public String getObject() {
        return object;
    }

    public void setFilters(String f) {
        this.filters = f;
    }

    public String getFilters() {
        return filters;
    }

    public void setBqn(String b) {
        this.bqn = b;
    }

    public String getBqn() {
        return bqn;
    }

    public void setClientip(String c) {
        this.clientip = c;
    }

    public String getClientip() {
        return clientip;
    }

    public void setPagesize(int page_size) {
        this.pagesize = page_size;
    }

    public int getPagesize() {
        return pagesize;
    }

    public void setPage(int page_num) {
        this.page = page_num;
    }

    public int getPage() {
        return page;
    }

    public void setToken(String t) {
        this.token = t;
    }

    public String getToken() {
        return token;
    }

    public void setUsername(String user_name) {
        this.username = user_name;
    }

    public String getUsername() {
        return username;
    }

    public void setMainxml(String dataxml) {
        this.mainxml = dataxml;
    }

    public String getMainxml() {
        return mainxml;
    }

    public void setGroupuser(String t) {
        this.groupuser = t;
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

	public void setParentobjid(String searchid) {
		this.parentobjid = searchid;
    }

	public String getParentobjid() {
		return parentobjid;
    }

    /**
     * The filters argument decides the branch, not the filters field. With no filter, a set
     * parentobjid gives an ObjId lookup, and otherwise searchdata drives the query. With a filter,
     * the object-filter variants are used in the same two cases. The post-query event always
     * fires.
     */
    public TemplateTable doSelect(String[] fields, String[] bds, String filters) {
        String idselectquery = "";
        TemplateQuery getquery = new TemplateQuery();
        EventListener.registerPreQueryParent("Jobs", fields, bds);
        getquery.setUserName(getUsername());

		if (tu.isEmptyValue(filters) && !tu.isEmptyValue(getParentobjid()))
			getquery.makeTableSelect(getObject(), "ObjId", "=", getParentobjid(), fields, bds);
		else if (tu.isEmptyValue(filters))
			getquery.makeSQL(getObject(), getquery.getArrayData(getSearchdata()), fields, bds);
		else if (!tu.isEmptyValue(getParentobjid()))
			getquery.makeTableSelectObjectFilter(getObject(), "ObjId", "=", getParentobjid(), fields, bds, filters);
		else
			getquery.makeObjectFilterSQL(getObject(), getquery.getArrayData(getSearchdata()), fields, bds, filters);
		if (ACONST.GENERATE_LOG)
			logger.info(getquery.getQuery());
        // Paging is applied after the query is built and logged. Page 2 with pagesize 30 starts at
        // row 30 and returns 30 rows, while page 0 or below leaves the result unpaged.
        if (getPage() > 0) {
            int startrow = (getPage() - 1) * getPagesize();
            getquery.setStartRow(startrow);
            getquery.setNumRows(getPagesize());
        }

        maindata = getquery.getTableResultset();
        EventListener.registerPostQueryParent("Jobs", fields, bds);
        return maindata;
    }

	/**
	 * The builder's returned SQL is set on the query before it runs. The post-child event fires
	 * only when rows came back.
	 */
	public TemplateTable doSelectChild(String childtabname, String pobjvar, String cobjvar, String[] fields, String[] bds, String filters) {
		String idselectquery = "";
		TemplateTable ctable = new TemplateTable();
        TemplateQuery getquery = new TemplateQuery();
		EventListener.registerPreQueryChild("Jobs", childtabname, cobjvar, pobjvar, fields, bds);
		if (tu.isEmptyValue(filters))
			idselectquery = getquery.makeChildSql(getObject(), childtabname, pobjvar, cobjvar, fields, bds);
		else
			idselectquery = getquery.makeChildObjectFilterSql(getObject(), childtabname, pobjvar, cobjvar, fields, bds, filters);
		getquery.setQuery(idselectquery);
		ctable = getquery.getTableResultset();
		if (ACONST.GENERATE_LOG)
			logger.info(getquery.getQuery());
		if (ctable.getRowCount() > 0) {
			EventListener.registerPostQueryChild("Jobs", childtabname, cobjvar, pobjvar, fields, bds);
		}
		return ctable;
	}

	/**
	 * Uses parentobjid as the record to delete. An empty delete statement from removeSql returns
	 * false without firing any rule or event. The post rule and post-delete event need a non-empty
	 * result table.
	 */
	public boolean doDelete(String[] refobjvars) {
		TemplateQuery query = new TemplateQuery();
		String delquery = query.removeSql("Jobs", getParentobjid(), refobjvars, groupuser);

		if (!tu.isEmptyValue(delquery)) {
			tu.applyObjectRuleForDelete("Jobs", 2, 2, getParentobjid());
			EventListener.registerPreDeleteEvent("Jobs", getParentobjid());
			query.setQuery(delquery);
			if (ACONST.GENERATE_LOG)
				logger.info(query.getQuery());
			TemplateTable table1 = query.getTableResultset();
			if (table1.getRowCount() > 0) {
				tu.applyObjectRuleForDelete("Jobs", 2, 1, getParentobjid());
				EventListener.registerPostDeleteEvent("Jobs", getParentobjid());
				return true;
			}
		}
		return false;
	}

    public boolean doInsert() {
        String iquery = null;
		String pquery = "";
        TemplateQuery query = new TemplateQuery();

        if (!tu.isEmptyValue(getMainxml())) {
            // Jobs is inserted with an empty relation name because it has no parent object here.
            iquery = query.makeBulkSQL(true, getMainxml(), "", getUsername(), getGroupuser());
            /* copy values to table object */
            maindata = query.getTableData();
			tu.applyObjectRule("Jobs", 1, 2, maindata);
			EventListener.registerPreInsertEvent("Jobs", maindata);
        }

        // A null iquery means mainxml was empty or no insert SQL was produced; that case is logged
        // as a duplicate and returns false before anything runs.
        if (iquery == null) {
            if (ACONST.GENERATE_LOG)
                logger.info(" WARNING: Parent record exists! Duplicate record");
            return false;
		}

		if (ACONST.GENERATE_LOG)
			logger.info("parent ObjId=" + query.getObjId());
        // The generated ObjId is kept so that applyMTMRelation and later calls on this bean refer
        // to the new record.
        setParentobjid(query.getObjId());

        // Closes the generated insert SQL before it runs as a single statement.
        iquery = iquery + "\t\t end;";
        query.setQuery(iquery);

        if (ACONST.GENERATE_LOG)
            logger.info(query.getQuery());

        TemplateTable table1 = query.getTableResultset();
        // The post-insert rule, relation and event steps run only when the insert's result table
        // reports rows; otherwise the method returns false.
        if (table1.getRowCount() > 0) {
			pquery = pquery.equals("") ? "" : "\n\t begin" + pquery + "\n\t end;";

			if (!pquery.equals(""))
				tu.executeQuery(pquery);

			if (ACONST.GENERATE_LOG)
				logger
						.info(pquery);
			tu.applyObjectRule("Jobs", 1, 1, maindata);
			tu.applyMTMRelation("Jobs", "Jobs", getParentobjid());
			EventListener.registerPostInsertEvent("Jobs", maindata);

            return true;
        } else
            return false;
    }

}
