/*
 * Supplies the business-application entries for the member-leave clearing screen and hands them to
 * another member. getItems scans every business config, keeps those whose owner id equals the
 * leaving member, and turns each one into a MemberLeaveDetail. updateAuthority joins the chosen
 * ids into one comma-separated string and passes it to businessManager4 with the new owner's name
 * and account. It then writes a log entry. All three collaborators arrive through setters and must
 * be set before either method runs.
 */
package com.rentedex.cap4.form.modules.memberLeave;

import com.rentedex.cap4.form.modules.business.BusinessDAO;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.organization.bo.V3xOrgAccount;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.organization.memberleave.bo.MemberLeaveDetail;
import com.rentedex.ctp.organization.memberleave.manager.AbstractMemberLeaveClearItem;
import com.rentedex.ctp.organization.memberleave.manager.MemberLeaveClearItemInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * 离职清理 业务应用模块
 *
 *
 */
public class Cap4MemberLeaveClearItemBussinessImpl extends AbstractMemberLeaveClearItem  {


	private BusinessManager businessManager4;
	private OrgManager orgManager;
	private BusinessDAO businessDAO4;




	@Override
	public void updateAuthority(Long oldMemberId, Long newMemberId, List<String> ids) throws BusinessException {
		// Titles are read before the owner change and are written to the log only after the update
		// returns.
		String authNames = this.getAuthNames(oldMemberId, ids, new String[]{"title"});

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ids.size(); i++) {
			sb.append(ids.get(i)).append(",");
		}
		V3xOrgMember member = orgManager.getMemberById(newMemberId);
		// The trailing comma is cut, so ids ["11","12"] become "11,12". ids must not be empty,
		// because an empty list reaches substring(0, -1) and throws.
		businessManager4.updatePeopleBelongBatch(sb.toString().substring(0, sb.toString().length() - 1), newMemberId, member.getName(), "biz", member.getOrgAccountId());

		this.saveLog(oldMemberId, newMemberId, authNames);
	}

	@Override
	public MemberLeaveClearItemInterface.Category getCategory() {
		return MemberLeaveClearItemInterface.Category.BusinessCap4;
	}

	@Override
	public List<MemberLeaveDetail> getItems(long memberId) throws BusinessException {
		List<MemberLeaveDetail> result = new ArrayList<MemberLeaveDetail>();
		V3xOrgMember member = orgManager.getMemberById(memberId);
		// An unknown member yields an empty list rather than an error.
		if (member == null) return result;

		List<CapBizConfig> allCtpBizConfig = businessDAO4.getAllCtpBizConfig();
		for (CapBizConfig capBizConfig : allCtpBizConfig){
			Long ownerId = capBizConfig.getOwnerId();
			// The Long owner id is unboxed and compared by value with the primitive memberId.
			if (capBizConfig.getOwnerId()==memberId){

				// The account name comes from the owner's own account, while the account id set
				// below comes from the config record.
				Long orgAccountId = orgManager.getMemberById(ownerId).getOrgAccountId();
				V3xOrgAccount v3xOrgAccount = orgManager.getAccountById(orgAccountId);
				String accountName = v3xOrgAccount.getName();
				MemberLeaveDetail memberLeaveDetail = new MemberLeaveDetail();

				memberLeaveDetail.setId(capBizConfig.getId().toString());
				memberLeaveDetail.setDealInterfaceClassName(this.getClass().getSimpleName());
				memberLeaveDetail.setType(ResourceUtil.getString("member.leave.business.title"));
				memberLeaveDetail.setAccountName(accountName);
				memberLeaveDetail.setAccountId(capBizConfig.getOrgAccountId());
				memberLeaveDetail.setContent(member.getName());
				memberLeaveDetail.setTitle(capBizConfig.getName());
				result.add(memberLeaveDetail);
			}

		}
		return result;
	}

	@Override
	public Integer getSortId() {
		/*显示顺序 排在第三*/
		return 3;
	}

	public void setBusinessManager4(BusinessManager businessManager4) {
		this.businessManager4 = businessManager4;
	}

	public void setOrgManager(OrgManager orgManager) {
		this.orgManager = orgManager;
	}

	public void setBusinessDAO4(BusinessDAO businessDAO4) {
		this.businessDAO4 = businessDAO4;
	}
}
