package com.garnovia.bean;

import cms.service.app.ApplicationConstants;
import cms.service.event.EventListener;
import cms.service.event.QueryEvent;
import cms.service.template.TemplateQuery;
import cms.service.template.TemplateTable;
import cms.service.template.TemplateUtility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PotasksImpl implements QueryEvent {

	protected static Log logger = LogFactory.getLog(PotasksImpl.class);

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

	protected int pagesize = 30;

	protected int page;

	protected String mainxml;

	// Custom filter in the form fid,alias fid,alias@fromtables@wherecondition
	public String PotasksFilter = "qrinfo.description Description,qrinfo.url URL@qrinfo,POTasks,rfqparts@qrinfo.qrinfo2partprice=rfqparts.rfqparts2partprice and POTasks.POTasks2rfq=rfqparts.rfqparts2rfq and qrinfo.infocode='PO'";

	/**
	 * @param object
	 *            Object name
	 * @return none
	 * @method setObject - for the specific object
	 */
	public void setObject(String object) {
		this.object = object;
	}

	/**
	 * @param none
	 * @return object as String
	 * @method getObject - getting the specific object value
	 */
	public String getObject() {
		return object;
	}

	/**
	 * @param filters
	 *            advance seach filters
	 * @return none
	 * @method setFilters - for the specific filters
	 */
	public void setFilters(String filters) {
		this.filters = filters;
	}

	/**
	 * @param none
	 * @return advance seach filters
	 * @method getFilters - getting the specific filters
	 */
	public String getFilters() {
		return filters;
	}

	/**
	 * @param bqn
	 *            Can be Blank/Query/new
	 * @return none
	 * @method setBqn - for the Beans Param
	 */
	public void setBqn(String bqn) {
		this.bqn = bqn;
	}

	/**
	 * @param none
	 * @return bqn
	 * @method getBqn - getting the specific bqn
	 */
	public String getBqn() {
		return bqn;
	}

	/**
	 * @param clientip
	 * @return none
	 * @method setClientip - setting the clientip
	 */

	public void setClientip(String clientip) {
		this.clientip = clientip;
	}

	/**
	 * @param none
	 * @return clientip
	 * @method getClientip - getting the clientip
	 */
	public String getClientip() {
		return clientip;
	}

	/**
	 * @param pagesize
	 *            page size
	 * @return none
	 * @method setPagesize - for the pagesize
	 */
	public void setPagesize(int pagesize) {
		this.pagesize = pagesize;
	}

	/**
	 * @param none
	 * @return int pagesize
	 * @method getPagesize - for the get pagesize
	 */
	public int getPagesize() {
		return pagesize;
	}

	/**
	 * @param page
	 *            pagenumber
	 * @return none
	 * @method setPage - for the pagenumber
	 */
	public void setPage(int page) {
		this.page = page;
	}

	/**
	 * @param none
	 * @return int page number
	 * @method getPage - for the get pagenumber
	 */
	public int getPage() {
		return page;
	}

	/**
	 * @param token
	 *            user token
	 * @return none
	 * @method setToken - for the specific token
	 */
	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * @param none
	 * @return token
	 * @method getToken - getting the specific token
	 */
	public String getToken() {
		return token;
	}

	/**
	 * @param username
	 * @return none
	 * @method setUsername - for the specific user
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @param none
	 * @return username
	 * @method getUsername - getting the specific user
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @param mainxml
	 *            xmldata
	 * @return none
	 * @method setMainxml - for the specific set xml
	 */
	public void setMainxml(String mainxml) {
		this.mainxml = mainxml;
	}

	/**
	 * @param none
	 * @return xmldata
	 * @method getMainxml - getting the xmldata
	 */
	public String getMainxml() {
		return mainxml;
	}

	/**
	 * @param groupuser
	 *            user group
	 * @return none
	 * @method setGroupuser - setting the user group
	 */
	public void setGroupuser(String groupuser) {
		this.groupuser = groupuser;
	}

	/**
	 * @param none
	 * @return user group
	 * @method getGroupuser - getting the user group
	 */
	public String getGroupuser() {
		return groupuser;
	}

	/**
	 * @param searchdata
	 * @return none
	 * @method setSearchdata - for the set parameters
	 */
	public void setSearchdata(String searchdata) {
		this.searchdata = searchdata;
	}

	/**
	 * @param none
	 * @return search data
	 * @method getSearchdata - getting the specific search data
	 */
	public String getSearchdata() {
		return searchdata;
	}

	/**
	 * @param parentobjid
	 * @return none
	 * @method setParentobjid - for the specific parentobjid
	 */
	public void setParentobjid(String parentobjid) {
		this.parentobjid = parentobjid;
	}

	public String getParentobjid() {
		return parentobjid;
	}

	/**
	 * 
	 * @methodName doSelect
	 * @description select the parent record
	 * @param column
	 * @param datatype
	 * @param parentfilter
	 */
	public TemplateTable doSelect(String column[], String datatype[], String parentfilter) {
		String sql = "";
		TemplateQuery query = new TemplateQuery();
		// The pre-query and post-query events bracket the fetch under the fixed name "Potasks",
		// whatever object was set.
		EventListener.registerPreQueryParent("Potasks", column, datatype);
		query.setUserName(getUsername());
		// The filter decides between the plain and the filtered builders; inside each branch a
		// non-empty parent ObjId selects one record by "ObjId =", otherwise the search data drives
		// the match.
		if (TemplateUtility.isEmptyValue(parentfilter)) {
			if (!TemplateUtility.isEmptyValue(getParentobjid()))
				query.makeTableSelect(getObject(), "ObjId", "=", getParentobjid(), column, datatype);
			else
				query.makeSQL(getObject(), query.getArrayData(getSearchdata()), column, datatype);
		} else {
			if (!TemplateUtility.isEmptyValue(getParentobjid()))
				query.makeTableSelectObjectFilter(getObject(), "ObjId", "=", getParentobjid(), column, datatype,
						parentfilter);
			else
				query.makeObjectFilterSQL(getObject(), query.getArrayData(getSearchdata()), column, datatype,
						parentfilter);
		}
		if (ACONST.GENERATE_LOG)
			logger.info(query.getQuery());
		// The start row and row count are set after the query text is built and logged, so the
		// logged text does not show the page window.
		if (getPage() > 0) {

			// Pages are numbered from 1, so page 2 with the default size of 30 starts at row (2 -
			// 1) * 30 = 30 and reads 30 rows; a page of 0 or below skips paging and returns every
			// matching row.
			int startrow = (getPage() - 1) * getPagesize();
			query.setStartRow(startrow);
			query.setNumRows(getPagesize());

		}

		// The result replaces maindata, so after this call the bean holds the last selected parent
		// rows.
		maindata = query.getTableResultset();
		EventListener.registerPostQueryParent("Potasks", column, datatype);
		return maindata;
	}

	/**
	 * 
	 * @methodName doSelectChild
	 * @description This method is used to fetch the child information for the
	 *              POTasks record.
	 * @param childobject
	 * @param tablename
	 * @param parentObjId
	 * @param column
	 * @param datatype
	 * @param childfilter
	 *
	 */
	public TemplateTable doSelectChild(String childobject, String tablename, String parentObjId, String column[],
			String datatype[], String childfilter) {
		String sql = "";
		TemplateTable data = new TemplateTable();

		TemplateQuery query = new TemplateQuery();
		EventListener.registerPreQueryChild("Potasks", childobject, parentObjId, tablename, column, datatype);

		if (TemplateUtility.isEmptyValue(childfilter))
			sql = query.makeChildSql(getObject(), childobject, tablename, parentObjId, column, datatype);
		else
			sql = query.makeChildObjectFilterSql(getObject(), childobject, tablename, parentObjId, column, datatype,
					childfilter);

		query.setQuery(sql);
		data = query.getTableResultset();
		if (ACONST.GENERATE_LOG) {
			logger.info(query.getQuery());
		}

		// The post-query child event fires only when at least one child row came back; an empty
		// result returns the empty table with no post event.
		if (data.getRowCount() > 0) {
			EventListener.registerPostQueryChild("Potasks", childobject, parentObjId, tablename, column, datatype);
		}

		return data;
	}

	/**
	 * 
	 * @methodName doDelete
	 * @description This method is used to delete all the information which has
	 *              type 2 relation
	 * @param childtabs
	 * 
	 */
	public boolean doDelete(String[] childtabs) {

		TemplateQuery query = new TemplateQuery();

		// An empty or null statement means there is nothing to remove, and the method returns
		// false before any rule or delete event runs.
		String sql = query.removeSql("Potasks", getParentobjid(), childtabs, groupuser);

		if (!TemplateUtility.isEmptyValue(sql)) {
			// The delete rule runs with 2 before the delete and with 1 after it succeeds, and the
			// pre-delete event also fires before the statement runs.
			tu.applyObjectRuleForDelete("Potasks", 2, 2, getParentobjid());

			EventListener.registerPreDeleteEvent("Potasks", getParentobjid());

			query.setQuery(sql);
			if (ACONST.GENERATE_LOG)
				logger.info(query.getQuery());
			// The result reports success only when it has rows; with none, the pre-delete rule and
			// event have already run but the post-delete ones do not.
			if (query.getTableResultset().getRowCount() > 0) {
				tu.applyObjectRuleForDelete("Potasks", 2, 1, getParentobjid());
				EventListener.registerPostDeleteEvent("Potasks", getParentobjid());
				return true;
			} else {
				return false;
			}
		}

		return false;

	}

	/**
	 * 
	 * @methodName doInsert
	 * @description This method is used to load the given xml data
	 * 
	 */
	public boolean doInsert() {
		String sql = null;
		String usql = "";
		TemplateQuery query = new TemplateQuery();
		// With no XML, sql stays null and the method returns false as a duplicate, though nothing
		// was checked.
		if (!TemplateUtility.isEmptyValue(getMainxml())) {

			// Unlike the supplier bean, the bulk builder is given "POTasks2RFQ" as its third
			// argument rather than an empty string.
			sql = query.makeBulkSQL(true, getMainxml(), "POTasks2RFQ", getUsername(), getGroupuser());
			maindata = query.getTableData();
			tu.applyObjectRule("Potasks", 1, 2, maindata);
			EventListener.registerPreInsertEvent("Potasks", maindata);
		}

		// A null statement from the bulk builder is logged as a duplicate parent and ends the
		// insert before the ObjId is read.
		if (sql == null) {
			if (ACONST.GENERATE_LOG)
				logger.info(" WARNING: Parent record exists! Duplicate record");
			return false;
		}

		if (ACONST.GENERATE_LOG)
			logger.info("parent ObjId=" + query.getObjId());
		// The new ObjId is stored as the parent id before the statement runs, so it stays set even
		// when the insert returns false.
		setParentobjid(query.getObjId());
		// The bulk statement is left open by the builder and is closed here with "end;" before it
		// runs.
		sql = sql + "\t\t end;";
		query.setQuery(sql);
		if (ACONST.GENERATE_LOG)
			logger.info(query.getQuery());
		if (query.getTableResultset().getRowCount() > 0) {
			// usql is always empty here, so the wrap, the extra execute and its log line do
			// nothing.
			usql = (usql.equals("")) ? "" : "\n\t begin" + usql + "\n\t end;";
			if (!usql.equals(""))
				tu.executeQuery(usql);
			if (ACONST.GENERATE_LOG)
				logger.info(usql);

			// The insert rule runs with 2 before the statement and with 1 after rows come back,
			// followed by the many-to-many step for the new parent id.
			tu.applyObjectRule("Potasks", 1, 1, maindata);
			tu.applyMTMRelation("Potasks", "Potasks", getParentobjid());

			EventListener.registerPostInsertEvent("Potasks", maindata);
			return true;
		} else {
			return false;
		}

	}

}
