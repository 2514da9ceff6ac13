/*
 * Provides select, child-select, delete and insert operations for Invoice records and their
 * InvoiceItem children. Each operation builds SQL through a fresh TemplateQuery and brackets the
 * database step with EventListener notifications and TemplateUtility object rules. Callers set
 * request state through the setters, then call one operation. doInsert writes the invoice from
 * mainxml and, when invoiceitemxml is set, its items in the same SQL block, then copies a parent
 * value to the items in a second statement. maindata, invoiceitemdata and parentobjid keep the
 * results of the last call.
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

public class InvoiceImpl implements QueryEvent {
	protected static Log logger = LogFactory.getLog(InvoiceImpl.class);
	protected static ApplicationConstants ACONST = new ApplicationConstants();
	protected static TemplateUtility tu = new TemplateUtility();
	protected TemplateTable maindata = new TemplateTable();
	protected String searchdata, object, parentobjid, filters, bqn, username, groupuser, token, clientip;
	/**
	 * page 0 means no paging; pagesize defaults to 30.
	 */
	protected int pagesize = 30, page;
	protected String mainxml,invoiceitemxml, invoiceitemdeleteid;
	/**
	 * Starts as an empty table and is replaced only when doInsert receives item xml.
	 */
	protected TemplateTable invoiceitemdata = new TemplateTable();

	/**
	 * The filter text lists three invoiceamount columns with aliases, then after @ the tables
	 * Invoice and InvoiceAmount, then after a second @ an outer-join condition in Oracle (+) form
	 * tying InvoiceAmount2Invoice to Invoice.objid.
	 */
	public String InvoiceFilter = "invoiceamount.amount Amount,invoiceamount.taxamount Tax,invoiceamount.total Total@Invoice,InvoiceAmount@InvoiceAmount.InvoiceAmount2Invoice(+)=Invoice.objid";public String InvoiceitemFilter = "";
	public void setObject(String object){
		this.object = object;
	}
	public String getObject(){
		return(this.object);
	}
	public void setFilters(String filters){
		this.filters = filters;
	}
	public String getFilters(){
		return(this.filters);
	}
	public void setBqn(String bqn){
		this.bqn = bqn;
	}
	public String getBqn(){
		return(this.bqn);
	}
	public void setClientip(String clientip){
		this.clientip = clientip;
	}
	public String getClientip(){
		return(this.clientip);
	}
	public void setPagesize(int pagesize){
		this.pagesize = pagesize;
	}
	public int getPagesize(){
		return(this.pagesize);
	}
	public void setPage(int page){
		this.page = page;
	}
	public int getPage(){
		return(this.page);
	}
	public void setToken(String token){
		this.token = token;
	}
	public String getToken(){
		return(this.token);
	}
	public void setUsername(String username){
		this.username = username;
	}
	public String getUsername(){
		return(this.username);
	}
	public void setMainxml(String mainxml){
		this.mainxml = mainxml;
	}
	public String getMainxml(){
		return(this.mainxml);
	}
	public void setGroupuser(String groupuser){
		this.groupuser = groupuser;
	}
	public String getGroupuser(){
		return(this.groupuser);
	}
	public void setSearchdata(String searchdata){
		this.searchdata = searchdata;
	}
	public String getSearchdata(){
		return(this.searchdata);
	}
	public void setParentobjid(String parentobjid){
		this.parentobjid = parentobjid;
	}
	public String getParentobjid(){
		return(this.parentobjid);
	}
