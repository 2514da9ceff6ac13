/*
 * Handles database access for the "Monthlybid" object. A caller first sets the request state
 * through the setters (object name, search data, parent id, paging, user, group, input XML). It
 * then calls doSelect, doSelectChild, doDelete or doInsert, and each of these builds its SQL
 * through a fresh TemplateQuery and runs it. Every operation is wrapped in EventListener pre and
 * post registrations, and delete and insert also apply object rules through the shared
 * TemplateUtility before and after the statement. doSelect and doInsert both write the shared
 * maindata field, and doInsert replaces parentobjid with the new record's id, so later calls on
 * the same instance target that record.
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

public class MonthlybidImpl implements QueryEvent {

  protected static Log logger = LogFactory.getLog(MonthlybidImpl.class);
  /**
   * Its GENERATE_LOG flag decides whether each method logs the query it built.
   */
  protected static ApplicationConstants ACONST = new ApplicationConstants();
  /**
   * Static, so shared by every instance; it provides the empty-value checks, object rules and raw
   * query execution used below.
   */
  protected static TemplateUtility tu = new TemplateUtility();
  //CMS Application Variables
  protected TemplateTable maindata = new TemplateTable();
  protected String searchdata, object, parentobjid, filters, bqn, username,
      groupuser, token, clientip;
  /**
   * pagesize defaults to 30 rows; page defaults to 0, which turns paging off in doSelect.
   */
  protected int pagesize = 30, page;
  protected String mainxml;

  /**
   * Public filter expression on projectlead.listdate that joins MonthlyBid by objid and orders by
   * the listdate formatted as mm/dd/yyyy, descending.
   */
  public String MonthlybidFilter = "projectlead.listdate listdate@projectlead,MonthlyBid@projectlead.objid=MonthlyBid.objid order by to_char(projectlead.listdate,'mm/dd/yyyy') desc";

  public void setObject(String strarg) {
    object = strarg;
  }

  public String getObject() {
    return object;
  }

  public void setFilters(String strarg) {
    filters = strarg;
  }

  public String getFilters() {
    return filters;
  }

  public void setBqn(String strarg) {
    bqn = strarg;
  }

  public String getBqn() {
    return bqn;
  }

  public void setClientip(String strarg) {
    clientip = strarg;
  }

  public String getClientip() {
    return clientip;
  }

  public void setPagesize(int strarg) {
    pagesize = strarg;
  }

  public int getPagesize() {
    return pagesize;
  }

  public void setPage(int strarg) {
    page = strarg;
  }

  public int getPage() {
    return page;
  }

  public void setToken(String strarg) {
    token = strarg;
  }

  public String getToken() {
    return token;
  }

  public void setUsername(String strarg) {
    username = strarg;
  }

  public String getUsername() {
    return username;
  }

  public void setMainxml(String strarg) {
    mainxml = strarg;
  }

  public String getMainxml() {
    return mainxml;
  }

  public void setGroupuser(String strarg) {
    groupuser = strarg;
  }

  public String getGroupuser() {
    return groupuser;
  }

  public void setSearchdata(String strarg) {
    searchdata = strarg;
  }

  public String getSearchdata() {
    return searchdata;
  }

  public void setParentobjid(String strarg) {
    parentobjid = strarg;
  }

  public String getParentobjid() {
    return parentobjid;
  }

  //Select Option
  public TemplateTable doSelect(String[] column, String[] datatype,
                                String parentfilter) {
    String sql = "";
    TemplateQuery query = new TemplateQuery();

    // The pre-query event is registered before any SQL is built, so listeners see the call even
    // when the query returns nothing.
    EventListener.registerPreQueryParent("Monthlybid", column, datatype);
    query.setUserName(getUsername());

    // There are four cases. A set parent id selects that single row by ObjId; otherwise the search
    // data is parsed into criteria. A non-empty parentfilter switches to the object-filter variant
    // of either path.
    if (tu.isEmptyValue(parentfilter)) {
      if (!tu.isEmptyValue(getParentobjid())) {
        query.makeTableSelect(getObject(), "ObjId", "=", getParentobjid(),
                              column, datatype);
      } else {
        query.makeSQL(getObject(), query.getArrayData(getSearchdata()),
                      column, datatype);
      }
    } else {
      if (!tu.isEmptyValue(getParentobjid())) {
        query.makeTableSelectObjectFilter(getObject(), "ObjId", "=",
                                          getParentobjid(), column, datatype, parentfilter);
      } else {
        query.makeObjectFilterSQL(getObject(),
                                  query.getArrayData(getSearchdata()), column, datatype,
                                  parentfilter);
      }
    }

    if (ACONST.GENERATE_LOG)
      logger.info(query.getQuery());

    // Paging is set after the query is built but before getTableResultset runs it. For example,
    // page 3 with pagesize 30 gives startrow 60 and 30 rows. A page of 0 or below fetches all
    // rows.
    if (getPage() > 0) {
      int startrow = (getPage() - 1) * getPagesize();
      query.setStartRow(startrow);
      query.setNumRows(getPagesize());
    }

    // Replaces any earlier maindata, including the table left by doInsert.
    maindata = query.getTableResultset();
    EventListener.registerPostQueryParent("Monthlybid", column, datatype);

    return maindata;
  }

  //Select Option
  public TemplateTable doSelectChild(String childname, String relfield,
                                     String pid, String[] column, String[] datatype,
                                     String childfilter) {
    String sql = "";
    TemplateTable data = new TemplateTable();
    TemplateQuery query = new TemplateQuery();

    EventListener.registerPreQueryChild("Monthlybid", childname, pid, relfield,
                                        column, datatype);

    // An empty childfilter selects plain child SQL; otherwise the filter is passed to the
    // object-filter builder.
    if (tu.isEmptyValue(childfilter)) {
      sql = query.makeChildSql(getObject(), childname, relfield, pid, column,
                               datatype);
    } else {
      sql = query.makeChildObjectFilterSql(getObject(), childname, relfield,
                                           pid, column, datatype, childfilter);
    }

    // Unlike doSelect, the child builders return the SQL, so it must be set on the query before it
    // runs.
    query.setQuery(sql);
    data = query.getTableResultset();

    if (ACONST.GENERATE_LOG)
      logger.info(query.getQuery());

    // The post-child event fires only when rows came back; an empty result skips it.
    if (data.getRowCount() > 0)
      EventListener.registerPostQueryChild("Monthlybid", childname, pid,
                                            relfield, column, datatype);

    return data;
  }


  //Delete Options
  public boolean doDelete(String[] childtabs) {
    TemplateQuery query = new TemplateQuery();

    // Builds the delete for the current parentobjid and the given child tables. An empty result
    // means nothing runs, no rules or events fire, and the method returns false.
    String sql = query.removeSql("Monthlybid", getParentobjid(), childtabs,
                                 groupuser);

    if (!tu.isEmptyValue(sql)) {
      // The delete rule is applied with (2, 2) before the statement and with (2, 1) only after a
      // successful delete.
      tu.applyObjectRuleForDelete("Monthlybid", 2, 2, getParentobjid());
      EventListener.registerPreDeleteEvent("Monthlybid", getParentobjid());
      query.setQuery(sql);
      if (ACONST.GENERATE_LOG) {
        logger.info(query.getQuery());
      }
      // Success is judged by the statement's result set having at least one row.
      if (query.getTableResultset().getRowCount() > 0) {
        tu.applyObjectRuleForDelete("Monthlybid", 2, 1, getParentobjid());
        EventListener.registerPostDeleteEvent("Monthlybid", getParentobjid());
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  //Insert Options
  public boolean doInsert() {
    String sql = null;
    boolean bflag = true;
    String ergsql = "", usql = "";
    TemplateQuery query = new TemplateQuery();

    //Parent XML processing
    if (!tu.isEmptyValue(getMainxml())) {
      sql = query.makeBulkSQL(bflag, getMainxml(), ergsql, getUsername(),
                              getGroupuser());
      maindata = query.getTableData();
      tu.applyObjectRule("Monthlybid", 1, 2, maindata);
      EventListener.registerPreInsertEvent("Monthlybid", maindata);
    }

    //Parent Insert
    if (null == sql) {
      // The logged duplicate-record message is written for any null sql, including the empty-XML
      // case.
      if (ACONST.GENERATE_LOG) {
        logger.info(" WARNING: Parent record exists! Duplicate record");
      }
      return false;
    }

    if (ACONST.GENERATE_LOG) {
      logger.info("parent ObjId=" + query.getObjId());
    }
    // Records the new object's id so applyMTMRelation and later calls on this instance use it.
    setParentobjid(query.getObjId());
    // Appends a trailing "end;" to the bulk SQL before it is executed.
    sql = sql + "\t\t end;";
    //Insert Parent record
    query.setQuery(sql);
    if (ACONST.GENERATE_LOG) {
      logger.info(query.getQuery());
    }

    // The insert counts as done only when the result set has rows; otherwise no post-insert rules
    // or events run.
    if (query.getTableResultset().getRowCount() > 0) {
      //Update child objid with pid
      if (usql.equals("")) {
        usql = "";
      } else {
        usql = "\n\t begin" + usql + "\n\t end;";
      }

      if (!usql.equals("")) {
        tu.executeQuery(usql);
      }
      if (ACONST.GENERATE_LOG) {
        logger.info(usql);
      }
      // After success the rule is applied with (1, 1), mirroring the (1, 2) call made before the
      // insert.
      tu.applyObjectRule("Monthlybid", 1, 1, maindata);
      tu.applyMTMRelation("Monthlybid", "Monthlybid", getParentobjid());
      EventListener.registerPostInsertEvent("Monthlybid", maindata);
      return true;
    }

    return false;
  }

}
