/*
 * Node data for the multi-business menu permission tree, kept in step with a PrivMenuBO.
 * setPrivMenuValue copies the menu's id, name, icon and ext fields into local fields (ext12 source
 * type, ext13 sort, ext14 flow menu type, ext15 app type, ext17 source id, ext18 form appmain id).
 * toMenuBO writes the same mapping back. The stored PrivMenuBO is reused, so its other properties
 * survive each round trip.
 */
package com.rentedex.cap4.form.modules.mutibusinessmenu;

import com.rentedex.cap4.form.po.CapMutiBusinessMenu;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.po.BasePO;
import com.rentedex.ctp.privilege.bo.PrivMenuBO;

/**
 * 多业务权限树节点数据对应item
 */
@SuppressWarnings("serial")
public class MutiBusinessMenuItem extends BasePO {
	private Long _mutiMenuId;
	private Integer _sourceType;
	private Long _sourceId;
	private String _name;
	private Long _menuId;
	private Integer _sortId;
	private Long _formAppmainId;
	private Integer _flowMenuType;
	/**
	 * Holds the object given to setPrivMenuBO; toMenuBO creates one on first use if none was set
	 * and then overwrites its mapped fields.
	 */
	private PrivMenuBO privMenuBO;
	/**
	 * Not part of the PrivMenuBO mapping; only setTitle fills it.
	 */
	private String title;
	private String _menuIcon;
	private Integer appType;
	
	public MutiBusinessMenuItem() {
		initialize();
	}
	
	/**
	 * mutiMenu must not be null. menuBO is only copied from, not stored, so a later getPrivMenuBO
	 * builds a new PrivMenuBO.
	 */
	public MutiBusinessMenuItem(PrivMenuBO menuBO, CapMutiBusinessMenu mutiMenu) {
		super();
		setMutiMenuId(mutiMenu.getId());
		setPrivMenuValue(menuBO);
		initialize();
	}
	
	public MutiBusinessMenuItem(Long id) {
		setId(id);
		initialize();
	}

	/**
	 * Empty hook that each constructor calls last.
	 */
	protected void initialize() {
	}
	
	public Long getMutiMenuId() {
		return _mutiMenuId;
	}

	public void setMutiMenuId(Long _mutiMenuId) {
		this._mutiMenuId = _mutiMenuId;
	}

	public Integer getSourceType() {
		return _sourceType;
	}

	public void setSourceType(Integer _sourceType) {
		this._sourceType = _sourceType;
	}

	public Long getSourceId() {
		return _sourceId;
	}

	public void setSourceId(Long _sourceId) {
		this._sourceId = _sourceId;
	}

	public String getName() {
		return _name;
	}

	public void setName(String _name) {
		this._name = _name;
	}

	public Long getMenuId() {
		return _menuId;
	}

	public void setMenuId(Long _menuId) {
		this._menuId = _menuId;
	}

	public Integer getSortId() {
		return _sortId;
	}

	public void setSortId(Integer _sortId) {
		this._sortId = _sortId;
	}

	public Long getFormAppmainId() {
		return _formAppmainId;
	}

	public void setFormAppmainId(Long _formAppmainId) {
		this._formAppmainId = _formAppmainId;
	}

	public Integer getFlowMenuType() {
		return _flowMenuType;
	}

	public void setFlowMenuType(Integer _flowMenuType) {
		this._flowMenuType = _flowMenuType;
	}

	public PrivMenuBO getPrivMenuBO() {
		// Each call rewrites the held PrivMenuBO from the current field values before returning
		// it.
		return toMenuBO();
	}
	public void setPrivMenuBO(PrivMenuBO pri){
		// The object is stored before copying so that later toMenuBO calls update this same
		// instance.
		privMenuBO = pri;
		setPrivMenuValue(pri);
	}

	private void setPrivMenuValue(PrivMenuBO pri) {
		// A null argument leaves the fields as they were, even though setPrivMenuBO has already
		// cleared the held object.
		if(null == pri)
			return;
		_flowMenuType = pri.getExt14();
		_formAppmainId = pri.getExt18();
		_menuId = pri.getId();
		_name = pri.getName();
		_sortId = pri.getExt13();
		_sourceId = pri.getExt17();
		_menuIcon = pri.getIcon();
		appType =pri.getExt15();
		setSourceType(pri.getExt12());
	}

	/**
	 * 转换为PrivMenuBO对象
	 * @return
	 */
	@SuppressWarnings("deprecation")
	private PrivMenuBO toMenuBO(){
		if(null == privMenuBO) {
			privMenuBO = new PrivMenuBO();
		}
		privMenuBO.setExt12(_sourceType);
		// 如果是 信息管理 的类型
		if (_sourceType != null && Enums.SourceType.SOURCE_TYPE_INFOMANAGE.getKey() == _sourceType.intValue()) {
			// The target is only ever set here and never reset, so a reused object keeps newWindow
			// after its source type changes.
			privMenuBO.setTarget("newWindow");
		}
		privMenuBO.setId(_menuId);
		privMenuBO.setName(_name);
		privMenuBO.setExt14(_flowMenuType);
		privMenuBO.setExt17(_sourceId);
		privMenuBO.setExt18(_formAppmainId);
		privMenuBO.setExt13(_sortId);
		privMenuBO.setIcon(_menuIcon);
		privMenuBO.setExt15(appType);
		return privMenuBO;
	}
	
	public String getSourceTypeName() {
		Enums.SourceType type = Enums.SourceType.getEnumByKey(_sourceType);
		return type.getText();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMenuIcon() {
		return _menuIcon;
	}

	public void setMenuIcon(String _menuIcon) {
		this._menuIcon = _menuIcon;
	}

	public Integer getAppType() {
		return appType;
	}

	public void setAppType(Integer appType) {
		this.appType = appType;
	}
}
