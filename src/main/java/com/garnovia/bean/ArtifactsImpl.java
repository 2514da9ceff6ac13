/*
 * Provides reads, deletes and inserts for the "Artifacts" object, each call building its SQL
 * through a new TemplateQuery. A caller sets the fields with the setters and then runs doSelect,
 * doSelectChild, doDelete or doInsert, each wrapped in EventListener pre/post notifications tagged
 * "Artifacts". Delete and insert also run object rules through the static TemplateUtility shared
 * by all instances. The parentobjid field ties the methods together: doSelect uses it to choose a
 * single-record lookup over a search, doDelete removes that record, and doInsert replaces it with
 * the id of the row it creates.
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

public class ArtifactsImpl implements QueryEvent
{
	/**
	 * Logging below happens only when ApplicationConstants.GENERATE_LOG is true.
	 */
	protected static Log logger = LogFactory.getLog(ArtifactsImpl.class);
	protected static ApplicationConstants ACONST = new ApplicationConstants();
	protected static TemplateUtility tu = new TemplateUtility();
	/**
	 * Holds the last parent result: the rows from doSelect or the table data parsed from XML in
	 * doInsert.
	 */
	protected TemplateTable maindata = new TemplateTable();
	protected String searchdata;
	protected String object, parentobjid, filters, bqn, username, groupuser,token,clientip;
	/**
	 * With page left at 0, doSelect sets no paging; pagesize starts at 30.
	 */
	protected int pagesize = 30, page;
	protected String mainxml;
	public String ArtifactsFilter = "";
	
	public void setObject(String x){object = x;}
	public String getObject(){return object;}
	public void setFilters(String x){filters = x;}
	public String getFilters(){return filters;}
	public void setBqn(String x){bqn = x;}
	public String getBqn(){return bqn;}
	public void setClientip(String x){clientip = x;}
	public String getClientip(){return clientip;}
	public void setPagesize(int x){pagesize = x;}
	public int getPagesize(){return pagesize;}
	public void setPage(int x){page = x;}
	public int getPage(){return page;}
	public void setToken(String x){token = x;}
	public String getToken(){return token;}
	public void setUsername(String x){username = x;}
	public String getUsername(){return username;}
	public void setMainxml(String x){mainxml = x;}
	public String getMainxml(){return mainxml;}
	public void setGroupuser(String x){groupuser=x;}
	public String getGroupuser(){return groupuser;}
	public void setSearchdata(String x){searchdata=x;}
	public String getSearchdata(){return searchdata;}
	public void setParentobjid(String x){parentobjid=x;}
	public String getParentobjid(){return parentobjid;}

	/**
	 * A set parentobjid selects the one row with ObjId equal to it; otherwise searchdata is parsed
	 * by getArrayData into search criteria, and a non-empty parentfilter switches either case to
	 * its object-filter builder.
	 */
	public TemplateTable doSelect(String[] column, String[] datatype, String parentfilter)
    {
        String sql = "";
		TemplateQuery query = new TemplateQuery();
		
		// Fires before the query is built, so listeners see only the table name, columns and
		// types.
		EventListener.registerPreQueryParent("Artifacts", column, datatype);
		query.setUserName(getUsername());
		
		if (tu.isEmptyValue(parentfilter))
		{
			if (!tu.isEmptyValue(getParentobjid()))
				query.makeTableSelect(getObject(), "ObjId", "=", getParentobjid(), column, datatype);
			else
				query.makeSQL(getObject(), query.getArrayData(getSearchdata()), column, datatype);
		}
		else
		{
			if (!tu.isEmptyValue(getParentobjid()))
				query.makeTableSelectObjectFilter(getObject(), "ObjId", "=", getParentobjid(), column, datatype, parentfilter);
			else
				query.makeObjectFilterSQL(getObject(), query.getArrayData(getSearchdata()), column, datatype, parentfilter);
		}
		if (ApplicationConstants.GENERATE_LOG)
			logger.info(query.getQuery());
		
		// For page 2 and pagesize 30, startrow is (2-1)*30 = 30 and 30 rows are requested; page 0
		// or below sets no row limits here.
		if(getPage() > 0)
		{
			int startrow = (getPage() - 1) * getPagesize();
			query.setStartRow(startrow);
			query.setNumRows(getPagesize());
		}
		// The result is stored in maindata as well as returned.
		maindata = query.getTableResultset();
		EventListener.registerPostQueryParent("Artifacts", column, datatype);
		
        return maindata;
    }
	/**
	 * Uses the pid argument, not the bean's parentobjid, to tie child rows to their parent.
	 */
	public TemplateTable doSelectChild(String childname, String relfield, String pid, String[] column, String[] datatype, String childfilter)
    {
        String sql = "";
        TemplateTable data = new TemplateTable();
		TemplateQuery query = new TemplateQuery();
		EventListener.registerPreQueryChild("Artifacts", childname, pid, relfield, column, datatype);
		if (tu.isEmptyValue(childfilter))
			sql = query.makeChildSql(getObject(), childname, relfield, pid, column, datatype);
		else
			sql = query.makeChildObjectFilterSql(getObject(), childname, relfield, pid, column, datatype, childfilter);
		query.setQuery(sql);
		data = query.getTableResultset();
		if (ApplicationConstants.GENERATE_LOG)
			logger.info(query.getQuery());
		// Only a non-empty child result triggers the post-child event; zero rows get the pre event
		// alone.
		if(data.getRowCount() > 0)
		{
			EventListener.registerPostQueryChild("Artifacts", childname, pid, relfield, column, datatype);
		}
		return data;
    }
	/**
	 * The record removed is the one named by parentobjid, along with the given child tabs; false
	 * comes back when removeSql yields empty SQL or execution returns no rows.
	 */
	public boolean doDelete(String[] childtabs)
	{
		TemplateQuery query = new TemplateQuery();
		String sql = query.removeSql("Artifacts", getParentobjid(), childtabs, groupuser);
		if (!tu.isEmptyValue(sql))
		{
			// Pre-delete rule and event run before execution; on success the rule call repeats
			// with its third argument changed from 2 to 1.
			tu.applyObjectRuleForDelete("Artifacts", 2, 2, getParentobjid());
			EventListener.registerPreDeleteEvent("Artifacts", getParentobjid());
			query.setQuery(sql);
			if (ApplicationConstants.GENERATE_LOG)
				logger.info(query.getQuery());
			if(query.getTableResultset().getRowCount() > 0)
			{
				tu.applyObjectRuleForDelete("Artifacts", 2, 1, getParentobjid());
				EventListener.registerPostDeleteEvent("Artifacts", getParentobjid());
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns false without touching the database when mainxml is empty, since sql then stays
	 * null.
	 */
	public boolean doInsert()
    {
        String sql = null;
		String usql = "";
        TemplateQuery query = new TemplateQuery();
        
		if (!tu.isEmptyValue(getMainxml()))
		{
			sql = query.makeBulkSQL(true, getMainxml(), "", getUsername(), getGroupuser());
			maindata = query.getTableData();
			tu.applyObjectRule("Artifacts", 1, 2, maindata);
			EventListener.registerPreInsertEvent("Artifacts", maindata);
		}
		
		// Null sql stops the insert here, whether from an empty mainxml or a null from
		// makeBulkSQL.
		if (sql == null){if (ApplicationConstants.GENERATE_LOG)logger.info(" WARNING: Parent record exists! Duplicate record"); return false; }
		if (ApplicationConstants.GENERATE_LOG)logger.info("parent ObjId="+query.getObjId());
		// The new id replaces parentobjid, so applyMTMRelation below and later calls on this bean
		// act on the inserted record.
		setParentobjid(query.getObjId());
		// Terminates the bulk SQL with end; before it is run.
		sql=sql+"\t\t end;";
		query.setQuery(sql);
		if (ApplicationConstants.GENERATE_LOG)
			logger.info(query.getQuery());
		// Success means at least one returned row; then the post rule, MTM relation and
		// post-insert event follow in that order.
		if(query.getTableResultset().getRowCount() > 0)
		{
			usql=(usql.equals(""))?"":"\n\t begin"+usql+"\n\t end;";
			if(!usql.equals(""))
				tu.executeQuery(usql);
			
			if (ApplicationConstants.GENERATE_LOG)
        		logger.info(usql);
			tu.applyObjectRule("Artifacts", 1, 1, maindata);
			tu.applyMTMRelation("Artifacts", "Artifacts", getParentobjid());
			EventListener.registerPostInsertEvent("Artifacts", maindata);
			return true;
		}
        return false;
    }
}
