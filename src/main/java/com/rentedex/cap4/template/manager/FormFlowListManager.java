package com.rentedex.cap4.template.manager;

import com.rentedex.apps.collaboration.enums.ColHandleType;
import com.rentedex.apps.collaboration.po.ColSummary;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.content.comment.Comment;
import com.rentedex.ctp.common.po.affair.CtpAffair;

import java.util.List;
import java.util.Map;

/**
 * 4.0中rest接口
 */
public interface FormFlowListManager {

	/*************************个人待办******************************/
	/**
	 * 表单转发
	 * @param infoMap
	 */
	boolean transDoForward(Map<String, String> infoMap);

	/**
	 * 表单删除（删除协同）
	 * @param affairId
	 * @param memberId
	 */
	boolean deleteAffair(String affairId, Long memberId);
	
	/**
	 * 取回
	 * @param summaryId
	 * @param canWithDraw
	 */
	Map<String, Object> takeBack(Long summaryId, boolean canWithDraw);

	/**
	 * 协同撤销
	 * @param summaryId
	 * @param subject
	 * @param type
	 */
	Map<String, Object> transRepeal(Long summaryId, String subject, Integer type);


	/*************************事项详情*****************************/
	/**
	 * 再次发起
	 * @param affairId
	 * @param recrodId
	 * @param dataId
	 * @param summaryId
	 * @param bizId
	 */
	boolean transSendColl(String affairId, Long recrodId, Long dataId, Long summaryId, Long bizId);

	/**
	 * 转发权限验证
	 * @param summaryId
	 */
	List<String> checkForwardPermission(String summaryId);

	/**
	 * 再次发起
	 * @param affairId
	 * @param summaryId
	 */
	boolean transSendCollFromWait(Long affairId, Long summaryId);

	/**
	 * 结束流程
	 * @param affairId
	 * @param recrodId
	 * @param currentActivityId
	 * @param processId
	 */
	boolean finishWorkItem(Long affairId, Long recrodId, Map<String, Object> currentActivityId, Map<String, Object> processId);
	/**
	 * 创建回复意见
	 * @param summary
	 * @param affair
	 * @param currentUser
	 * @param handleType
	 * @param parentId
	 */
	Comment createComment(ColSummary summary, CtpAffair affair, User currentUser, ColHandleType handleType, Map<String, Object> parentId);

	/**
	 * 表单回退上一节点
	 * @param affairId
	 * @param infoMap
	 * @param isPass
	 */
	String transStepBack(Long affairId, Map<String, Object> infoMap, boolean isPass);
}
