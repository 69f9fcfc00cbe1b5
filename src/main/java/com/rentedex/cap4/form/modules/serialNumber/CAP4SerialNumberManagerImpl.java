/*
 * Produces and tracks form serial numbers. getSerialCalValue finds the serial definition by
 * variable name within the form owner's account. It reuses any per-field, per-row value held on
 * the form data bean's "serialCalRecords" extra attribute, and draws a new number only when the
 * bean's "needProduceValue" attribute is "true". Drawing goes through getSerialNumberValue, which
 * advances the counter either through a stored procedure or through a lock-guarded read, increment
 * and update of form_serial_number, then formats the result with prefix, date part, padding and
 * suffix. Serial beans in the form cache manager are shared state and are replaced after each
 * advance.
 */
package com.rentedex.cap4.form.modules.serialNumber;

import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormAuthViewFieldBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldUtil;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.ctp.cap.api.manager.CAPFormManager;
import com.rentedex.ctp.cluster.notification.NotificationManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.lock.manager.LockManager;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.lock.Lock;
import com.rentedex.ctp.form.bean.FormSerialNumberBean;
import com.rentedex.ctp.form.modules.engin.base.serialNumber.SerialNumberDAO;
import com.rentedex.ctp.form.modules.serialNumber.SerialCalRecordManager;
import com.rentedex.ctp.form.modules.serialNumber.SerialNumberManager;
import com.rentedex.ctp.form.po.FormOwner;
import com.rentedex.ctp.form.po.FormSerialCalculateRecord;
import com.rentedex.ctp.form.po.FormSerialNumber;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.form.util.Enums;
import com.rentedex.ctp.util.Datetimes;
import com.rentedex.ctp.util.JDBCAgent;
import com.rentedex.ctp.util.StoredProcedureCaller;
import com.rentedex.ctp.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.logging.Log;

/**
 * The managers and DAO come in through the setters below and are dereferenced without null checks,
 * so every one of them must be injected before any method runs.
 */
public class CAP4SerialNumberManagerImpl implements CAP4SerialNumberManager {
	private static final Log logger = CtpLogFactory.getLog(CAP4SerialNumberManagerImpl.class);
	/**
	 * Ten zeros used as the source of leading zeros in combSerialValue; the padding width, digit
	 * minus value length, must stay within these ten characters for the substring call.
	 */
	public static final String PRESTIRNG = "0000000000";
	private SerialNumberDAO serialNumberDAO;
	private CAP4FormManager cap4FormManager;
	private CAP4FormCacheManager cap4FormCacheManager;
	private FormCacheManager formCacheManager;
	private LockManager lockManager;
	private CAPFormManager capFormManager;

	public void setCapFormManager(CAPFormManager capFormManager) {
		this.capFormManager = capFormManager;
	}

