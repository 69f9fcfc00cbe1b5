/*
 * Fetches app listings from the cloud service over HTTP and maps them into local beans. Both
 * public methods build a type/value pair and pass it to callMplus. callMplus gets a ticket from
 * the injected MplusApi, posts to the domain plus /svr/package, checks the transport flag and then
 * the service result code, and returns the data list. Each list element is read as a map of string
 * fields. setMplusApi has to be called before either public method, because callMplus uses
 * mplusApi first.
 */
package com.rentedex.cap4.validity.service;

import com.rentedex.apps.mplus.api.MplusApi;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.template.util.HttpClientUtil;
import com.rentedex.cap4.validity.po.CAPCloudResource;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.json.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class CloudResourceManagerImpl implements CloudResourceManager {

    private static final Log logger = CtpLogFactory.getLog(CloudResourceManagerImpl.class);

    private static final String getCloudAppPath = "/svr/package";

    /**
     * Service code passed to mplusApi.getTicket to obtain the ticket sent with each request.
     */
    private static final String getCloudAppServiceCode = "m20000000000006666";

    /**
     * The response's code field must equal this for callMplus to return data. Any other value
     * raises the 1002 error.
     */
    private static final String resultCodeValueSuccess = "1000";

    private static final String resultCodeKey = "code";

    private static final String resultMsgKey = "msg";

    private static final String resultDataKey = "data";

    private static final String ticketKey = "ticket";

    private static final String corpIdKey = "corpId";

    private static final String parameterTypeKey = "parameterType";

    private static final String sizeKey = "size";

    private static final String appVersionKey = "app_version";

    private static final String mallUrlKey = "mall_url";

    private static final String serviceNameKey = "service_name";

    private static final String logoKey = "logo";

    private static final String downloadUrlKey = "download_url";

    private static final String isSuccessKey = "isSuccess";

    private static final String typeKey = "type";

    private static final String typeValueKind = "kind";

    private static final String typeValueSingle = "single";

    private static final String valueKey = "value";

    /**
     * getCloudApp sends this value with type kind. getCloudResourceByGoodsId instead sends type
     * single with a goods id.
     */
    private static final String typeCodeApp = "biz_service";

    private MplusApi mplusApi;

    public void setMplusApi(MplusApi mplusApi) {
        this.mplusApi = mplusApi;
    }

    @Override
    public List<BizConfigBean> getCloudApp() throws BusinessException {
    	List<BizConfigBean> bizConfigBeans = new ArrayList<BizConfigBean>();
    	Map<String, Object> params = new HashMap<String, Object>();
    	params.put(typeKey, typeValueKind);
    	params.put(valueKey, typeCodeApp);
    	
    	List mplusResults = callMplus(params);
    	// Each element of the data list is cast to a map. Its six fields are read with
    	// ParamUtil.getString into a new BizConfigBean, and the beans keep the order the service
    	// returned.
    	for (int index = 0; index < mplusResults.size(); index++) {
    		Map<String, Object> mplusResult = (Map<String, Object>) mplusResults.get(index);
    		
    		BizConfigBean bizConfigBean = new BizConfigBean();
    		bizConfigBean.setName(ParamUtil.getString(mplusResult, serviceNameKey));
        	bizConfigBean.setSize(ParamUtil.getString(mplusResult, sizeKey));
        	bizConfigBean.setVersion(ParamUtil.getString(mplusResult, appVersionKey));
        	bizConfigBean.setDetailUrl(ParamUtil.getString(mplusResult, mallUrlKey));
        	bizConfigBean.setBizIcon(ParamUtil.getString(mplusResult, logoKey));
        	bizConfigBean.setDownloadUrl(ParamUtil.getString(mplusResult, downloadUrlKey));
        	
        	bizConfigBeans.add(bizConfigBean);
    	}
        return bizConfigBeans;
    }

	@Override
	public CAPCloudResource getCloudResourceByGoodsId(String goodsId) throws BusinessException {
		
    	Map<String, Object> params = new HashMap<String, Object>();
    	params.put(typeKey, typeValueSingle);
    	params.put(valueKey, goodsId);
    	
    	List mplusResults = callMplus(params);
    	// An empty data list gives null. Otherwise only the first element is used, even if the
    	// service returns several.
    	if(mplusResults.size()==0)
    		return null;
    	Map<String, Object> mplusResult = (Map<String, Object>) mplusResults.get(0);
		CAPCloudResource capCloudResource = new CAPCloudResource();
		capCloudResource.setServiceName(ParamUtil.getString(mplusResult, serviceNameKey));
		// The goods name is also filled from service_name, so both fields hold the same value.
		capCloudResource.setGoodsName(ParamUtil.getString(mplusResult, serviceNameKey));
		capCloudResource.setSize(ParamUtil.getString(mplusResult, sizeKey));
		capCloudResource.setAppVersion(ParamUtil.getString(mplusResult, appVersionKey));
		capCloudResource.setMallUrl(ParamUtil.getString(mplusResult, mallUrlKey));
		capCloudResource.setDownloadUrl(ParamUtil.getString(mplusResult, downloadUrlKey));

        return capCloudResource;
	}
	
	/**
	 * Only type and value are copied from params, each as a string, so any other entries are
	 * dropped. A new ticket is requested on every call.
	 */
	private List callMplus(Map<String, Object> params) throws BusinessException{
        logger.info("mplusApi.getDomain():" + mplusApi.getDomain());
        String ticket = mplusApi.getTicket(getCloudAppServiceCode);
        Map<String, Object> param = new HashMap<String, Object>();
        param.put(ticketKey, ticket);
        param.put(typeKey, ParamUtil.getString(params, typeKey));
        param.put(valueKey, ParamUtil.getString(params, valueKey));
        param.put(parameterTypeKey,HttpClientUtil.ParameterType.SERVLET_TYPE.getValue());
        
		Map<String, Object> resultMap = HttpClientUtil.doPost(mplusApi.getDomain()+ getCloudAppPath, param);
		logger.info("call "+mplusApi.getDomain()+ getCloudAppPath+":"+param);
		// Boolean.valueOf gives true only for the text "true" in any letter case. Any other
		// isSuccess value is logged with the code field and thrown as BusinessException code 1001.
		boolean isSuccess = Boolean.valueOf(resultMap.get(isSuccessKey).toString());
		if (!isSuccess) {
			logger.error("call "+mplusApi.getDomain()+ getCloudAppPath+":"+resultMap.get(resultCodeKey).toString());
			BusinessException exception = new BusinessException("网络异常");
			exception.setCode("1001");
			throw exception;
		}
		// A reply that passed the transport check is then compared with 1000, and a mismatch logs
		// the msg field and throws code 1002. On success, the data entry is returned as a raw
		// List.
		String resultCode = resultMap.get(resultCodeKey).toString();
		if (!resultCodeValueSuccess.equals(resultCode)) {
			logger.error("call "+mplusApi.getDomain()+ getCloudAppPath+":"+resultMap.get(resultMsgKey).toString());
			BusinessException exception = new BusinessException("云联异常");
			exception.setCode("1002");
			throw exception;
		}
		return (List)resultMap.get(resultDataKey);
	}
	
	public static void main(String [] args){
		String response="123vv";
		Map resultMap=(Map<String,Object>)JSONUtil.parseJSONString(response);
		resultMap.get("ticket");
	}
}
