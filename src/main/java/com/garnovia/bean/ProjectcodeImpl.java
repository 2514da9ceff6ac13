/*
 * Holds the state of a Projectcode request and runs its select, child-select, delete and insert
 * operations. Callers fill the fields through the setters first, because each operation reads them
 * rather than taking parameters. Each operation builds its SQL with a fresh TemplateQuery and runs
 * it between EventListener pre and post notifications. doInsert can also insert MainCode child
 * rows from maincodexml in the same statement as the parent. It then copies parent values to those
 * children through follow-up SQL that runs only after the parent insert succeeds. doInsert
 * overwrites parentobjid with the new ObjId, which later calls on the same instance then use.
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

public class ProjectcodeImpl implements QueryEvent  {

	protected static Log logger = LogFactory.getLog(ProjectcodeImpl.class);
	protected static  ApplicationConstants ACONST = new ApplicationConstants();
	protected static  TemplateUtility tu=new TemplateUtility();
	/**
	 * Holds the rows from the last doSelect, or the parent rows parsed by doInsert.
	 */
	protected TemplateTable maindata=new TemplateTable();;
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
	protected int page;
	protected String mainxml;
	protected String maincodexml;
	protected String maincodedeleteid;
	/**
	 * Holds the MainCode rows parsed from maincodexml; it keeps its earlier contents when doInsert
	 * gets no maincode XML.
	 */
	protected TemplateTable maincodedata=new TemplateTable();
	public String ProjectcodeFilter="";
	public String MaincodeFilter="";	
    public void setObject(String value)
    {this.object = value;}
    public String getObject()
    { return this.object;	}
    public void setFilters(String value)
    {this.filters = value;}
    public String getFilters()
    { return this.filters;	}
    public void setBqn(String value)
    {this.bqn = value;}
    public String getBqn()
    { return this.bqn;	}
    public void setClientip(String value)
    {this.clientip = value;}
    public String getClientip()
    { return this.clientip;	}
    public void setPagesize(int value)
    {this.pagesize = value;}
    public int getPagesize()
    { return this.pagesize;	}
    public void setPage(int value){this.page = value;}
    public int getPage(){ return this.page;	}
    public void setToken(String value){this.token = value;}
    public String getToken(){ return this.token;	}
    public void setUsername(String value){this.username = value;}
    public String getUsername(){ return this.username;	}
    public void setMainxml(String value){this.mainxml = value;}
    public String getMainxml(){ return this.mainxml;	}
    public void setGroupuser(String value) { this.groupuser = value; }
    public String getGroupuser() { return this.groupuser; }
    public void setSearchdata(String value) { this.searchdata = value; }
    public String getSearchdata() { return this.searchdata; }
    public void setParentobjid(String value) { this.parentobjid = value; }
    public String getParentobjid() { return this.parentobjid; }
    
    public String getMaincodexml(){return this.maincodexml;}
	public void setMaincodexml(String value){this.maincodexml=value;}
	public String getMaincodedeleteid(){return this.maincodedeleteid;}
	public void setMaincodedeleteid(String value){this.maincodedeleteid=value;}
	public ProjectcodeImpl() {
		super();
	}
	
	/**
	 * Chooses the builder from whether parentfilter and parentobjid are empty: a searchdata search
	 * when parentobjid is empty, otherwise a select on ObjId, using the object-filter variant when
	 * parentfilter is set.
	 */
	public TemplateTable doSelect(String[] column, String[] datatype,String parentfilter){
		String sql="";
		TemplateQuery query=new TemplateQuery(); 
		EventListener.registerPreQueryParent("Projectcode",column,datatype) ;
	    query.setUserName(getUsername());
		if (tu.isEmptyValue(parentfilter))if (tu.isEmptyValue(getParentobjid())) query.makeSQL(getObject(), query.getArrayData(getSearchdata()), column,datatype); else query.makeTableSelect(getObject(),"ObjId", "=", getParentobjid(), column,datatype);
		else
		if (tu.isEmptyValue(getParentobjid())) query.makeObjectFilterSQL(getObject(), query.getArrayData(getSearchdata()), column,datatype, parentfilter);
		else query.makeTableSelectObjectFilter(getObject(), "ObjId", "=", getParentobjid(), column,datatype, parentfilter);
		
		if (ACONST.GENERATE_LOG) logger.info(query.getQuery());
		if (getPage()>0){
			// Converts the 1-based page to an offset, e.g. page 2 with pagesize 30 starts at row
			// 30.
			int startrow=(getPage()-1)*getPagesize();
			query.setStartRow(startrow);
			query.setNumRows(getPagesize());
		}
		maindata=query.getTableResultset();
		EventListener.registerPostQueryParent("Projectcode",column,datatype) ;
		return maindata;
	}
	
   public TemplateTable doSelectChild(String childname, String relfield,String pid , String[] column, String[] datatype, String childfilter) {
		String sql="";
		TemplateTable data=new TemplateTable(); 
		TemplateQuery query=new TemplateQuery();
		EventListener.registerPreQueryChild("Projectcode",childname,pid,relfield,column,datatype);
		if(tu.isEmptyValue(childfilter))sql=query.makeChildSql(getObject(), childname, relfield, pid, column, datatype);
		else sql=query.makeChildObjectFilterSql(getObject(), childname, relfield, pid, column, datatype, childfilter);
		query.setQuery(sql);
		data=query.getTableResultset();
		if (ACONST.GENERATE_LOG) logger.info(query.getQuery());
		// The post-query child event fires only when rows were found.
		if (data.getRowCount()>0)
		EventListener.registerPostQueryChild("Projectcode",childname,pid,relfield,column,datatype);
		return data;
	}
	
	public boolean doDelete(String [] childtabs) {
		  TemplateQuery query=new TemplateQuery(); 
		  // An empty removal SQL makes the method return false without rules or events.
		  String sql=query.removeSql("Projectcode", getParentobjid(), childtabs , groupuser); 
		  if (!tu.isEmptyValue(sql)){
			  tu.applyObjectRuleForDelete("Projectcode", 2, 2, getParentobjid());
			  EventListener.registerPreDeleteEvent("Projectcode", getParentobjid()); 
			  query.setQuery(sql);
			  if (ACONST.GENERATE_LOG) logger.info(query.getQuery());
			  // Post-delete rules and events run only when execution yields rows.
			  if (query.getTableResultset().getRowCount()>0){
				  tu.applyObjectRuleForDelete("Projectcode", 2, 1, getParentobjid());
				  EventListener.registerPostDeleteEvent("Projectcode", getParentobjid());
				  return true;
			  }
		  }
		  return false;
	 }
	
	
	public boolean doInsert(){
		String sql=null,usql="";
		TemplateQuery query=new TemplateQuery(); 
		// sql stays null when mainxml is empty, which the next check reports as a duplicate and
		// returns false.
		if (!tu.isEmptyValue(getMainxml())){ sql=query.makeBulkSQL(true, getMainxml(), "",getUsername(),getGroupuser());
		 maindata=query.getTableData();
		 tu.applyObjectRule("Projectcode",1, 2,maindata);
		 EventListener.registerPreInsertEvent("Projectcode",maindata);
		}  
		if (sql ==null) {
			if (ACONST.GENERATE_LOG) logger.info(" WARNING: Parent record exists! Duplicate record");
			return false;
		 }
		if (ACONST.GENERATE_LOG) logger.info("parent ObjId="+query.getObjId());
		// Set before the child SQL is built, because the copy helpers below take the new parent
		// ObjId.
		setParentobjid(query.getObjId());
	if (!tu.isEmptyValue(getMaincodexml()) ){
					       // Appends the MainCode bulk SQL for relation MainCode2ProjectCode to
					       // the parent SQL, so both run as one statement; the false flag differs
					       // from the parent call's true.
					       sql=sql+query.makeBulkSQL(false, getMaincodexml(), "MainCode2ProjectCode",getUsername(),getGroupuser());
					       maincodedata=query.getTableData();
					       tu.applyObjectRule("Maincode",1, 2,maincodedata);
						   EventListener.registerPreInsertEvent("MainCode",maincodedata);
		                   String[] autofieldMainCodelist ={"projectcode"};
						   // Builds follow-up SQL that copies the parent's projectcode field and
						   // its BQN into the linked MainCode rows; it runs only after the main
						   // statement succeeds.
						   usql=usql+"\n\t\t"+tu.copyParent2Child(maindata, "MainCode", autofieldMainCodelist, "MainCode2ProjectCode", getParentobjid());
					       usql=usql+"\n\t\t"+tu.copyParentBQN2Child(getObject(), "MainCode", "MainCode2ProjectCode", getParentobjid());
						}
		sql=sql+"\t\t end;";
		query.setQuery(sql);
		if (ACONST.GENERATE_LOG) logger.info(query.getQuery());
	    if (query.getTableResultset().getRowCount()>0){
	    	 // Wraps any follow-up SQL in begin/end, e.g. with no maincodexml, usql stays "" and
	    	 // nothing extra executes.
	    	 usql=  (usql.equals("")? "" : "\n\t begin"+ usql+"\n\t end;"); 
	    	 if (!usql.equals("")) tu.executeQuery(usql);
	    	 if (ACONST.GENERATE_LOG) logger.info(usql);
	    	tu.applyObjectRule("Projectcode",1, 1,maindata);
			tu.applyMTMRelation("Projectcode", "Projectcode",getParentobjid());
			EventListener.registerPostInsertEvent("Projectcode",maindata);
			// The MainCode rules, relation and event run whenever the parent insert succeeds,
			// using maincodedata as it stands even when no maincode XML was given.
			tu.applyObjectRule("Maincode",1, 1,maincodedata);
		    tu.applyMTMRelation("maincode", "Projectcode",getParentobjid());
		    EventListener.registerPostInsertEvent("MainCode",maincodedata);
		    return true;
		}
		return false;
	}
	

	
}