	/**
	 * 获取流水号运算属性所用到的流水号ID。
	 *
	 * @param formula 流水公式
	 * @throws BusinessException
	 */
	@Override
	public  String getSerialNumberIds4Formula(String formula)throws BusinessException{
		// An empty formula gives "", which getSerialNumber4FormBean splits into a single empty
		// entry and skips.
		if(StringUtil.checkNull(formula)){
			return "";
		}
		StringBuilder sb = new StringBuilder();
		Matcher m = FormFieldUtil.serialNumberPattern.matcher(formula);

		SerialNumberManager serialNumberManager = (SerialNumberManager)AppContext.getBean("serialNumberManager");
		while (m.find()) {
			String group = m.group();
			// Double quotes become single quotes so one split handles both quoting styles, e.g. a
			// match x"abc"y becomes x'abc'y, splits into [x, abc, y], and index 1 gives the name
			// abc; text must follow the closing quote for the length check to pass.
			group=group.replace("\"", "'");
			String serialName ="";
                       //用splite将group获取的字符串拆分成多个字符串的数组，对数组中分隔过的字符串进行判定，判定数组是否有值，判定其中是否有分隔符
			String[] arrayStr = group.split("'");
			if(arrayStr.length>2){
				serialName = arrayStr[1];
			}
			if(!"".equals(serialName)){
				FormSerialNumberBean serialBean = serialNumberManager.querySerialNumberByName(serialName);
				// The result is a comma-terminated list such as "101,205,"; an id whose text
				// already appears in the list is not appended again.
				if(null!=serialBean&&!sb.toString().contains(String.valueOf(serialBean.getId()))){
					sb.append(String.valueOf(serialBean.getId())).append(",");
				}
			}
		}
		return sb.toString();
	}
	/**
	 * 获取每个表单主表上设置的流水号属性
	 */
	@Override
	public  Set<Long> getSerialNumber4FormBean(FormBean fb) throws BusinessException {
		// Ids bound directly to view fields are collected first, then ids referenced by each
		// field's formula; the set drops duplicates across both sources.
		Set<Long> serialId = new HashSet<Long>();
		//主表上的结果
		for (FormAuthViewBean view : fb.getAllFormAuthViewBeans()) {
			for (FormAuthViewFieldBean field : view.getFormAuthorizationFieldList()) {
				Long sId = field.getSerialNumberId();
				if(sId!=null){
					serialId.add(sId);
				}
			}
		}
		for (FormFieldBean ffb : fb.getAllFieldBeans()) {
			if(null!=ffb.getFormulaData()&&!"".equals(ffb.getFormulaData())){
				String serialIds= getSerialNumberIds4Formula(ffb.getFormulaData());
				// The trailing comma leaves no empty last entry because split drops trailing
				// empties, and the empty check covers the [""] produced by an empty result.
				String[] arrayIds = serialIds.split(",");
				for(int i=0;i<arrayIds.length;i++){
					if(!"".equals(arrayIds[i])){
						serialId.add(Long.parseLong(arrayIds[i]));
					}
				}
			}
		}
		return serialId;
	}
	/**
	 * 计算指定流水，在表单指定主表或者子表中的流水值。
	 * 表单请求上下文session生命周期内。因为在一个触发过程中可能发生多次调用，为了性能提供缓存；否则每次计算时都要存储到数据库。
	 *
	 * @param serialName 流水变量名称
	 * @param fieldName 流水输入框的字段名
	 * @param dataId 主表数据ID
	 * @param formId 表单ID
	 * @param subId 记录ID，对于子表来说，记录不同所以流水值不同。
	 */
	@Override
	@SuppressWarnings("unchecked")
	public  String getSerialCalValue(String serialName, String fieldName,  Long dataId, Long formId, Long subId) throws Exception {
		FormSerialNumberBean serialNumberBean = querySerialNumberByFormInSys(serialName, formId);
		// serialId is 0 when no serial with this name exists in the form owner's account.
		long serialId=serialNumberBean==null ? 0L : serialNumberBean.getId();
		
		// The session copy of the master data is preferred; only when it is missing are the data
		// and its saved calculation records loaded from the database.
		FormDataMasterBean dataBean = cap4FormManager.getSessioMasterDataBean(dataId);
		List<FormSerialCalculateRecord> serialRecordList=null;
		//主表数据在session中找不到，在数据库查找
		if(dataBean==null){
			logger.info("生成流水号的时候表单数据在session中找不到，表单id："+formId + " 数据id："+dataId + ",在数据库中找。");
			dataBean=cap4FormManager.getDataMasterBeanById(dataId,cap4FormManager.getForm(formId, false),null);
			SerialCalRecordManager serialCalRecordManager = (SerialCalRecordManager)AppContext.getBean("serialCalRecordManager");
			serialRecordList = serialCalRecordManager.selectAllByFormData(formId, dataId);
		}else{
			serialRecordList=(List<FormSerialCalculateRecord>)dataBean.getExtraAttr("serialCalRecords");
		}
		// If neither the session nor the database yields the data, no number is produced and "" is
		// returned.
		if(dataBean==null){
			logger.info("生成流水号的时候表单缓存数据找不到，表单id："+formId + " 数据id："+dataId);
			return "";
		}
		FormSerialCalculateRecord serialCalRecord = null;
	    //只有缓存中有数据才来找记录。
		if(serialRecordList!=null){
			serialCalRecord = getSerialRecordFromCache(fieldName, serialId, serialRecordList, subId);
		} 
		
		//找到计算记录返回
		if(serialCalRecord!=null&&serialCalRecord.getValue()!=null&&!"".equals(serialCalRecord.getValue())){
			return serialCalRecord.getValue();
		}
		//表单调用流水号后会设置needProduceValue=true值，说明表单是新建或者重新编号表单。是编号轮值，反之为不产生轮值的调用，如流水号计算，生成公式计算，赋值公式等。
		String currentValue = "";
		// The flag is compared as the string "true", so a missing attribute or any other value
		// takes the non-producing branch.
		String needProduceValue = dataBean.getExtraAttr("needProduceValue")==null ? "" : dataBean.getExtraAttr("needProduceValue").toString();
		//编号 轮值表单
		if("true".equals(needProduceValue)){
			// This advances the counter. A record left with an empty value by an earlier
			// non-producing call is filled in place; otherwise a new record is added and the list
			// is put back, which matters when the list was just created.
			currentValue = getSerialNumberValue(serialId);
			//需要产生值，则应在获取流水号后马上放入缓存中
			if(serialCalRecord!=null){
				serialCalRecord.setValue(currentValue);
			}else{
				List<FormSerialCalculateRecord> resultList = mergerFormSerialCache(fieldName, dataId, serialId, formId, currentValue,serialRecordList,subId);
				dataBean.putExtraAttr("serialCalRecords", resultList);
			}
		//流水号计算  生成  赋值 公式 不产生轮值，流水号置为空，但是需要记录计算了。
		}else{
			// Non-producing calls store one empty-valued record so the calculation is recorded; a
			// later producing call then fills that same record instead of adding another.
			if(serialCalRecord==null){
				List<FormSerialCalculateRecord> resultList = mergerFormSerialCache(fieldName, dataId, serialId, formId, currentValue,serialRecordList,subId);
				dataBean.putExtraAttr("serialCalRecords", resultList);
			}
		}
		return currentValue;
	}
	
