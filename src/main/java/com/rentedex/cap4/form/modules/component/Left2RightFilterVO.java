/*
 * Carries the on/off switches that a picker component uses to drop kinds of form fields from its
 * left-hand list, and is handed to Left2RightUtil.filterFormFieldBean by the components that
 * filter through it. Six components here override getFilterVO, and four of them use the
 * nine-argument constructor.
 */
package com.rentedex.cap4.form.modules.component;

public class Left2RightFilterVO {
	private boolean filterAttr;// 属性,必填
	private boolean filterHW;// 硬件,
	private boolean filterRFlow;// 内外部流程,
	private boolean filterFlowDealOption;// 流程事件相关
	private boolean filterLbs;// 地图,
	/**
	 * Its name is negative, unlike the other flags, and it defaults to false; its meaning depends
	 * on the code that reads it.
	 */
	private boolean notFilterMapLocate;//是否过滤地图位置字段
	private boolean filterCustom;//自定义组件
	private boolean filterTextArea;//是否过滤多行文本
	private boolean filterImage;//是否过滤图片
	
	public Left2RightFilterVO() {
	}

	/**
	 * Leaves notFilterMapLocate, filterTextArea and filterImage false. For example,
	 * ComponentLeft2Right4FormLogs passes (false, true, false, false, false, true), which sets
	 * only filterHW and filterCustom.
	 */
	public Left2RightFilterVO(boolean filterAttr, boolean filterHW, boolean filterRFlow, boolean filterFlowDealOption, boolean filterLbs, boolean filterCustom) {
		this.filterAttr = filterAttr;
		this.filterHW = filterHW;
		this.filterRFlow = filterRFlow;
		this.filterFlowDealOption = filterFlowDealOption;
		this.filterLbs = filterLbs;
		this.filterCustom = filterCustom;
	}
	
	/**
	 * Arguments follow the field order: attr, HW, RFlow, FlowDealOption, Lbs, notFilterMapLocate,
	 * Custom, TextArea, Image. The sixth argument here is the map-locate flag, while the sixth
	 * argument of the six-argument constructor is custom.
	 */
	public Left2RightFilterVO(boolean filterAttr, boolean filterHW, boolean filterRFlow, boolean filterFlowDealOption, boolean filterLbs, boolean notFilterMapLocate, boolean filterCustom, boolean filterTextArea,boolean filterImage) {
		this.filterAttr = filterAttr;
		this.filterHW = filterHW;
		this.filterRFlow = filterRFlow;
		this.filterFlowDealOption = filterFlowDealOption;
		this.filterLbs = filterLbs;
		this.notFilterMapLocate = notFilterMapLocate;
		this.filterCustom = filterCustom;
		this.filterTextArea = filterTextArea;
		this.filterImage = filterImage;
	}
	
	/**
	 * filterImage can be set only through the nine-argument constructor, since the class has no
	 * setter for it.
	 */
	public boolean isFilterImage() {
		return filterImage;
	}

	public boolean isFilterAttr() {
		return filterAttr;
	}

	public void setFilterAttr(boolean filterAttr) {
		this.filterAttr = filterAttr;
	}

	public boolean isFilterHW() {
		return filterHW;
	}

	public void setFilterHW(boolean filterHW) {
		this.filterHW = filterHW;
	}

	public boolean isFilterRFlow() {
		return filterRFlow;
	}

	public void setFilterRFlow(boolean filterRFlow) {
		this.filterRFlow = filterRFlow;
	}

	public boolean isFilterFlowDealOption() {
		return filterFlowDealOption;
	}

	public void setFilterFlowDealOption(boolean filterFlowDealOption) {
		this.filterFlowDealOption = filterFlowDealOption;
	}

	public boolean isFilterLbs() {
		return filterLbs;
	}

	public void setFilterLbs(boolean filterLbs) {
		this.filterLbs = filterLbs;
	}
	
	public boolean isFilterCustom() {
		return filterCustom;
	}

	public void setFilterCustom(boolean filterCustom) {
		this.filterCustom = filterCustom;
	}

	public boolean isNotFilterMapLocate() {
		return notFilterMapLocate;
	}

	public void setNotFilterMapLocate(boolean noFilterMapLocate) {
		notFilterMapLocate = noFilterMapLocate;
	}

	public boolean isFilterTextArea() {
		return filterTextArea;
	}

	public void setFilterTextArea(boolean filterTextArea) {
		this.filterTextArea = filterTextArea;
	}
}
