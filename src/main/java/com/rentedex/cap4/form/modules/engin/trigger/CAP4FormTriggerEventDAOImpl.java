/*
 * Implements the trigger event store on DBAgent, binding named HQL parameters from a map in every
 * query. save commits at once, while update and both updateState forms issue no commit here. Reads
 * select by state in createTime order. They return either one page chosen by the caller or, in
 * getRecords(int), every page fetched in a loop sized by countByState.
 */
package com.rentedex.cap4.form.modules.engin.trigger;

import com.rentedex.cap4.form.po.CAPFormTriggerEvent;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.FlipInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CAP4FormTriggerEventDAOImpl implements CAP4FormTriggerEventDAO {

  @Override
  public void save(CAPFormTriggerEvent event) throws BusinessException {
    DBAgent.save(event);
    DBAgent.commit();
  }

  @Override
  public void update(List<CAPFormTriggerEvent> event) throws BusinessException {
    // Merges every entity in the list; no commit follows in this method.
    DBAgent.mergeAll(event);
  }

  @Override
  public void updateState(Long eventId, int state) throws BusinessException {
    String sql = "UPDATE CAPFormTriggerEvent SET state = :state WHERE id = :id";
    Map<String, Object> map = new HashMap<>();
    map.put("state", state);
    map.put("id", eventId);
    // A bulk HQL update that changes the row by id without loading the entity first.
    DBAgent.bulkUpdate(sql, map);
  }

  @Override
  public void updateState(int oldState, int newState) throws BusinessException {
    // Moves every event in oldState to newState in one statement.
    String sql = "UPDATE CAPFormTriggerEvent SET state = :newState WHERE state = :oldState";
    Map<String, Object> map = new HashMap<>();
    map.put("newState", newState);
    map.put("oldState", oldState);
    DBAgent.bulkUpdate(sql, map);
  }

  @Override
  public List<CAPFormTriggerEvent> getRecords(int state) throws BusinessException {
    FlipInfo fi = new FlipInfo();
    // 每次处理900条数据
    fi.setSize(900);
    List<CAPFormTriggerEvent> list = new ArrayList<>();
    // The total comes from a separate count query so that FlipInfo can work out the number of
    // pages before any rows are read.
    fi.setTotal(countByState(state));
    int page = fi.getPages();
    String sql = "FROM CAPFormTriggerEvent WHERE state = :state ORDER BY createTime";
    Map<String, Object> map = new HashMap<>();
    map.put("state", state);
    // Pages are numbered from 1. Each find call refills the data in fi with that page, and the
    // page is then appended. If getPages returns 0, the loop is skipped and an empty list is
    // returned.
    for (int i=1; i<= page; i++) {
      fi.setPage(i);
      DBAgent.find(sql, map, fi);
      list.addAll(fi.getData());
    }
    return list;
  }

  @Override
  public CAPFormTriggerEvent getRecordById(long id) throws BusinessException {
    String sql = "FROM CAPFormTriggerEvent WHERE id = :id";
    Map<String, Object> map = new HashMap<>();
    map.put("id", id);
    // Returns the first row the id query yields.
    return (CAPFormTriggerEvent) DBAgent.find(sql, map).get(0);
  }

  @Override
  public List<CAPFormTriggerEvent> getRecords(FlipInfo fi, int state) throws BusinessException {
    String sql = "FROM CAPFormTriggerEvent WHERE state = :state ORDER BY createTime";
    Map<String, Object> map = new HashMap<>();
    map.put("state", state);
    // The caller sets the page and size on fi; find fills its data, which is returned as the
    // result.
    DBAgent.find(sql, map, fi);
    return fi.getData();
  }

  @Override
  public int countByState(int state) throws BusinessException {
    // Counts matching ids; getRecords(int) uses this count to size its paging loop.
    String sql = "select count(id) from CAPFormTriggerEvent WHERE state = :state";
    Map<String, Object> map = new HashMap<>();
    map.put("state", state);
    return DBAgent.count(sql, map);
  }
}
