/*
 * Converts values for a magic service in the provider direction: arguments coming in and results
 * going out. The constructor builds argument and result type maps from the service detail. It then
 * looks up the provider that is switched on and, when that provider's source is numeric, uses it
 * as the form id for the inherited target field mapping. Each conversion that needed converting is
 * logged at warn level, and a ConvertorException returns null instead of propagating.
 */
package com.rentedex.cap4.magic.convertor;

import com.rentedex.cap4.magic.convertor.log.dao.MagicConvertorLogDao;
import com.rentedex.cap4.magic.dao.IMagicProviderDao;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.utils.MagicPrivateUtils;
import com.rentedex.cap4.magic.vo.AttributeType;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.cap4.magic.vo.MagicServiceDetail;
import com.rentedex.cap4.magic.vo.ResultConfig;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.log.CtpLogFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.logging.Log;

public class MagicProviderDefaultConvertor extends MagicConvertorFactory {
	
	private MagicConvertorLogDao magicConvertorLogDao;
	
	private MagicConvertor mc = null;
	
	/**
	 * setMc must run before init, because init is reached through getMc.
	 */
	public static MagicProviderDefaultConvertor getConvertor(String businessID,String versionID,String methodName){
		MagicProviderDefaultConvertor mpdc = new MagicProviderDefaultConvertor(businessID,versionID,methodName);
		mpdc.setMc(mpdc);
		mpdc.getMc().init(businessID, versionID, methodName);
		return mpdc;
	}
	
	/**
	 * Maps each argument name to its type across all argument groups. If a name repeats across
	 * groups, the last one read wins.
	 */
	private Map<String, ConvertorType> rawDataType = new HashMap<String, ConvertorType>();
	
	/**
	 * Maps each result attribute name to its type, read from the result config's attributes.
	 */
	private Map<String, ConvertorType> resultDataType = new HashMap<String, ConvertorType>();
	
	private MagicProviderDefaultConvertor(String businessID,String versionID,String methodName){
		super(businessID,versionID,methodName);
		if(magicConvertorLogDao == null) {
			magicConvertorLogDao = (MagicConvertorLogDao)AppContext.getBean("magicConvertorLogDao");
		}
		MagicServiceDetail detail =  getMagicServiceDetail();
		if(detail != null){
			Map<String, List<AttributeType>> argsMapper = detail.getArgsMapper();
			if(argsMapper != null){
				Set<Entry<String, List<AttributeType>>> temp = argsMapper.entrySet();
				for(Entry<String, List<AttributeType>> temp1 : temp){
					List<AttributeType> atList = temp1.getValue();
					if(atList != null && !atList.isEmpty()){
						for(AttributeType at : atList){
							rawDataType.put(at.getName(), new ConvertorType(at.getLimitConfig()));
						}
					}
				}
			}
			
			
			ResultConfig resultConfig = detail.getResultConfig();
			if(resultConfig != null){
				List<AttributeType> resultAt = resultConfig.getAttrs();
				if(resultAt != null && !resultAt.isEmpty()){
					for(AttributeType at : resultAt){
						resultDataType.put(at.getName(), new ConvertorType(at.getLimitConfig()));
					}
				}
			}
	        // Any failure here only logs a warning, and construction then finishes without the
	        // target field mapping. For example, a source of "123" gives form id 123, while a
	        // value that Long.parseLong rejects throws and is caught.
	        try {
	        	IMagicProviderDao magicProviderDao = (IMagicProviderDao)AppContext.getBean("magicProviderDao");
	        	MagicServiceProviderPO currentProvider = magicProviderDao.loadProviders(businessID, versionID, MagicEnums.ProviderStatus.ON);
	        	if(currentProvider != null && MagicPrivateUtils.isNumeric(currentProvider.getSource())){
	        		super.initTargetFieldMapper(Long.parseLong(currentProvider.getSource()));
	        	}
	        } catch (Exception e) {
	        	LOGGER.warn(e.getLocalizedMessage(), e);
	        }
		}
		
	}
	
	@Override
	public Object convertArgsData(Object rawData, String rawFieldName, String targetFieldName) {
		// The argument type is looked up by the incoming raw name, while the target name is handed
		// to convertArgs.
		ConvertorType rawFieldType = rawDataType.get(rawFieldName);
		try {
			 ConvertResult result = mc.convertArgs(rawData, rawFieldType, targetFieldName);
			 saveArgsLog(result,rawFieldName,targetFieldName);
			 return result.getData();
		} catch (ConvertorException e) {
			LOGGER.error(e);
			return null;
		}
	}


	@Override
	public Object convertResultData(Object rawData, String rawFieldName, String targetFieldName) {
		// Unlike convertArgsData, the type is looked up by the target name, and the raw name is
		// passed as the method return name.
		ConvertorType rawFieldType = resultDataType.get(targetFieldName);
		try {
			 ConvertResult result = mc.convertResult(rawData, rawFieldName, rawFieldType);
			 // The source is set here so the log shows the original value beside the converted
			 // one.
			 result.setSource(rawData);
			 saveResultLog(result,rawFieldName,targetFieldName);
			 return result.getData();
		} catch (ConvertorException e) {
			LOGGER.error(e);
			return null;
		}
	}

	/**
	 * Results are logged in the same format as arguments.
	 */
	protected void saveResultLog(ConvertResult result, String rawFieldName,
			String targetFieldName) {
		saveArgsLog(result,rawFieldName,targetFieldName);
	}


	protected void saveArgsLog(ConvertResult result, String rawFieldName,
			String targetFieldName) {
		ConvertorType rawDataTypes = result.getRawDataType();
		// Missing type descriptions are replaced by empty ones, so the message prints null and 0
		// instead of failing.
		if(rawDataTypes == null){
			rawDataTypes = new ConvertorType();
		}
		ConvertorType targetDataType = result.getTargetDataType();
		if(targetDataType == null){
			targetDataType = new ConvertorType();
		}
		Object rawData = result.getSource();
		Object data = result.getData();
		MagicServiceDetail msd = getMagicServiceDetail();
		String msg = "";
		// A warning is written only when a conversion was needed; otherwise nothing is logged.
		if(result.isNeedConvert()){
			// The prefix with business id, version, method name and field name is added only when
			// the service detail is available. The rest of the message lists the raw value, both
			// type descriptions and the result.
			if(msd != null){
				msg = " 业务ID为  "+msd.getBusinessId()+" 版本号为 "+msd.getVersionId()+"  方法名为 "+msd.getName()+"的参数值  "+rawFieldName+":";
			}
			msg += rawData+" 从:inputType ="+rawDataTypes.getInputType()+",fieldType = "+rawDataTypes.getFieldType()+",digitNum="+rawDataTypes.getDigitNum()+",length="+rawDataTypes.getLength()+" 转换到目录类型 :inputType ="+targetDataType.getInputType()+",fieldType = "+targetDataType.getFieldType()+",digitNum="+targetDataType.getDigitNum()+",length="+targetDataType.getLength()+"转换结果为 "+data;
			LOGGER.warn(msg);
		}
	}

	private static final Log LOGGER = CtpLogFactory.getLog(MagicProviderDefaultConvertor.class);


	public MagicConvertor getMc() {
		return mc;
	}

	private void setMc(MagicConvertor mc) {
		this.mc = mc;
	}
}
