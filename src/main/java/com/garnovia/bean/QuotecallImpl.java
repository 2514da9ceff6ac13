/*
 * Runs list, child, delete and insert operations for the Quotecall object by turning bean
 * properties into a TemplateQuery and running it. Callers set properties such as object, username,
 * search data, parent id, paging and XML before calling doSelect, doSelectChild, doDelete or
 * doInsert. Each operation sends EventListener notifications around its query, and delete and
 * insert also apply object rules before and after it. doInsert writes the new ObjId into
 * parentobjid, which later doDelete calls and doSelect filtering read, and doSelect replaces
 * maindata with its result.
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

public class QuotecallImpl implements QueryEvent
{
	protected static Log logger = LogFactory.getLog(QuotecallImpl.class);
	/**
	 * Static, so one instance is shared by every QuotecallImpl object.
	 */
	protected static ApplicationConstants ACONST = new ApplicationConstants();
	protected static TemplateUtility tu = new TemplateUtility();
	/**
	 * Holds the last doSelect result, or the rows parsed from the insert XML during doInsert.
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
	 * Defaults to 30 rows, but doSelect applies it only when page is greater than zero.
	 */
	protected int pagesize=30;
	protected int page;
	protected String mainxml;
	
	public String QuotecallFilter="";
	
	public void setObject(String object)
	{
		this.object = object;
	}
	
	public String getObject()
	{
		return object;
	}
	
	public void setFilters(String filters)
	{
		this.filters = filters;
	}
	
	public String getFilters()
	{
		return filters;
	}
	
	public void setBqn(String bqn)
	{
		this.bqn = bqn;
	}
	
	public String getBqn()
	{
		return bqn;
	}
	
	public void setClientip(String clientip)
	{
		this.clientip = clientip;
	}
	
	public String getClientip()
	{
		return clientip;
	}
	
	public void setPagesize(int pagesize)
	{
		this.pagesize = pagesize;
	}
	
	public int getPagesize()
	{
		return pagesize;
	}
	
	public void setPage(int page)
	{
		this.page = page;
	}
	
	public int getPage()
	{
		return page;
	}
	
	public void setToken(String token)
	{
		this.token = token;
	}
	
	public String getToken()
	{
		return token;
	}
	
	public void setUsername(String username)
	{
		this.username = username;
	}
	
	public String getUsername()
	{
		return username;
	}
	
	public void setMainxml(String mainxml)
	{
		this.mainxml = mainxml;
	}
	
	public String getMainxml()
	{
		return mainxml;
	}
	
	public void setGroupuser(String groupuser)
	{
		this.groupuser = groupuser;
	}
	
	public String getGroupuser()
	{
		return groupuser;
	}

	public void setSearchdata(String searchdata)
	{
		this.searchdata = searchdata;
	}
	
	public String getSearchdata()
	{
		return searchdata;
	}
	
	public void setParentobjid(String parentobjid)
	{
		this.parentobjid = parentobjid;
	}
	
	public String getParentobjid()
	{
		return parentobjid;
	}
	
	public TemplateTable doSelect(String[] column, String[] datatype, String parentfilter)
	{
		String sql = "";
		TemplateQuery query = new TemplateQuery();
		// Fires the pre-query event before the query is built, so listeners see the column and
		// datatype arrays before any SQL exists.
		EventListener.registerPreQueryParent("Quotecall", column, datatype);
		query.setUserName(getUsername());
		// Picks one of four builders: a parent filter adds object filtering, and a non-empty
		// parentobjid selects that single ObjId instead of using the search data.
		if(tu.isEmptyValue(parentfilter))
		{
			if(!tu.isEmptyValue(getParentobjid()))
				query.makeTableSelect(getObject(), "ObjId", "=", getParentobjid(), column, datatype);
			else
				query.makeSQL(getObject(), query.getArrayData(getSearchdata()), column, datatype);
		}
		else
		{
			if(!tu.isEmptyValue(getParentobjid()))
				query.makeTableSelectObjectFilter(getObject(), "ObjId", "=", getParentobjid(), column, datatype, parentfilter);
			else
				query.makeObjectFilterSQL(getObject(), query.getArrayData(getSearchdata()), column, datatype, parentfilter);
		}
		// Query text is logged only when the global GENERATE_LOG flag is on, both here and in the
		// other methods.
		if(ApplicationConstants.GENERATE_LOG) logger.info(query.getQuery());
		// Page numbers start at 1. For example, page 3 with pagesize 30 gives startrow (3-1)*30 =
		// 60 and fetches 30 rows. Page 0 or a negative page sets no row limits.
		if(getPage() > 0)
		{
			int startrow = (getPage() - 1) * getPagesize();
			query.setStartRow(startrow);
			query.setNumRows(getPagesize());
		}
		maindata = query.getTableResultset();
		EventListener.registerPostQueryParent("Quotecall", column, datatype);
		return maindata; 
	}
	
	public TemplateTable doSelectChild(String childname, String relfield, 
		String pid, String[] column, String[] datatype, String childfilter)
	{
		String sql = "";
		TemplateTable data = new TemplateTable();
		TemplateQuery query = new TemplateQuery();
		EventListener.registerPreQueryChild("Quotecall", childname, pid, relfield, column, datatype);
		// An empty child filter builds the plain child SQL, and a non-empty one builds the
		// object-filtered version.
		if(tu.isEmptyValue(childfilter))
			sql = query.makeChildSql(getObject(), childname, relfield, pid, column, datatype);
		else
			sql = query.makeChildObjectFilterSql(getObject(), childname, relfield, pid, column, datatype, childfilter);
		query.setQuery(sql);
		data = query.getTableResultset();
		if(ApplicationConstants.GENERATE_LOG) logger.info(query.getQuery());
		// The post-query child event fires only when the child query returned at least one row.
		if(data.getRowCount() > 0)
			EventListener.registerPostQueryChild("Quotecall", childname, pid, relfield, column, datatype);
		return data; 
	}
	
	public boolean doDelete(String[] childtabs)
	{
		TemplateQuery query = new TemplateQuery();
		String sql = query.removeSql("Quotecall", getParentobjid(), childtabs, groupuser); 
		// An empty statement from removeSql runs nothing: no rules and no events are applied, and
		// the method returns false.
		if(!tu.isEmptyValue(sql))
		{
			// rule type 2 (delete), phase 2 (before)
			tu.applyObjectRuleForDelete("Quotecall", 2, 
				2, getParentobjid());
			EventListener.registerPreDeleteEvent("Quotecall", getParentobjid());
			query.setQuery(sql);
			if(ApplicationConstants.GENERATE_LOG) logger.info(query.getQuery());
			// Success depends on the executed delete returning rows. Only then do the after-delete
			// rules and the post-delete event run.
			if(query.getTableResultset().getRowCount() > 0)
			{
				// rule type 2 (delete), phase 1 (after)
				tu.applyObjectRuleForDelete("Quotecall", 2, 
					1, getParentobjid());
				EventListener.registerPostDeleteEvent("Quotecall", getParentobjid());
				return true;
			}
		}
		return false;
	}
	
	public boolean doInsert()
	{
		String sql = null;
		String usql = "";
		TemplateQuery query = new TemplateQuery();
		if(!tu.isEmptyValue(getMainxml())) 
		{
			sql = query.makeBulkSQL(true, getMainxml(), "", getUsername(), getGroupuser());
			maindata = query.getTableData();
			// rule type 1 (insert), phase 2 (before)
			tu.applyObjectRule("Quotecall", 1, 
				2, maindata);       
			EventListener.registerPreInsertEvent("Quotecall", maindata);
		}

		// sql stays null when mainxml is empty, and also when makeBulkSQL returns null. Both cases
		// are logged as a duplicate and return false.
		if(sql == null) 
		{
			if(ApplicationConstants.GENERATE_LOG) logger.info(" WARNING: Parent record exists! Duplicate record");
			return false;
		} 
		else 
		{
			if(ApplicationConstants.GENERATE_LOG) logger.info("parent ObjId="+query.getObjId());
			// Stores the new record's ObjId so that applyMTMRelation below, and later calls on
			// this bean, refer to the inserted record.
			setParentobjid(query.getObjId());
		}
		
		// Closes the statement block with "end;" before the bulk SQL is executed.
		sql += "\t\t end;";
		query.setQuery(sql);
		if(ApplicationConstants.GENERATE_LOG) logger.info(query.getQuery());
		// The after-insert rules, the many-to-many relation step and the post-insert event run
		// only when execution returns rows. Otherwise the method returns false.
		if(query.getTableResultset().getRowCount() > 0) 
		{
			// wrap any pending update statements in their own block
			usql = ((usql.equals(""))?(""):("\n\t begin" + usql + "\n\t end;"));
			if(!usql.equals("")) tu.executeQuery(usql);
			if(ApplicationConstants.GENERATE_LOG) logger.info(usql);			
			// rule type 1 (insert), phase 1 (after)
			tu.applyObjectRule("Quotecall", 1, 
				1, maindata);       
			tu.applyMTMRelation("Quotecall", "Quotecall", getParentobjid());
			EventListener.registerPostInsertEvent("Quotecall", maindata);
			return true;
		} 
		else 
		{
			return false;
		}
	}
	
	
	
	
}