	@Override
	public FormSerialNumberBean querySerialNumberByFormInSys(String name, Long formId) throws BusinessException {
		// A null or empty name, or a form with no owner, yields null; otherwise the first cached
		// serial whose trimmed variable name matches and whose account equals the owner's
		// organization account is returned.
		if(name==null||"".equals(name)){
			return null;
		}
		FormOwner formOwner = cap4FormCacheManager.getFormOwner(formId);
		if(formOwner==null){
			return null;
		}
		FormSerialNumberBean returnValue = null;
		List<FormSerialNumberBean>  serialList = formCacheManager.getSerialNumberList() ;
		name = name.trim();
		if(null != serialList){
			for(FormSerialNumberBean fsnb : serialList){
				if(name.equals(fsnb.getVariableName()) && fsnb.getAccountId() == formOwner.getOrgAccountId().longValue()){
					returnValue = fsnb;
					break;
				}
			}
		}
		return returnValue;
	}
	
	/**
	 * Appends one new record to the given list, creating it when null, and returns that same list;
	 * a null subId is stored as 0.
	 */
	private List<FormSerialCalculateRecord> mergerFormSerialCache(String fieldName, Long dataId, long serialId, Long formId,
			String serialValue, List<FormSerialCalculateRecord> list,Long subId) {
		if(list==null){
			list=new ArrayList<FormSerialCalculateRecord>();
		}
		FormSerialCalculateRecord serialCalRecord = new FormSerialCalculateRecord();
		serialCalRecord.setIdIfNew();
		serialCalRecord.setFormId(formId);
		serialCalRecord.setFieldName(fieldName);
		serialCalRecord.setSerialId(serialId);
		serialCalRecord.setValue(serialValue);
		serialCalRecord.setCreateDate(new Date());
		serialCalRecord.setFormDataId(dataId);
		serialCalRecord.setFormSubId(subId==null ? 0L : subId.longValue());
		list.add(serialCalRecord);
		return list;
	}

	
	/**
	 * fieldName must not be null. Field name and serial id must both match; row ids are compared
	 * only when both are non-null, e.g. subId 7 skips a record with row 8 and takes one with row
	 * 7, while a null subId takes the first record for that field and serial whatever its row.
	 */
	private FormSerialCalculateRecord getSerialRecordFromCache(String fieldName, long serialId, List<FormSerialCalculateRecord> serialRecordList,Long subId) {
		FormSerialCalculateRecord serialCalRecord=null;
		for(FormSerialCalculateRecord serialRecord:serialRecordList){
			if(serialRecord==null||serialRecord.getSerialId()==null){
				continue;
			}
			if(fieldName.equals(serialRecord.getFieldName())&&serialId==serialRecord.getSerialId().longValue()) {
				if(subId!=null&&serialRecord.getFormSubId()!=null){
					if(subId.longValue()!=serialRecord.getFormSubId().longValue()){
						continue;
					}
				}
				serialCalRecord=serialRecord;
				break;
			}
		}
		return serialCalRecord;
	}

