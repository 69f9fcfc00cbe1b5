/* Stand-in for the data-service engine's class-record store interface: only the members this
 * module calls. */
package com.rentedex.datamagic.engine.service;

import com.rentedex.datamagic.engine.vo.ArticulatedRecords;

/** Stores which business id and version a generated class token belongs to. */
public interface ArticulatedRecordService {

    ArticulatedRecords getServiceMapping(String classToken, String version);

    boolean saveServiceMapping(ArticulatedRecords articulatedRecords);

    boolean update(ArticulatedRecords articulatedRecords);
}
