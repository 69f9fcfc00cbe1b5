/*
 * Supplies the form entries for the member-leave clearing screen and moves their ownership to
 * another member. getItems asks the form definition DAO for forms whose ownerId is the leaving
 * member, without a total count. It maps each returned row to a MemberLeaveDetail and caches
 * account names by account id. updateAuthority joins the selected ids with commas and passes them,
 * with the new member's id and account, to changeOwner. It then writes a log entry. It reports the
 * same category as the business-application item but sorts first.
 */
package com.rentedex.cap4.form.modules.memberLeave;

import com.rentedex.cap4.form.modules.formlist.CAP4FormListManager;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.organization.bo.V3xOrgAccount;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.organization.memberleave.bo.MemberLeaveDetail;
import com.rentedex.ctp.organization.memberleave.manager.AbstractMemberLeaveClearItem;
import com.rentedex.ctp.organization.memberleave.manager.MemberLeaveClearItemInterface;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 离职清理 表单模块
 *
 *
 */
public class Cap4MemberLeaveClearItemFormImpl extends AbstractMemberLeaveClearItem  {

    private CAP4FormListManager cap4FormListManager;
    private CAP4FormCacheManager cap4FormCacheManager;

    private OrgManager orgManager;

    @Override
    public void updateAuthority(Long oldMemberId, Long newMemberId, List<String> ids) throws BusinessException {
        // Titles are gathered before the ownership change and are logged only once changeOwner
        // returns.
        String authNames = this.getAuthNames(oldMemberId, ids, new String[]{"title"});

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            sb.append(ids.get(i)).append(",");
        }
        V3xOrgMember newMember = orgManager.getMemberById(newMemberId);
        // The trailing comma is dropped, so ["5","6"] becomes "5,6". An empty ids list makes
        // substring(0, -1) throw.
        cap4FormListManager.changeOwner(sb.toString().substring(0, sb.toString().length() - 1), newMember.getOrgAccountId(), newMemberId);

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
        // An unknown member gets an empty list.
        if (member == null) return result;

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ownerId", memberId);
        FlipInfo fi = new FlipInfo();
        // Only the rows are needed, so the total count is switched off.
        fi.setNeedTotal(false);

        List<Map<String, Object>> data = cap4FormCacheManager.getCap4FormDefinitionDAO().showFormListByOwner(fi, params);

        // With no rows the loop is skipped and the empty result is returned.
        if (!Strings.isEmpty(data)) {
            Map<Long, String> map = new HashMap<Long, String>();
            String accountName = "";
            for (Map<String, Object> m : data) {
                // A cache hit needs the row's orgAccountId to be a Long equal to a stored key.
                // Otherwise the account is looked up again and stored under the parsed Long.
                if (map.containsKey(m.get("orgAccountId"))) {
                    accountName = map.get(m.get("orgAccountId"));
                } else {
                    // The value is parsed from its string form, so a numeric value of any type in
                    // the row converts.
                    Long accountId = Long.valueOf(m.get("orgAccountId").toString());
                    V3xOrgAccount v3xOrgAccount = orgManager.getAccountById(accountId);
                    accountName = v3xOrgAccount.getName();
                    map.put(accountId, accountName);
                }

                MemberLeaveDetail memberLeaveDetail = new MemberLeaveDetail();
                // Every row must carry id, orgAccountId and formName, or toString throws.
                memberLeaveDetail.setId(m.get("id").toString());
                memberLeaveDetail.setDealInterfaceClassName(this.getClass().getSimpleName());
                memberLeaveDetail.setType(ResourceUtil.getString("member.leave.form.title"));
                memberLeaveDetail.setAccountName(accountName);
                memberLeaveDetail.setAccountId(Long.parseLong(m.get("orgAccountId").toString()));
                memberLeaveDetail.setContent(member.getName());
                memberLeaveDetail.setTitle(m.get("formName").toString());
                result.add(memberLeaveDetail);
            }
        }
        return result;
    }

    @Override
    public Integer getSortId() {
        /*显示顺序 排在第一*/
        return 1;
    }

    public void setCap4FormListManager(CAP4FormListManager cap4FormListManager) {
        this.cap4FormListManager = cap4FormListManager;
    }

    public void setOrgManager(OrgManager orgManager) {
        this.orgManager = orgManager;
    }

    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }
}
