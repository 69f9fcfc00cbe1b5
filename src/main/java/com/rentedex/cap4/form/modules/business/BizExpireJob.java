/*
 * Runs as a Quartz job that reminds owners when their apps are about to expire. It walks the
 * business app configs held in the cache and picks those that are enabled and whose remaining days
 * match one of the reminder marks. For each of those it sends a system message to the owner. The
 * database count is only logged and plays no part in the selection. A failure on one app is logged
 * and the loop moves on; anything thrown outside the loop is caught as a Throwable, so execute
 * never throws.
 */
package com.rentedex.cap4.form.modules.business;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.quartz.QuartzJob;
import com.rentedex.ctp.common.usermessage.MessageContent;
import com.rentedex.ctp.common.usermessage.MessageReceiver;
import com.rentedex.ctp.common.usermessage.UserMessageManager;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * 应用到期提醒：在到期前30/10/5/2/1天向应用所有者发送系统消息。
 */
public class BizExpireJob implements QuartzJob {

    private final Log logger = CtpLogFactory.getLog(BizExpireJob.class);
    public static String JOB_GROUP_NAME = "bizExpireGroup";
    public static String JOB_NAME = "bizExpireJob";

    /**
     * Days are matched as strings: getExpDates() + "" turns 10 into "10", which is in the list,
     * while 7 gives "7" and null gives "null", so neither sends a message.
     */
    public static String[] REMIND_EXP_DATES = { "30", "10", "5", "2", "1" };

    private BusinessManager businessManager4;
    private UserMessageManager userMessageManager;
    private BusinessDAO businessDAO4;

    /**
     * Each getter fetches its bean from AppContext by name on first use and keeps it, unless a
     * setter has already supplied one.
     */
    public BusinessManager getBusinessManager4() {
        if (businessManager4 == null)
            businessManager4 = (BusinessManager) AppContext.getBean("businessManager4");
        return businessManager4;
    }

    public UserMessageManager getUserMessageManager() {
        if (userMessageManager == null)
            userMessageManager = (UserMessageManager) AppContext.getBean("userMessageManager");
        return userMessageManager;
    }

    public BusinessDAO getBusinessDAO4() {
        if (businessDAO4 == null) {
            businessDAO4 = (BusinessDAO) AppContext.getBean("businessDAO4");
        }
        return businessDAO4;
    }

    public void setBusinessDAO4(BusinessDAO businessDAO4) {
        this.businessDAO4 = businessDAO4;
    }

    public void setUserMessageManager(UserMessageManager userMessageManager) {
        this.userMessageManager = userMessageManager;
    }

    public void setBusinessManager4(BusinessManager businessManager4) {
        this.businessManager4 = businessManager4;
    }

    @Override
    public void execute(Map<String, String> map) {
        logger.info("应用到期提醒1----开始执行！");
        // The outer catch only handles failures outside the per-app loop, such as reading the
        // configs or the cache.
        try {
            //从数据库中获取的业务应用配置
            logger.info("CapBizConfig个数：" + getBusinessDAO4().getAllCtpBizConfig().size());
            //从内存中获取的业务应用配置
            logger.info("BizConfigInCache个数：" + getBusinessManager4().getAllBizConfigInCache().size());
            // The cache is read a second time here, so the count logged above and the list
            // iterated come from separate calls.
            for (BizConfigBean bizConfigBean : getBusinessManager4().getAllBizConfigInCache()) {
                logger.info("应用到期提醒2----" + bizConfigBean.getName() + "--" + bizConfigBean.getExpDates());
                // The per-app try keeps a failing send or a bad config from stopping reminders for
                // the remaining apps.
                try {
                    //应用只有启用后才会进行到期提醒
                    if (bizConfigBean.getUseFlag() != null && bizConfigBean.getUseFlag() == 1 && Arrays.asList(REMIND_EXP_DATES).contains(bizConfigBean.getExpDates() + "")) {
                        // With a name of "CRM" and 5 days left, the text reads 应用《CRM》将于5天后到期!.
                        String message = "应用《" + bizConfigBean.getName() + "》将于" + bizConfigBean.getExpDates() + "天后到期!";
                        this.getUserMessageManager().sendSystemMessage(
                                MessageContent.get(message),
                                //设置消息类型为应用商城
                                ApplicationCategoryEnum.cap4biz, 2l,
                                MessageReceiver.get(-1L,
                                        //社区用户不能为空，设置成-1
                                        bizConfigBean.getOwnerId()),
                                new Object[0]);
                        logger.info("应用到期提醒3----" + bizConfigBean.getName() + "--" +bizConfigBean.getExpDates());
                    }
                } catch (Exception e) {
                    logger.error("应用到期提醒异常1----" + bizConfigBean.getName(), e);
                }
            }

        } catch (Throwable t) {
            logger.error("应用到期提醒异常2----", t);
        }
    }
}
