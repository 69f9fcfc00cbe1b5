package com.rentedex.cap4.form.modules.mutibusinessmenu;

import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;

import java.util.List;

/**
 * <p>Title       : Cap4OA查询统计来源</p>
 * <p>Description : Cap4OA查询统计来源</p>
 */
public class MutiBusinessSourceType4ReportCenter extends MutiBusinessSourceType{
	
	/**
     * 元数据类型 id
     * 
     * @return
     */
	@Override
    public String getId() {
	    return "formQuery";
    }

	/**
     * 元数据类型名称
     * @return
     */
	@Override
    public String getName() {
	    return ResourceUtil.getString("form.bizconfig.link.label.formquery");
    }
	
	/**
	 * 获取支持的元数据类型编号
	 * @return
	 */
	@Override
	public String getSupportedTypeCode(){
		// "4" is also the code of MutiBusinessSourceType4SingleForm; in sourceTypeMap4code,
		// whichever of the two beans init() iterates last owns "4".
		return "4";
	}

	/**
     * 查询查找范围
     * @return
     */
	@Override
    public String getSupportedSearchType() {
	    return "2";
    }

	/**
     * 获取多业务菜单内显示图标
     * @return
     */
	@Override
    public String getIcon() {
		return "common_second_3.png";
    }

	/**
	 * 获取所有表单应用的 BO
	 * @param user
	 * @param conditionType
	 * @param conditionValue
	 * @param isAll 是否遍历所有的PC
	 * @param containCurrentForm 
	 * @param bizId
	 * @param appType
	 * @return
	 * @throws BusinessException 
	 */
	@Override
	public List<MutiFormAppBO> getFormAppBOList(User user,String conditionType,String conditionValue, boolean isAll, boolean containCurrentForm, Long bizId, int appType) throws BusinessException {
		// This overload returns null rather than a list, so callers need a null check before
		// iterating.
		return null;
	}
}