public String getInvoiceitemxml() {
		return invoiceitemxml;
	}
	public void setInvoiceitemxml(String invoiceitemxml) {
		this.invoiceitemxml = invoiceitemxml;
	}
	public String getInvoiceitemdeleteid() {
		return invoiceitemdeleteid;
	}
	public void setInvoiceitemdeleteid(String invoiceitemdeleteid) {
		this.invoiceitemdeleteid = invoiceitemdeleteid;
	}

	/**
	 * Chooses between ObjId-equality and search-data queries, each with or without parentfilter,
	 * and keeps the result in maindata.
	 */
	public TemplateTable doSelect(String[] column, String[] datatype, String parentfilter) {
		String sql = "";
		TemplateQuery query = new TemplateQuery();
		EventListener.registerPreQueryParent("Invoice", column, datatype);
		query.setUserName(getUsername());
		if (tu.isEmptyValue(parentfilter)) {
			if (!tu.isEmptyValue(getParentobjid())) {
				query.makeTableSelect(getObject(), "ObjId", "=", getParentobjid(), column, datatype);
			} else {
				query.makeSQL(getObject(), query.getArrayData(getSearchdata()), column, datatype);
			}
		} else {
			if (!tu.isEmptyValue(getParentobjid())) {
				query.makeTableSelectObjectFilter(getObject(), "ObjId", "=", getParentobjid(), column, datatype, parentfilter);
			} else {
				query.makeObjectFilterSQL(getObject(), query.getArrayData(getSearchdata()), column, datatype, parentfilter);
			}
		}
		if (ApplicationConstants.GENERATE_LOG) {
			logger.info(query.getQuery());
		}
		// page 2 with pagesize 30 starts at row (2-1)*30 = 30 and reads 30 rows; page 0 or below
		// leaves start and count unset.
		if (this.getPage() > 0) {
			int startrow = (this.getPage() - 1) * this.getPagesize();
			query.setStartRow(startrow);
			query.setNumRows(this.getPagesize());
		}
		this.maindata = query.getTableResultset();
		EventListener.registerPostQueryParent("Invoice", column, datatype);
		return this.maindata;
	}

	/**
	 * The post-query event fires only when the child query returns at least one row; maindata is
	 * not changed.
	 */
	public TemplateTable doSelectChild(String childname, String relfield, String pid, String[] column, String[] datatype, String childfilter) {
		String sql = "";
		TemplateTable data = new TemplateTable();
		TemplateQuery query = new TemplateQuery();
		EventListener.registerPreQueryChild("Invoice", childname, pid, relfield, column, datatype);
		if (tu.isEmptyValue(childfilter)) {
			sql = query.makeChildSql(this.getObject(), childname, relfield, pid, column, datatype);
		} else {
			sql = query.makeChildObjectFilterSql(this.getObject(), childname, relfield, pid, column, datatype, childfilter);
		}
		query.setQuery(sql);
		data = query.getTableResultset();
		if (ApplicationConstants.GENERATE_LOG) {
			logger.info(query.getQuery());
		}
		if (data.getRowCount() > 0) {
			EventListener.registerPostQueryChild("Invoice", childname, pid, relfield, column, datatype);
		}
		return data;
	}
	/**
	 * Returns false without rules or events when removeSql yields empty text; otherwise reports
	 * success only if execution returns rows.
	 */
	public boolean doDelete(String[] childtabs) {
		TemplateQuery query = new TemplateQuery();
		String sql = query.removeSql("Invoice", this.getParentobjid(), childtabs, groupuser);
		if (!tu.isEmptyValue(sql)) {
			tu.applyObjectRuleForDelete("Invoice", 2, 2, this.getParentobjid());
			EventListener.registerPreDeleteEvent("Invoice", this.getParentobjid());
			query.setQuery(sql);
			if (ApplicationConstants.GENERATE_LOG) { logger.info(query.getQuery()); }
			if (query.getTableResultset().getRowCount() > 0) {
				tu.applyObjectRuleForDelete("Invoice", 2, 1, this.getParentobjid());
				EventListener.registerPostDeleteEvent("Invoice", this.getParentobjid());
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Builds one SQL block for the Invoice row linked through Invoice2Budget and, when
	 * invoiceitemxml is set, the InvoiceItem rows linked through InvoiceItem2Invoice, then
	 * executes it once. A null sql from an empty mainxml or from makeBulkSQL returns false with a
	 * duplicate warning.
	 */
	public boolean doInsert() {
		String sql = null, usql = "";
		TemplateQuery query = new TemplateQuery();
		if (!tu.isEmptyValue(this.getMainxml()))	{
			sql = query.makeBulkSQL(true, this.getMainxml(), "Invoice2Budget", this.getUsername(), this.getGroupuser());
			this.maindata = query.getTableData();
			tu.applyObjectRule("Invoice", 1, 2, this.maindata);
			EventListener.registerPreInsertEvent("Invoice", this.maindata);
		}
		if (sql == null) {
			if (ApplicationConstants.GENERATE_LOG) {logger.info(" WARNING: Parent record exists! Duplicate record");}
			return false;
		}
		if (ApplicationConstants.GENERATE_LOG) { logger.info("parent ObjId=" + query.getObjId());}
		// Must run before the item step, which passes parentobjid to copyParentBQN2Child as the
		// parent id.
		this.setParentobjid(query.getObjId());
		if (!tu.isEmptyValue(this.getInvoiceitemxml())) {
			// Item SQL is appended to the parent SQL so both run in one execution; getTableData
			// then returns the item rows, after the parent rows were already taken into maindata.
			sql += query.makeBulkSQL(false, this.getInvoiceitemxml(), "InvoiceItem2Invoice", this.getUsername(), this.getGroupuser());
			this.invoiceitemdata = query.getTableData();
			tu.applyObjectRule("Invoiceitem", 1, 2, this.invoiceitemdata);
			EventListener.registerPreInsertEvent("InvoiceItem", this.invoiceitemdata);
			// Collects a statement that is wrapped in begin/end and run through executeQuery only
			// after the main block reports rows.
			usql += "\n\t\t" + tu.copyParentBQN2Child(this.getObject(), "InvoiceItem", "InvoiceItem2Invoice", this.getParentobjid());
		}
		sql += "\t\t end;";
		query.setQuery(sql);
		if (ApplicationConstants.GENERATE_LOG) {	logger.info(query.getQuery());	}
		// Post-insert steps run for the invoice first, then for the items; the item rule, relation
		// and event run even without item xml, using whatever invoiceitemdata holds, which is an
		// empty table on a fresh object.
		if (query.getTableResultset().getRowCount() > 0) {
			usql = usql.equals("") ? "" : "\n\t begin" + usql + "\n\t end;";
			if (!usql.equals("")) {
				tu.executeQuery(usql);
			}
			if (ApplicationConstants.GENERATE_LOG) {	logger.info(usql);	}
			tu.applyObjectRule("Invoice", 1, 1, this.maindata);
			//write the MTM relations here
			tu.applyMTMRelation("Invoice", "Invoice", this.getParentobjid());
			EventListener.registerPostInsertEvent("Invoice", this.maindata);
			tu.applyObjectRule("Invoiceitem", 1, 1, this.invoiceitemdata);
			tu.applyMTMRelation("invoiceitem", "Invoice", this.getParentobjid());
			EventListener.registerPostInsertEvent("InvoiceItem", this.invoiceitemdata);
			return true;
		} else {
			return false;
		}
	}
}