	/**
	 * 获取流水号下一个值.
	 *
	 * @param id
	 * @throws BusinessException
	 */
	@Override
	public  String getSerialNumberValue(long id) throws BusinessException {
		// The serial must be in the cache; otherwise "" is returned. capFormManager.isUseProc
		// selects the stored-procedure path or the lock-and-update path, and both advance the
		// counter because readOnly is false.
		FormSerialNumberBean fsnb = (FormSerialNumberBean) formCacheManager.getSerialNumber(id);
		if (fsnb != null) {
			//是否使用存储过程生成流水号
			boolean isUseProc = capFormManager.isUseProc();
			String currentValue;
			if (isUseProc) {
				currentValue = String.valueOf(getCurrenValue(id,false));
			}else{
				currentValue = String.valueOf(getCurrenValueByCache(id, false));
			}
			return combSerialValue(currentValue, fsnb);
		} else {
			logger.info("流水号在缓存中获取不到，id" + id);
		}
		return "";
	}
	
	
	
	/***
	 * 流水号重置
	 */
	@Override
	public  void resetSerialNumber(FormBean fb) throws BusinessException {
		// Each serial used by the form goes back to its minimum value or 1 and is written with
		// saveForceFlush; the cache bean for each id is dereferenced directly, so every id must be
		// present in the cache.
		if(fb!=null){
			Set<Long> serialIdList = getSerialNumber4FormBean(fb);
			for(Long serialId : serialIdList){
				FormSerialNumberBean serialBean = formCacheManager.getSerialNumber(serialId);
				if(serialBean.getMinValue()!=null){
					serialBean.setValue(serialBean.getMinValue());
				}else{
					serialBean.setValue(1L);
				}
				serialNumberDAO.saveForceFlush(serialBean.toFormSerialNumber());
			}
		}

	}


	/**
	 * 通过存储过程获取流水号值，并用数据库中的记录刷新缓存。
	 *
	 * @param id
	 * @param readOnly 只读模式不自增
	 * @throws BusinessException
	 */
	private  Long getCurrenValue(long id,boolean readOnly) throws BusinessException {
		// The procedure receives the id and 1 for read-only or 0 otherwise, and its result is cast
		// to Long; the row is then re-read and a new bean replaces the cached one so the cache
		// reflects what the procedure wrote. Any failure, including the not-found cases, is logged
		// and rethrown wrapped in a BusinessException.
		Long value=1L;
		try {
			FormSerialNumberBean serialBean = formCacheManager.getSerialNumber(id);
			if (null == serialBean) {
				throw new BusinessException("流水号在缓存中找不到，流水号id："+id);
			} else {
				value =(Long)StoredProcedureCaller.execute("{call proc_nextserialnumber(?,?,?)}",id,readOnly?1:0);
		    	FormSerialNumber formSerialNumber = serialNumberDAO.selectById(id);
		    	if(formSerialNumber == null){
		    		String eMsg="流水号在数据库中查询不到,流水号id："+id;
		    		logger.error(eMsg);
		    		throw new BusinessException(eMsg);
		    	}
		    	serialBean = new FormSerialNumberBean(formSerialNumber);
		    	formCacheManager.addFormSerialNumberBean(id, serialBean);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			logger.error("流水号("+id+")生成发生错误：" + e.getMessage(),e);
			throw new BusinessException(e);
		}
		return value;
	}
	
	/**
	 * Polls every 100 ms until no lock on (id, 1) is reported, then takes it for the current user;
	 * the finally block releases it even when the calculation fails. An interrupted sleep is only
	 * logged and polling continues.
	 */
	private  Long getCurrenValueByCache(long id,boolean readOnly) throws BusinessException {
		//lock
		Lock lock = lockManager.getLock(id, 1);
		while(lock!=null){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				logger.error("流水号生成线程休眠异常……",e);
			}
			lock = lockManager.getLock(id, 1);
		}
		lockManager.lock(AppContext.currentUserId(), id, 1);
		Long value=0L;
		try {
			FormSerialNumberBean serialBean = null;
			//集群未开启的情况下从缓存中查询
			if(!NotificationManager.getInstance().isEnabled()&& null != formCacheManager.getSerialNumber(id)){
				serialBean = (FormSerialNumberBean) formCacheManager.getSerialNumber(id);
			}else{
		        //从数据库中查询
		    	FormSerialNumber formSerialNumber = serialNumberDAO.selectById(id);
		    	if(formSerialNumber == null){
		    		throw new BusinessException("流水号已不存在！");
		    	}
		    	serialBean = new FormSerialNumberBean(formSerialNumber);
			}

			//判断流水号是否要重置
			checkIsReset(serialBean);
	        
			//当前流水值
			value= serialBean.getValue();
	        //readOnly，为只读模式，则不自增；意味着不继续赋新值
			if(!readOnly){
				Long currentValue = null;
		        int digit = serialBean.getDigit();
		        // 判断流水号是否达到最大值
		        if (value >= (Math.pow(10, digit) - 1)) {
		            // 如果达到最大值，判断最小值是否为空。不为空，则重置为最小值
		            Long minValue = serialBean.getMinValue();
		            if (minValue == null) {
		                // 最小值为空，重置为1
		                currentValue = (long) 1;
		            } else {
		                // 重置为最小值
		                currentValue = minValue;
		            }
		        } else {
		        	currentValue = value + 1;
		        }
		        //设置到下一个值
	        	serialBean.setValue(currentValue);
	        	// The new value and mark date are written with a raw JDBC update; write errors are
	        	// only logged, so the cache below is still updated and the method still returns
	        	// the value.
	        	try{
	        		Connection conn = JDBCAgent.getRawConnection();
	            	PreparedStatement st = null;
	        		try {
	        			st = conn.prepareStatement("update form_serial_number set VALUE=?,CURRENT_MARK_DATE=? where id=?");
	        			st.setLong(1, currentValue);
	        			st.setDate(2, new java.sql.Date(serialBean.getCurrentMarkDate().getTime()));
	        			st.setLong(3, id);
	        			st.execute();
	        		}catch (Exception e) {
	        			logger.error("流水号保存发生错误："+e.getMessage(),e);
	        		} finally{
	    				if(st!=null){
	    					st.close();
	    				}
	            		conn.close();
	            	}
	        	}catch (Exception e) {
	    			logger.error("流水号保存发生错误："+e.getMessage(),e);
	    		}
	        	//缓存添加流水号全局对象
	        	formCacheManager.addFormSerialNumberBean(id, serialBean);
			}
        } catch (Exception e) {
			logger.error("流水号计算发生错误："+e.getMessage(),e);
		}finally{
			//unlock 流水号
			lockManager.unlock(id, 1);
		}
        return value;
	}

