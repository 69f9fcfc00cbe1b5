/*
 * Base class for mall goods (template, column, custom control) that keeps the raw map returned by
 * the mall and projects it two ways. importFromMallMap merges the incoming map into mallInfo and
 * takes the id and name from the first present key among several alternatives. exportToMallMap
 * returns either the full map or a fixed summary subset, in both cases overlaid with goodsId,
 * goodsName and mallType from the subclass accessors. Subclasses supply storage for the id and
 * name and the type string.
 */
package com.rentedex.cap4.template.bo;

import com.rentedex.cap4.template.util.CAPParamUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 商城商品（模板、栏目、自定义控件）的BO：保存商城返回的商品信息，导出给前台
 */
public abstract class AbstractMallBO {

    /**
     * 导出列表中的一项
     */
    public static final int MALL_MAP_LIST = 0;
    /**
     * 导出商品详情
     */
    public static final int MALL_MAP_DETAIL = 1;

    /**
     * 商城返回的商品信息
     */
    protected Map<String, Object> mallInfo = new HashMap<String, Object>();

    /**
     * 商城商品Id
     */
    public abstract String getGoodId();

    public abstract void setGoodId(String goodId);

    /**
     * 商城商品名称
     */
    public abstract String getGoodName();

    public abstract void setGoodName(String goodName);

    /**
     * 商品的种类：template、column、custom_ctrl
     */
    protected abstract String getMallType();

    /**
     * 清空上一次导入的商品信息
     */
    public void clear() {
        mallInfo.clear();
        setGoodId(null);
        setGoodName(null);
    }

    /**
     * 从商城返回的商品信息导入
     */
    public void importFromMallMap(Map<String, Object> map) {
        if (map == null) {
            return;
        }
        // putAll merges rather than replaces, so keys from an earlier import survive unless clear
        // is called first.
        mallInfo.putAll(map);
        // Key order sets priority: a map holding both goodsId and id takes goodsId.
        String goodId = firstString(map, "goodsId", "goods_id", "id");
        // A map without any of the id keys leaves the current id unchanged.
        if (goodId != null) {
            setGoodId(goodId);
        }
        String goodName = firstString(map, "goodsName", "goods_name", "name", "title");
        if (goodName != null) {
            setGoodName(goodName);
        }
    }

    /**
     * 导出给前台
     * @param type MALL_MAP_LIST 列表项（摘要），MALL_MAP_DETAIL 详情（全部信息）
     */
    public Map<String, Object> exportToMallMap(int type) {
        Map<String, Object> map = new HashMap<String, Object>();
        // Any type other than MALL_MAP_DETAIL yields the summary, not only MALL_MAP_LIST.
        if (type == MALL_MAP_DETAIL) {
            map.putAll(mallInfo);
        } else {
            copyIfPresent(map, "img", "thumb", "price", "version", "description", "isFree", "platform");
        }
        // These are written after the copy, so they override same-named entries taken from
        // mallInfo.
        map.put("goodsId", getGoodId());
        map.put("goodsName", getGoodName());
        map.put("mallType", getMallType());
        return map;
    }

    private void copyIfPresent(Map<String, Object> map, String... keys) {
        for (String key : keys) {
            if (mallInfo.containsKey(key)) {
                map.put(key, mallInfo.get(key));
            }
        }
    }

    private static String firstString(Map<String, Object> map, String... keys) {
        for (String key : keys) {
            String value = CAPParamUtil.getString(map, key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
