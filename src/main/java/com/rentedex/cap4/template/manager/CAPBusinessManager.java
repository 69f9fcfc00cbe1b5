package com.rentedex.cap4.template.manager;

import java.util.Collection;

/**
 * CAP业务填单管理
 */
public interface CAPBusinessManager {

	/**
	 * 判断当前登录人员是否具备指定业务填单权限
	 *
	 * @param pathId
	 * @return
	 */
	boolean checkBizOwnerAuth4Template(Long pathId);

	/**
	 * 判断当前登录人员是否具备指定业务填单权限
	 *
	 * @param pathIds
	 * @return
	 */
	boolean checkBizOwnerAuth4Template(Collection<Long> pathIds);
}