	/**
	 * Output order is prefix, date part, text after the date, number, suffix. When fixLenShow is 0
	 * the number is appended as is; otherwise it is left-padded with zeros to digit places, e.g.
	 * prefix "A", timeDate 2 and digit 4 with value "7" give "A" + yyyyMM + "0007"; a value longer
	 * than digit gets no padding.
	 */
	private String combSerialValue(String serialValue, FormSerialNumberBean formSerialNumber) {
		StringBuilder str = new StringBuilder();
        // 流水号位数
        int digit = formSerialNumber.getDigit();
        if(formSerialNumber.getPrefix() != null){
        	str.append(formSerialNumber.getPrefix());
        }
        if(formSerialNumber.getTimeDate() != null){
        	str.append(getTimeDateValue(formSerialNumber.getTimeDate()));
        }
        if(formSerialNumber.getTextTimeBehind() != null){
        	str.append(formSerialNumber.getTextTimeBehind());
        }
        // 非补位，直接拼接
        if (null != formSerialNumber.getFixLenShow() && formSerialNumber.getFixLenShow() == 0) {
        	str.append(serialValue);
        } else {
        	//前导零按照位数前置
        	str.append(PRESTIRNG.substring(0, (digit - serialValue.length()) < 0 ? 0 : digit - serialValue.length()) + serialValue);
        }
        
        if(formSerialNumber.getSuffix() != null){
        	str.append(formSerialNumber.getSuffix());
        }
        return str.toString();
	}
	
	
	/**
	 * Flags 1, 2 and 3 give the current date as yyyy, yyyyMM and yyyyMMdd; any other flag gives
	 * "".
	 */
	private String getTimeDateValue(int flag) {
		String str = null;
		switch(flag){
		case 1:			//2012日期形式
			str=Datetimes.formatNoTimeZone(new Date(), "yyyy");
			break;
		case 2:			//201207日期形式
			str=Datetimes.formatNoTimeZone(new Date(), "yyyyMM");
			break;
		case 3:			//20120703日期形式
			str=Datetimes.formatNoTimeZone(new Date(), "yyyyMMdd");
			break;
		default:		//空字符串
			str = "";
			break;
		}
		return str;
	}
	
