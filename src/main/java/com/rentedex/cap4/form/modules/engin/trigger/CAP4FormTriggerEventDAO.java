/*
 * Declares storage for form trigger events, which are saved, moved between integer states and read
 * back by state or id. updateState works either on one event by id or on every event in a given
 * state. getRecords returns either all matches or one FlipInfo page.
 */
package com.rentedex.cap4.form.modules.engin.trigger;

import com.rentedex.cap4.form.po.CAPFormTriggerEvent;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.FlipInfo;

import java.util.List;

public interface CAP4FormTriggerEventDAO {

  void save(CAPFormTriggerEvent event) throws BusinessException;

  void update(List<CAPFormTriggerEvent> event) throws BusinessException;

  void updateState(Long eventId, int state) throws BusinessException;

  void updateState(int oldState, int newState) throws BusinessException;

  List<CAPFormTriggerEvent> getRecords(int state) throws BusinessException;

  CAPFormTriggerEvent getRecordById(long id) throws BusinessException;

  List<CAPFormTriggerEvent> getRecords(FlipInfo fi, int state) throws BusinessException;

  int countByState(int state) throws BusinessException;

}
