/*
 * Gives the Jobexperience object its query and write operations: filtered or unfiltered parent
 * selects with optional paging, child selects, deletes and XML-driven inserts, all issued through
 * TemplateQuery. Each operation reports to EventListener before and after its query, and deletes
 * and inserts also apply TemplateUtility object rules on both sides. Setters must be called before
 * any do method, since the methods read only instance fields. maindata is replaced by doSelect and
 * doInsert, and doInsert writes the created ObjId back into parentobjid for later calls.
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

	public class JobexperienceImpl implements QueryEvent {
		
		protected static Log logger = LogFactory.getLog(JobexperienceImpl.class);
		
		protected static ApplicationConstants ACONST = new ApplicationConstants();
		/**
		 * Static, so one helper instance serves every object of this class.
		 */
		protected static TemplateUtility tu = new TemplateUtility();
	
		/**
		 * Replaced on each doSelect with the fetched rows and on each doInsert with the parsed
		 * insert data.
		 */
		protected TemplateTable maindata = new TemplateTable();
		
		/* fields variables for Object doSelect() */
		protected String searchdata;
		protected String object;
		protected String parentobjid;
		protected String filters;
		protected String bqn;
		protected String username;
		protected String groupuser;
		protected String token;
		protected String clientip;
		protected int pagesize=30;
		/**
		 * Zero by default, which turns paging off; page 1 is the first page.
		 */
		protected int page;
		protected String mainxml;
		
		/* fields variables for event filter */
		public String JobexperienceFilter="";
		
		public JobexperienceImpl() {}
	
		public void setObject(String data) {
			this.object = data;
		}
	
		public String getObject() {
			return this.object;
		}
	
		public void setFilters(String filters) {
			this.filters = filters;
		}
	
		public String getFilters() {
			return this.filters;
		}
	
		public void setBqn(String bqn) {
			this.bqn = bqn;
		}
	
		public String getBqn() {
			return this.bqn;
		}
		
		public void setClientip(String clientip) {
			this.clientip = clientip;
		}
	
		public String getClientip() {
			return this.clientip;
		}
	
		public void setPagesize(int data) {
			this.pagesize = data;
		}
	
		public int getPagesize() {
			return this.pagesize;
		}
		
		public void setPage(int data) {
			this.page = data;
		}
	
		public int getPage() {
			return this.page;
		}
		
		public void setToken(String token) {
			this.token = token;
		}
	
		public String getToken() {
			return this.token;
		}
		
		public void setUsername(String u){
			this.username = u;
		}
		
		public String getUsername(){
			return this.username;
		}
		
		public void setMainxml(String data) {
			this.mainxml = data;
		}
	
		public String getMainxml() {
			return this.mainxml;
		}
		
		public void setGroupuser(String data) {
			this.groupuser = data;
		}
	
		public String getGroupuser() {
			return groupuser;
		}
		
		public void setSearchdata(String data) {
			this.searchdata = data;
		}
	
		public String getSearchdata() {
			return searchdata;
		}
		
		public void setParentobjid(String data){
			this.parentobjid = data;
		}
		public String getParentobjid() {
			return this.parentobjid;
		}
		
		/**
		 * When parentobjid is not empty the query selects by ObjId; otherwise searchdata is split
		 * into an array and passed to the search builder. A non-empty filter switches either path
		 * to its object-filter builder. The user name is set before building, and the post-query
		 * event runs even when nothing is found.
		 */
		public TemplateTable doSelect(String[] column, String[] datatype, String filter) {
			
			String psql = "";
			
			TemplateQuery clsQry = new TemplateQuery();
			
			/* For EventListener class */
			EventListener.registerPreQueryParent("Jobexperience", column, datatype);
			/* End */
			
			clsQry.setUserName(getUsername());
			
			if (tu.isEmptyValue(filter)) {
				if (!tu.isEmptyValue(this.getParentobjid())){
					clsQry.makeTableSelect(getObject(), "ObjId", "=", getParentobjid(), column,datatype);
				} else {
					String[] sdata = clsQry.getArrayData(getSearchdata());
					clsQry.makeSQL(getObject(),sdata, column,datatype);
				}
			} else {
				if (!tu.isEmptyValue(this.getParentobjid())) {
					clsQry.makeTableSelectObjectFilter(getObject(), "ObjId", "=", getParentobjid(), column,datatype,filter);
					
				} else {
					String[] sdata = clsQry.getArrayData(this.getSearchdata());
					clsQry.makeObjectFilterSQL(getObject(),sdata, column,datatype,filter);
				}
			}
			
			if (ACONST.GENERATE_LOG)logger.info(clsQry.getQuery());
			
			// With page 2 and pagesize 30, startrow = (2 - 1) * 30 = 30, so rows from 30 on are
			// read, 30 at most.
			int startrow = 0;
			if (this.getPage()>0) {
				startrow = (this.getPage() - 1) * this.getPagesize();
				clsQry.setStartRow(startrow);
				clsQry.setNumRows(this.getPagesize());
			}
			maindata = clsQry.getTableResultset();

			EventListener.registerPostQueryParent("Jobexperience", column, datatype);		
			return maindata;	
		}
		
		/**
		 * Picks the plain or filter child SQL builder by whether filter is empty, then executes
		 * it; the result is returned directly and maindata is not touched. The post-query child
		 * event needs at least one row.
		 */
		public TemplateTable doSelectChild(String kid,String field, String id, String[] column, String[] datatype, String filter) {
			
			String psql = "";
			TemplateTable d = new TemplateTable();
			TemplateQuery clsQry = new TemplateQuery();
			
			/* For EventListener class */
			EventListener.registerPreQueryChild("Jobexperience",kid, id, field, column, datatype);
			/* End */
			
			if (tu.isEmptyValue(filter)) {
				psql = clsQry.makeChildSql(this.getObject(), kid, field, id, column, datatype);
			} else {
				psql = clsQry.makeChildObjectFilterSql(this.getObject(), kid, field, id, column, datatype, filter);
			}
			
			clsQry.setQuery(psql);
			d = clsQry.getTableResultset();
			if (ACONST.GENERATE_LOG)logger.info(clsQry.getQuery());
			
			if (d.getRowCount() > 0) {
				EventListener.registerPostQueryChild("Jobexperience",kid, id, field, column, datatype);
			}
			
			return d;	
		}
		
		/**
		 * Returns false with no rule or event when removeSql produces nothing for parentobjid,
		 * childtabs and groupuser. Otherwise the before-delete rule and event always run, but the
		 * after-delete rule and event, and the true result, need the delete statement to return
		 * rows.
		 */
		public boolean doDelete(String[] childtabs) {
			String psql = null;
			
			TemplateQuery clsQry = new TemplateQuery();
			psql = clsQry.removeSql("Jobexperience", this.getParentobjid(),childtabs,this.groupuser);
			
			if (!tu.isEmptyValue(psql)) {
				
				// object rule before the delete event
				tu.applyObjectRuleForDelete("Jobexperience", 2, 2, this.getParentobjid());
				
				EventListener.registerPreDeleteEvent("Jobexperience", this.getParentobjid());
				
				clsQry.setQuery(psql);
				if (ACONST.GENERATE_LOG)logger.info(clsQry.getQuery());
				
				if (clsQry.getTableResultset().getRowCount() > 0) {
					// object rule after the delete event
					tu.applyObjectRuleForDelete("Jobexperience", 2, 1, this.getParentobjid());										
					EventListener.registerPostDeleteEvent("Jobexperience", this.getParentobjid());
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		/**
		 * An empty mainxml skips makeBulkSQL, so psql stays null and the method returns false with
		 * the same log text used for a duplicate. Otherwise getTableData supplies the rows used by
		 * the pre-insert rule and event.
		 */
		public boolean doInsert() {
			String psql = null;
			String usql = "";
			TemplateQuery clsQry = new TemplateQuery();
			
			if (!tu.isEmptyValue(getMainxml())) {
				psql = clsQry.makeBulkSQL(true, this.getMainxml(), "", getUsername(), getGroupuser());
				
				maindata = clsQry.getTableData();
				// object rule before the insert event
				tu.applyObjectRule("Jobexperience", 1, 2, maindata);
										
				EventListener.registerPreInsertEvent("Jobexperience", maindata);
			}

			if (psql == null){
				if (ACONST.GENERATE_LOG)logger.info(" WARNING: Parent record exists! Duplicate record");				
				return false;
			}

			if (ACONST.GENERATE_LOG)logger.info("parent ObjId="+clsQry.getObjId());
			
			// Must come before the post-insert steps, which read parentobjid for the many-to-many
			// relation.
			this.setParentobjid(clsQry.getObjId());
						
			psql = psql + "\t\t end;";
			clsQry.setQuery(psql);
			if (ACONST.GENERATE_LOG)logger.info(clsQry.getQuery());
			// False is returned without the post-insert rule, relation or event when execution
			// yields no rows.
			if (clsQry.getTableResultset().getRowCount() > 0) {
				
				if (usql.equals("")) {
					usql = "";
				} else {
					usql = "\n\t begin" + usql + "\n\t end;";
				}
				
				if (!usql.equals("")) {
					tu.executeQuery(usql);
				}
				
				if (ACONST.GENERATE_LOG)logger.info(usql);
				
				// object rule after the insert event
				tu.applyObjectRule("Jobexperience", 1, 1, maindata);
				
				tu.applyMTMRelation("Jobexperience", "Jobexperience", this.getParentobjid());
				EventListener.registerPostInsertEvent("Jobexperience", maindata);

				return true;
			} else {
				return false;
			}
		}
	}