	 // 判断流水号是否要重置
    private void checkIsReset(FormSerialNumberBean serialBean) throws BusinessException
    {
    	// A missing mark date is set to now, so that call does not reset. The Year rule resets
    	// when the years differ, Month when year or month differs, Day when any of year, month or
    	// day differs; on reset the value becomes the minimum or 1 and the mark date becomes now.
    	if(serialBean!=null){
    		 // 获取当前时间
            Calendar current = Calendar.getInstance();
            // 当前年份
            int currentYear = current.get(Calendar.YEAR);
            // 当前月份
            int currentMonth = current.get(Calendar.MONTH) + 1;
            // 当前日
            int currentDay = current.get(Calendar.DAY_OF_MONTH);

            if(serialBean.getCurrentMarkDate() == null){
            	serialBean.setCurrentMarkDate(new Date());
            }
            // 当前流水号最大重置日期
            Date markDate = serialBean.getCurrentMarkDate();
            Calendar mark = Calendar.getInstance();
            mark.setTime(markDate);
            // 当前流水号最大重置日期的年份
            int markYear = mark.get(Calendar.YEAR);
            // 当前流水号最大重置日期的月份
            int markMonth = mark.get(Calendar.MONTH) + 1;
            // 当前流水号最大重置日期的日
            int markDay = mark.get(Calendar.DAY_OF_MONTH);
            
            int rule = serialBean.getRuleReset();
            boolean resetFlag = false;
            if ((rule == Integer.parseInt(Enums.SerialNumberResetRule.Year.getKey())) && markYear != currentYear)
            {
                // 当前年与重置日期的年不同，重置值
                resetFlag = true;
            }
            else if ((rule == Integer.parseInt(Enums.SerialNumberResetRule.Month.getKey())) && (markYear != currentYear || markMonth != currentMonth))
            {
                // 当前月与重置日期的月不同，重置值
                resetFlag = true;
            }
            else if ((rule == Integer.parseInt(Enums.SerialNumberResetRule.Day.getKey())) && (markYear != currentYear || markMonth != currentMonth || markDay != currentDay))
            {
                // 当前天与重置日期的天不同，重置值
                resetFlag = true;
            }
            if(resetFlag){
            	if(serialBean.getMinValue() != null){
            		serialBean.setValue(serialBean.getMinValue());
            	}else{
            		serialBean.setValue(1L);
            	}
            	serialBean.setCurrentMarkDate(new Date());
            }
    	}
       
    }
    
    /***
	 * 根据流水号取得流水值，用于表单呈现
	 */
    @Override
	public  String getSerialNumber(FormAuthViewFieldBean formAuthViewFieldBean) throws BusinessException {
		
		// Only fields whose default value is a serial number produce a value; the default value is
		// parsed as the serial id, a parse failure is logged and leaves id 0, and the lookup
		// advances the counter like any other draw.
		if(formAuthViewFieldBean.isSerialNumberDefaultValue()){
			Long serialId = 0L;
			try {
				serialId = Long.parseLong(formAuthViewFieldBean.getDefaultValue());
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
			}
			return getSerialNumberValue(serialId);
		}
			
		return "";
	}
	public SerialNumberDAO getSerialNumberDAO() {
		return serialNumberDAO;
	}
	public void setSerialNumberDAO(SerialNumberDAO serialNumberDAO) {
		this.serialNumberDAO = serialNumberDAO;
	}
	public LockManager getLockManager() {
		return lockManager;
	}
	public void setLockManager(LockManager lockManager) {
		this.lockManager = lockManager;
	}

	public CAP4FormManager getCap4FormManager() {
		return cap4FormManager;
	}

	public void setCap4FormManager(CAP4FormManager cap4FormManager) {
		this.cap4FormManager = cap4FormManager;
	}

	public CAP4FormCacheManager getCap4FormCacheManager() {
		return cap4FormCacheManager;
	}

	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}
	public FormCacheManager getFormCacheManager() {
		return formCacheManager;
	}
	public void setFormCacheManager(FormCacheManager formCacheManager) {
		this.formCacheManager = formCacheManager;
	}

}
