/*
 * Provides query, delete and insert operations for Maintenance records, building SQL through
 * TemplateQuery and wrapping each database call with EventListener notifications and object-rule
 * calls. Callers set the object name, user, group, parent id, search data, paging and XML payloads
 * through the setters before calling doSelect, doSelectChild, doDelete or doInsert. doInsert joins
 * the parent and up to three optional child payloads into one SQL block, then runs a second block
 * of copyParentBQN2Child statements for the children. doInsert stores the new parent object id in
 * parentobjid, so later calls on the same instance target that record.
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

public class MaintenanceImpl implements QueryEvent {

	protected static Log logger = LogFactory.getLog(MaintenanceImpl.class);
	/**
	 * Shared by every instance; its GENERATE_LOG flag decides whether each generated SQL string is
	 * logged.
	 */
	protected static ApplicationConstants ACONST = new ApplicationConstants();
	protected static TemplateUtility tu = new TemplateUtility();

	/**
	 * Holds the last parent rows: the query result after doSelect, or the parsed parent XML after
	 * doInsert, which is reused by the post-insert rule and event.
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
	 * Rows per page, used only when page is above zero.
	 */
	protected int pagesize = 30;
	/**
	 * One-based page number; the default 0, or any negative value, leaves doSelect unpaged.
	 */
	protected int page;

	/**
	 * Parent XML; when it is empty, doInsert returns false before running any SQL.
	 */
	protected String mainxml;
		/**
		 * Optional child XML payloads, each appended to the parent insert only when non-empty.
		 */
		protected String servicepartsxml;
		protected String servicepartsdeleteid;
		protected String serviceresourcexml;
		protected String serviceresourcedeleteid;
		protected String maintenancelogxml;
		protected String maintenancelogdeleteid;
	
	/**
	 * Parsed child rows from doInsert. They start as empty tables, and the post-insert rule and
	 * event calls still receive them when the matching XML was empty.
	 */
	protected TemplateTable servicepartsdata = new TemplateTable();
	protected TemplateTable serviceresourcedata = new TemplateTable();
	protected TemplateTable maintenancelogdata = new TemplateTable();
	

	/**
	 * Layout: aliased select columns, an @, the table list, another @, then the join condition,
	 * where (+) marks an Oracle-style outer join so a Maintenance row without a ServiceTotal row
	 * is still returned.
	 */
	public String MaintenanceFilter = "servicetotal.totalcost TotalCost@Maintenance,ServiceTotal@Maintenance.objid=ServiceTotal.ServiceTotal2Maintenance(+)";
	public String ServicepartsFilter = "partprice.domaincode DomainCode,partlist.partcode PartCode,partprice.partno PartNo,partprice.partspec Description,partprice.unitprice UnitPrice,partprice.UmCode UmCode,servicepartcost.partcost PartCost@partlist,partprice,ServiceParts,ServicePartCost@ServiceParts.ServiceParts2partprice=partprice.objid and partprice.partprice2partlist=partlist.objid and ServiceParts.objid=ServicePartCost.ServicePartCost2ServiceParts(+)  order by ServiceParts.name";
	public String ServiceresourceFilter = "partprice.UmCode UmCode,partprice.unitprice Rate,servicelabor.partcost Total@partprice,ServiceResource,ServiceLabor@ServiceResource.ServiceResource2partprice=partprice.objid and ServiceResource.objid=ServiceLabor2ServiceResource order by ServiceResource.name";
	public String MaintenancelogFilter = "";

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

		public String getServicepartsxml() {
			return servicepartsxml;
		}

		public void setServicepartsxml(String servicepartsxml) {
			this.servicepartsxml = servicepartsxml;
		}

		public String getServicepartsdeleteid() {
			return servicepartsdeleteid;
		}

		public void setServicepartsdeleteid(String servicepartsdeleteid) {
			this.servicepartsdeleteid = servicepartsdeleteid;
		}
		
		public String getServiceresourcexml() {
			return serviceresourcexml;
		}

		public void setServiceresourcexml(String serviceresourcexml) {
			this.serviceresourcexml = serviceresourcexml;
		}

		public String getServiceresourcedeleteid() {
			return serviceresourcedeleteid;
		}

		public void setServiceresourcedeleteid(String serviceresourcedeleteid) {
			this.serviceresourcedeleteid = serviceresourcedeleteid;
		}
		
		public String getMaintenancelogxml() {
			return maintenancelogxml;
		}

		public void setMaintenancelogxml(String maintenancelogxml) {
			this.maintenancelogxml = maintenancelogxml;
		}

		public String getMaintenancelogdeleteid() {
			return maintenancelogdeleteid;
		}

		public void setMaintenancelogdeleteid(String maintenancelogdeleteid) {
			this.maintenancelogdeleteid = maintenancelogdeleteid;
		}
	
	/**
	 * Chooses one of four SQL builders: a non-empty parentobjid selects the single row whose ObjId
	 * equals it, otherwise the parsed searchdata drives the search, and a non-empty parentfilter
	 * switches either case to its object-filter variant.
	 */
	public TemplateTable doSelect(String[] column, String[] datatype,
			String parentfilter) {
		String sql = "";
		TemplateQuery query = new TemplateQuery();
		EventListener.registerPreQueryParent("Maintenance", column, datatype);
		query.setUserName(getUsername());
		if (tu.isEmptyValue(parentfilter)) {
			if (!tu.isEmptyValue(getParentobjid())) {
				query.makeTableSelect(getObject(), "ObjId", "=",
						getParentobjid(), column, datatype);
			} else {
				query.makeSQL(getObject(), query.getArrayData(getSearchdata()),
						column, datatype);
			}
		} else {
			if (!tu.isEmptyValue(getParentobjid())) {
				query.makeTableSelectObjectFilter(getObject(), "ObjId", "=",
						getParentobjid(), column, datatype, parentfilter);
			} else {
				query.makeObjectFilterSQL(getObject(), query
						.getArrayData(getSearchdata()), column, datatype,
						parentfilter);
			}
		}
		if (ACONST.GENERATE_LOG) {
			logger.info(query.getQuery());
		}
		// Converts the one-based page to a zero-based start row, e.g. page 3 with pagesize 30
		// starts at row 60 and fetches 30 rows.
		if (getPage() > 0) {
			int startrow = (getPage() - 1) * getPagesize();
			query.setStartRow(startrow);
			query.setNumRows(getPagesize());
		}
		// The result also replaces maindata, so getters on this instance reflect the latest
		// select.
		maindata = query.getTableResultset();
		EventListener.registerPostQueryParent("Maintenance", column, datatype);
		return maindata;
	}

	/**
	 * Builds SQL for rows of childname linked through relfield to parent id pid, adding
	 * childfilter when it is non-empty.
	 */
	public TemplateTable doSelectChild(String childname, String relfield,
			String pid, String[] column, String[] datatype, String childfilter) {
		String sql = "";
		TemplateTable data = new TemplateTable();
		TemplateQuery query = new TemplateQuery();
		EventListener.registerPreQueryChild("Maintenance", childname, pid,
				relfield, column, datatype);
		if (tu.isEmptyValue(childfilter)) {
			sql = query.makeChildSql(getObject(), childname, relfield, pid,
					column, datatype);
		} else {
			sql = query.makeChildObjectFilterSql(getObject(), childname,
					relfield, pid, column, datatype, childfilter);
		}
		query.setQuery(sql);
		data = query.getTableResultset();
		if (ACONST.GENERATE_LOG) {
			logger.info(query.getQuery());
		}
		// The post-query child event fires only when at least one row came back; an empty result
		// still returns the empty table.
		if (data.getRowCount() > 0) {
			EventListener.registerPostQueryChild("Maintenance", childname,
					pid, relfield, column, datatype);
		}

		return data;
	}

	/**
	 * Deletes the record named by parentobjid, with childtabs and the group user passed to
	 * removeSql. An empty generated statement returns false before any rule or event runs.
	 */
	public boolean doDelete(String[] childtabs) {
		TemplateQuery query = new TemplateQuery();
		String sql = query.removeSql("Maintenance", getParentobjid(),
				childtabs, groupuser);
		if (!tu.isEmptyValue(sql)) {
			tu.applyObjectRuleForDelete("Maintenance",
					2, 2, getParentobjid());
			EventListener.registerPreDeleteEvent("Maintenance",
					getParentobjid());
			query.setQuery(sql);
			if (ACONST.GENERATE_LOG) {
				logger.info(query.getQuery());
			}
			// Success is judged by a non-empty result set; on zero rows the pre-delete rule and
			// event have already run, but the post-delete ones do not.
			if (query.getTableResultset().getRowCount() > 0) {
				tu.applyObjectRuleForDelete("Maintenance",
						2, 1,
						getParentobjid());
				EventListener
						.registerPostDeleteEvent("Maintenance", getParentobjid());
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs in two phases. First the parent and child inserts are concatenated into one block that
	 * ends with "end;", and only if that block returns rows does a second block of child update
	 * statements run. After that come the post-insert rules, relations and events.
	 */
	public boolean doInsert() {
		String sql = null;
		String usql = "";
		TemplateQuery query = new TemplateQuery();

		// getTableData is read right after each makeBulkSQL, before the next call on the shared
		// query object.
		if (!tu.isEmptyValue(getMainxml())) {
			sql = query.makeBulkSQL(true, getMainxml(), "",
					getUsername(), getGroupuser());
			maindata = query.getTableData();
			
			tu.applyObjectRule("Maintenance", 1,
					2, maindata);
			EventListener.registerPreInsertEvent("Maintenance", maindata);
		}

		// sql is still null either because mainxml was empty or because makeBulkSQL returned null;
		// both cases log the duplicate warning and return false.
		if (sql == null) {
			if (ACONST.GENERATE_LOG) {
				logger.info(" WARNING: Parent record exists! Duplicate record");
			}
			return false;
		}
		if (ACONST.GENERATE_LOG) {
			logger.info("parent ObjId=" + query.getObjId());
		}
		// Must run before the child sections, because copyParentBQN2Child reads the parent id
		// through getParentobjid.
		setParentobjid(query.getObjId());
		
			// Each child payload is linked through its named foreign-key column, and its statement
			// from copyParentBQN2Child is collected in usql for the second phase.
			if (!tu.isEmptyValue(getServicepartsxml())) {
				sql = sql
						+ query.makeBulkSQL(false, getServicepartsxml(),
								"ServiceParts2Maintenance",
								getUsername(), getGroupuser());
				servicepartsdata = query.getTableData();
				
				tu.applyObjectRule("Serviceparts",
						1, 2,
						servicepartsdata);
				EventListener.registerPreInsertEvent("ServiceParts",
						servicepartsdata);

				usql = usql
						+ "\n\t\t"
						+ tu.copyParentBQN2Child(getObject(), "ServiceParts",
								"ServiceParts2Maintenance", getParentobjid());
			}
			if (!tu.isEmptyValue(getServiceresourcexml())) {
				sql = sql
						+ query.makeBulkSQL(false, getServiceresourcexml(),
								"ServiceResource2Maintenance",
								getUsername(), getGroupuser());
				serviceresourcedata = query.getTableData();
				
				tu.applyObjectRule("Serviceresource",
						1, 2,
						serviceresourcedata);
				EventListener.registerPreInsertEvent("ServiceResource",
						serviceresourcedata);

				usql = usql
						+ "\n\t\t"
						+ tu.copyParentBQN2Child(getObject(), "ServiceResource",
								"ServiceResource2Maintenance", getParentobjid());
			}
			if (!tu.isEmptyValue(getMaintenancelogxml())) {
				sql = sql
						+ query.makeBulkSQL(false, getMaintenancelogxml(),
								"MaintenanceLog2Maintenance",
								getUsername(), getGroupuser());
				maintenancelogdata = query.getTableData();
				
				tu.applyObjectRule("Maintenancelog",
						1, 2,
						maintenancelogdata);
				EventListener.registerPreInsertEvent("MaintenanceLog",
						maintenancelogdata);

				usql = usql
						+ "\n\t\t"
						+ tu.copyParentBQN2Child(getObject(), "MaintenanceLog",
								"MaintenanceLog2Maintenance", getParentobjid());
			}
		
		// Closes the block for the parent and any children; the SQL from makeBulkSQL supplies the
		// opening.
		sql = sql + "\t\t end;";

		query.setQuery(sql);
		if (ACONST.GENERATE_LOG) {
			logger.info(query.getQuery());
		}
		if (query.getTableResultset().getRowCount() > 0) {
			// Wraps any collected child statements in their own begin/end block; when no child XML
			// was supplied, usql stays empty and nothing runs.
			usql = usql.equals("") ? "" : "\n\t begin" + usql + "\n\t end;";
			if (!usql.equals("")) {
				tu.executeQuery(usql);
			}

			if (ACONST.GENERATE_LOG) {
				logger.info(usql);
			}
			tu.applyObjectRule("Maintenance",
					1, 1, maindata);
			tu.applyMTMRelation("Maintenance", "Maintenance", getParentobjid());
			EventListener.registerPostInsertEvent("Maintenance", maindata);
			
				// These child rules, relations and events run whether or not the matching child
				// XML was supplied.
				tu.applyObjectRule("Serviceparts",
						1, 1,
						servicepartsdata);
				tu.applyMTMRelation("serviceparts", "Maintenance",
						getParentobjid());
				EventListener.registerPostInsertEvent("ServiceParts",
						servicepartsdata);
			
				tu.applyObjectRule("Serviceresource",
						1, 1,
						serviceresourcedata);
				tu.applyMTMRelation("serviceresource", "Maintenance",
						getParentobjid());
				EventListener.registerPostInsertEvent("ServiceResource",
						serviceresourcedata);
			
				tu.applyObjectRule("Maintenancelog",
						1, 1,
						maintenancelogdata);
				tu.applyMTMRelation("maintenancelog", "Maintenance",
						getParentobjid());
				EventListener.registerPostInsertEvent("MaintenanceLog",
						maintenancelogdata);
			
			return true;
		}
		return false;
	}
	
}
