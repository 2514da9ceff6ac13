/*
 * Reads, inserts and deletes records of the "Boqqnt" object, plus its child records, by way of
 * TemplateQuery, and fires an EventListener hook before and after each step. Callers fill in state
 * through the setters first: object name, parent ObjId, search data, insert XML, user, group, page
 * and page size. Each operation builds its own TemplateQuery, but all of them share this bean's
 * fields. doInsert saves the new ObjId into parentobjid, so a later doDelete or parent-filtered
 * doSelect on the same bean targets the record just inserted.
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

public class BoqqntImpl implements QueryEvent  {
  protected static Log logger = LogFactory.getLog(BoqqntImpl.class);
  protected static ApplicationConstants ACONST =new ApplicationConstants();
  
  protected static TemplateUtility tu=new TemplateUtility();

  /**
   * Holds the table from the last doSelect, or the parsed insert data from doInsert, which the
   * object rules and insert events then receive.
   */
  protected  TemplateTable maindata=new TemplateTable();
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
   * Rows per page, used only when page is positive. It defaults to 30 unless a caller sets it.
   */
  protected int pagesize=30;
  /**
   * One-based page number. A value of zero or below turns paging off, and the query returns every
   * matching row.
   */
  protected int page;
  
  protected String mainxml;
  
  //You can extend or modify this syntax for record filtering for custom requirement.
  public String BoqqntFilter="";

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

  public TemplateTable doSelect(String[] column,String[] datatype,String parentfilter) {
    String sql="";
    TemplateQuery query=new TemplateQuery();

    // The pre-query hook fires before any SQL is built, so listeners see the same column and
    // datatype arrays that the query will use.
    EventListener.registerPreQueryParent("Boqqnt",column,datatype);
    query.setUserName(getUsername());

    // The SQL is chosen from four builders by two tests: whether an extra parent filter was given,
    // and whether a parent ObjId is set. With an ObjId, the select matches ObjId exactly; without
    // one, the parsed search data drives the WHERE clause.
    if (!tu.isEmptyValue(parentfilter)) {

      if (!tu.isEmptyValue(getParentobjid())) {
          query.makeTableSelectObjectFilter(getObject(),"ObjId","=",getParentobjid(),column,datatype,parentfilter);
      } else {
           query.makeObjectFilterSQL(getObject(),query.getArrayData(getSearchdata()),column,datatype,parentfilter);
      }
    } else {

      if (!tu.isEmptyValue(getParentobjid())) {
        query.makeTableSelect(getObject(),"ObjId","=",getParentobjid(),column,datatype);
      } else {
        query.makeSQL(getObject(),query.getArrayData(getSearchdata()),column,datatype);
      }
    }

    if (ACONST.GENERATE_LOG) {
      logger.info(query.getQuery());
    }

    // Turns the page number into a zero-based offset. For example, page 3 with page size 30 gives
    // startrow (3-1)*30 = 60 and asks for 30 rows.
    if (getPage()>0) {
      int startrow = (getPage() - 1) * getPagesize();

      query.setStartRow(startrow);
      query.setNumRows(getPagesize());
    }

    maindata=query.getTableResultset();

    EventListener.registerPostQueryParent("Boqqnt",column,datatype);

    return maindata;
  }


  public TemplateTable doSelectChild(String childname,String relfield,String pid,String[] column,String[] datatype,String childfilter) {
      String sql="";
      TemplateTable data=new TemplateTable();
      TemplateQuery query=new TemplateQuery();
      EventListener.registerPreQueryChild("Boqqnt",childname,pid,relfield,column,datatype);
      // An empty child filter uses the plain child SQL on relfield = pid; otherwise the filter is
      // merged into the child query.
      if (tu.isEmptyValue(childfilter)) {
          sql = query.makeChildSql(getObject(),childname,relfield,pid,column,datatype);
      } else {
         sql = query.makeChildObjectFilterSql(getObject(),childname,relfield,pid, column, datatype, childfilter);
      }
      query.setQuery(sql);
      data = query.getTableResultset();

       if (ACONST.GENERATE_LOG) {
       logger.info(query.getQuery());
       }


      // The post-query child hook fires only when at least one child row came back, so listeners
      // never see an empty result.
      if (data.getRowCount()>0) {
          EventListener.registerPostQueryChild("Boqqnt",childname,pid,relfield,column,datatype);
      }

      return data;
  }
  public boolean doDelete(String[] childtabs) {
    TemplateQuery query=new TemplateQuery();
    // The delete SQL is built for the parent ObjId and the given child tables. If it comes back
    // empty, no rules or events run and the method returns false.
    String sql=query.removeSql("Boqqnt",getParentobjid(),childtabs,groupuser);
    if (!tu.isEmptyValue(sql)) {
      // rule type 2, stage 2 (before delete)
      tu.applyObjectRuleForDelete("Boqqnt",2,2,getParentobjid());
      EventListener.registerPreDeleteEvent("Boqqnt",getParentobjid());

      query.setQuery(sql);

      if (ACONST.GENERATE_LOG) {
        logger.info(query.getQuery());
      }

      // The after-delete rule and event run only if the executed statement reports rows. Otherwise
      // the pre-delete hooks have already fired, yet the method still returns false.
      if (query.getTableResultset().getRowCount() > 0) {
        // rule type 2, stage 1 (after delete)
        tu.applyObjectRuleForDelete("Boqqnt",2,1,getParentobjid());
        EventListener.registerPostDeleteEvent("Boqqnt",getParentobjid());
        return true;
      }
    }
    return false;
  }

  public boolean doInsert() {
    String sql=null;
    String usql="";

    TemplateQuery query=new TemplateQuery();

    
    // Only non-empty insert XML produces SQL; makeBulkSQL also fills the table data that the
    // before-insert rule and event receive.
    if (!tu.isEmptyValue(getMainxml() )) {
      sql=query.makeBulkSQL(true,getMainxml(),"",getUsername(),getGroupuser());
      maindata=query.getTableData();

      // rule type 1, stage 2 (before insert)
      tu.applyObjectRule("Boqqnt",1,2,maindata);
      EventListener.registerPreInsertEvent("Boqqnt",maindata);

    }

    // A null sql means either no XML was given or makeBulkSQL produced no statement, which the log
    // message treats as a duplicate parent.
    if (sql==null) {
      if (ACONST.GENERATE_LOG) {
        logger.info(" WARNING: Parent record exists! Duplicate record");
      }

      return false;
    }
    if (ACONST.GENERATE_LOG) {
      logger.info("parent ObjId="+query.getObjId());
    }

    // The generated ObjId is stored before execution so the many-to-many relation step below can
    // use it as the parent id.
    setParentobjid(query.getObjId());

    // Closes the statement block that the bulk SQL opened, before the whole text is run as one
    // query.
    sql = sql + "\t\t end;";

    query.setQuery(sql);

    if (ACONST.GENERATE_LOG) {
      logger.info(query.getQuery());
    }

    // Success is judged by the result set's row count. The after-insert rule, relation update and
    // post-insert event run only in that case.
    if (query.getTableResultset().getRowCount() > 0) {

      usql = usql.equals("") ? "" :"\n	 begin"+usql+"\n	 end;";

      if (!usql.equals("")) {
        tu.executeQuery(usql);
      }

      if (ACONST.GENERATE_LOG) {
        logger.info(usql);

      }

      // rule type 1, stage 1 (after insert)
      tu.applyObjectRule("Boqqnt",1,1,maindata);
      tu.applyMTMRelation("Boqqnt","Boqqnt",getParentobjid());

      EventListener.registerPostInsertEvent("Boqqnt",maindata);

      return true;
    } else {
      return false;
    }
  }
}
