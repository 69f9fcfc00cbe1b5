/*
 * Runs the mobile package build for a list of templates off the caller's thread, handing the whole
 * list to CAPBuildM3Util.buildCAPTemplate in a single call.
 */
package com.rentedex.cap4.template.thread;

import com.rentedex.cap4.template.util.CAPBuildM3Util;
import com.rentedex.cap4.template.vo.CAPBuildTemplateVO;
import com.rentedex.ctp.common.log.CtpLogFactory;

import java.util.List;

import org.apache.commons.logging.Log;

public class CAPBuildMobileTemplatePackageThread extends Thread {
    private static final Log logger = CtpLogFactory.getLog(CAPBuildMobileTemplatePackageThread.class);
    private List<CAPBuildTemplateVO> waitBuildTemplates;

    public CAPBuildMobileTemplatePackageThread(List<CAPBuildTemplateVO> waitBuildTemplates) {
        this.waitBuildTemplates = waitBuildTemplates;
    }

    @Override
    public void run() {
        // A null or empty list is logged and nothing is built.
        if (waitBuildTemplates == null || waitBuildTemplates.isEmpty()) {
            logger.error("thread build cap package templates is null");
            return;
        }
        logger.info("thread build cap package. templates : " + waitBuildTemplates.toString());
        CAPBuildM3Util.buildCAPTemplate(this.waitBuildTemplates, null);
    }
}
