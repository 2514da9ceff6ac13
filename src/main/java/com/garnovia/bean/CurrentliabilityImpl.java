/*
 * Provides query, child-query, delete and insert operations for the Currentliability object
 * through TemplateQuery, wrapped in EventListener hooks and TemplateUtility object rules. Setters
 * load per-request state (object name, user, group, search text, parent id, paging, insert XML)
 * that each operation reads when it builds its own TemplateQuery. doSelect and doInsert replace
 * the maindata table. doInsert writes the new record's ObjId into parentobjid, so later selects or
 * deletes on the same instance refer to it. The logger, constants and utility objects are static
 * and shared across instances.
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

public class CurrentliabilityImpl implements QueryEvent
{
	protected static Log logger = LogFactory.getLog (CurrentliabilityImpl.class);
	protected static ApplicationConstants ACONST = new ApplicationConstants ();
	protected static TemplateUtility tu = new TemplateUtility ();
	/**
	 * Last table produced by doSelect or parsed by doInsert; each of those calls overwrites it.
	 */
	protected TemplateTable maindata = new TemplateTable ();
	protected String searchdata;
	protected String object;
	/**
	 * Record id used as the exact ObjId match in doSelect and as the delete target in doDelete;
	 * doInsert replaces it after building the insert.
	 */
	protected String parentobjid;
	protected String filters;
	protected String bqn;
	protected String username;
	protected String groupuser;
	protected String token;
	protected String clientip;
	/**
	 * Page size used only when page is greater than zero.
	 */
	protected int pagesize = 30;
	/**
	 * One-based page; leaving it at 0 or setting a negative value returns all matching rows
	 * unpaged.
	 */
	protected int page;
	protected String mainxml;

	public String CurrentliabilityFilter="";
	public  void setObject (String object)
	{
		this.object = object;
	}

	public  String getObject ()
	{
		return object;
	}
	public  void setFilters (String filters)
	{
		this.filters = filters;
	}

	public  String getFilters ()
	{
		return filters;
	}
	public  void setBqn (String bqn)
	{
		this.bqn = bqn;
	}

	public  String getBqn ()
	{
		return bqn;
	}
	public  void setClientip (String clientip)
	{
		this.clientip = clientip;
	}

	public  String getClientip ()
	{
		return clientip;
	}
	public  void setPagesize (int pagesize)
	{
		this.pagesize = pagesize;
	}

	public  int getPagesize ()
	{
		return pagesize;
	}
	public  void setPage (int page)
	{
		this.page = page;
	}

	public  int getPage ()
	{
		return page;
	}
	public  void setToken (String token)
	{
		this.token = token;
	}

	public  String getToken ()
	{
		return token;
	}
	public  void setUsername (String username)
	{
		this.username = username;
	}

	public  String getUsername ()
	{
		return username;
	}
	public  void setMainxml (String mainxml)
	{
		this.mainxml = mainxml;
	}

	public  String getMainxml ()
	{
		return mainxml;
	}
	public  void setGroupuser (String groupuser)
	{
		this.groupuser = groupuser;
	}

	public  String getGroupuser ()
	{
		return groupuser;
	}
	public  void setSearchdata (String searchdata)
	{
		this.searchdata = searchdata;
	}

	public  String getSearchdata ()
	{
		return searchdata;
	}
	public  void setParentobjid (String parentobjid)
	{
		this.parentobjid = parentobjid;
	}

	public  String getParentobjid ()
	{
		return parentobjid;
	}
	/**
	 * Chooses among four builders from two tests: whether domfilter is empty and whether
	 * parentobjid is empty. A parent id gives an exact ObjId select; otherwise searchdata is
	 * parsed into criteria; a non-empty domfilter selects the object-filter form of either.
	 * Logging happens before the start row and row count are applied.
	 */
	public TemplateTable doSelect (String columns[],String datatypes[],String domfilter)
	{
		String sql = "";
		TemplateQuery rBqry = new TemplateQuery ();
		/*template-object-event-pre-query*/
		EventListener.registerPreQueryParent("Currentliability",columns,datatypes);		
		String dataFilter = getSearchdata();
		rBqry.setUserName(getUsername());
		if (TemplateUtility.isEmptyValue(domfilter) && !TemplateUtility.isEmptyValue(getParentobjid()))
		{
			rBqry.makeTableSelect (getObject (), "ObjId", "=", getParentobjid (), columns, datatypes);
		}
		else if (TemplateUtility.isEmptyValue(domfilter))
		{
			rBqry.makeSQL (getObject (), rBqry.getArrayData (dataFilter), columns, datatypes);
		}
		else if (!TemplateUtility.isEmptyValue(getParentobjid()))
		{
			rBqry.makeTableSelectObjectFilter (getObject (), "ObjId", "=", getParentobjid (), columns, datatypes,domfilter);
		}else	
		{
			rBqry.makeObjectFilterSQL (getObject (), rBqry.getArrayData (dataFilter), columns, datatypes,domfilter);
		}
		if (ACONST.GENERATE_LOG) logger.info (rBqry.getQuery ());
		if (getPage () > 0)
		{
			// pages are numbered from 1
			int startrow = ((getPage () - 1) * getPagesize ());
			// Page 2 with pagesize 30 gives startrow (2 - 1) * 30 = 30, asking for the second
			// block of 30 rows.
			rBqry.setStartRow (startrow);
			rBqry.setNumRows (getPagesize ());
		}
		// Running the query replaces maindata before the post-query event is raised.
		maindata = rBqry.getTableResultset ();
		/*template-object-event-post-query*/
		EventListener.registerPostQueryParent("Currentliability",columns,datatypes);		
		return maindata;
	}

	/**
	 * Returns child rows of childname whose parentidfield equals pvalue, switching to the
	 * object-filter builder when domfilter has a value. The post-query event is raised only when
	 * the result has one or more rows.
	 */
	public  TemplateTable doSelectChild (String childname,String parentidfield,String pvalue, String columns[],String datatypes[],String domfilter)
	{
		String sql = "";
		TemplateTable data = new TemplateTable ();
		TemplateQuery rBqry = new TemplateQuery ();
		/*template-object-event-pre-query*/
		EventListener.registerPreQueryChild("Currentliability",childname,pvalue,parentidfield,columns,datatypes);		
		if (TemplateUtility.isEmptyValue(domfilter))
		{
			sql = rBqry.makeChildSql (getObject(), childname, parentidfield, pvalue, columns,datatypes);
		}else
		{
			sql = rBqry.makeChildObjectFilterSql (getObject(), childname, parentidfield, pvalue, columns,datatypes,domfilter);
		}
		// The built SQL must be set before execution, and it is logged only after it has run.
		rBqry.setQuery (sql);
		data = rBqry.getTableResultset ();
		if (ACONST.GENERATE_LOG) logger.info (rBqry.getQuery ());
		if (data.getRowCount () > 0)
		{
			/*template-object-event-post-query*/
			EventListener.registerPostQueryChild("Currentliability",childname,pvalue,parentidfield,columns,datatypes);
		}
		return data;
	}
	/**
	 * Removes the parentobjid record and the listed child tables for groupuser. Empty SQL from
	 * removeSql returns false with no rules or events, an empty result also returns false, and
	 * only a result with rows gives true.
	 */
	public  boolean doDelete (String childtabs[])
	{
		TemplateQuery rBqry = new TemplateQuery ();
		String sql = rBqry.removeSql ("Currentliability", getParentobjid(), childtabs,groupuser);
		if (!TemplateUtility.isEmptyValue(sql))
		{
			/*template-object-event-pre-delete*/
			tu.applyObjectRuleForDelete("Currentliability",2,2,getParentobjid());	
			// The delete rule is applied with 2,2 here, before execution, and with 2,1 after a
			// result with rows, each next to its pre or post delete event.
			EventListener.registerPreDeleteEvent("Currentliability",getParentobjid());
			rBqry.setQuery (sql);
			if (ACONST.GENERATE_LOG) logger.info (rBqry.getQuery ());
			if (rBqry.getTableResultset ().getRowCount () > 0)
			{
				tu.applyObjectRuleForDelete("Currentliability",2,1,getParentobjid());
				EventListener.registerPostDeleteEvent("Currentliability",getParentobjid());

				return true;
			}
		}
		return false;
	}

	/**
	 * Builds and runs an insert from mainxml. An empty mainxml leaves sql null, so the method
	 * returns false before touching the database.
	 */
	public  boolean doInsert ()
	{
		String sql = null;
		String usql = "";
		TemplateQuery rBqry = new TemplateQuery ();
		if (!TemplateUtility.isEmptyValue(getMainxml ()))
		{
			sql = rBqry.makeBulkSQL (true,getMainxml(), "", getUsername(),getGroupuser());
			// The row data parsed by makeBulkSQL is taken right away and reused by both the
			// pre-insert and post-insert rule and event calls.
			maindata=rBqry.getTableData();
			/*template-object-event-pre-insert*/
			tu.applyObjectRule("Currentliability",1,2,maindata);
			EventListener.registerPreInsertEvent("Currentliability",maindata);
		}
		if (sql == null)
		{
			if (ACONST.GENERATE_LOG) logger.info (" WARNING: Parent record exists! Duplicate record");
			return false;
		}
		if (ACONST.GENERATE_LOG) logger.info ("parent ObjId=" + rBqry.getObjId ());
		// The new ObjId is saved before execution so applyMTMRelation below and any later call on
		// this instance see it.
		setParentobjid( rBqry.getObjId ());
	
		// An end; terminator is added to the generated script before it is executed.
		sql += "\t\t end;";
		rBqry.setQuery (sql);
		if (ACONST.GENERATE_LOG) logger.info (rBqry.getQuery ());
		// Only a result with rows counts as success and triggers the post-insert rule, the
		// many-to-many relation and the event. Otherwise false is returned, though parentobjid has
		// already been updated.
		if (rBqry.getTableResultset ().getRowCount () > 0)
		{
			usql = (usql.equals ("") ? "" : "\n\t begin" + usql + "\n\t end;");
			if ( !usql.equals ("") ){			tu.executeQuery (usql);	}
			if (ACONST.GENERATE_LOG) logger.info (usql);
			tu.applyObjectRule("Currentliability",1,1,maindata);
			tu.applyMTMRelation("Currentliability","Currentliability",getParentobjid());
			EventListener.registerPostInsertEvent("Currentliability",maindata);

			return true;
		}
		return false;
	}
}
