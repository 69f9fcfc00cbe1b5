package com.rentedex.cap4.form.util;

import java.util.ArrayList;
import java.util.List;

public class FormDesignUtil {

    private List<BusinessModuleExportManager> businessModuleExportManager = new ArrayList<BusinessModuleExportManager>();
    private List<BusinessFormExportManager> exportManagerList = new ArrayList<BusinessFormExportManager>();

    public List<BusinessModuleExportManager> getBusinessModuleExportManager() {
        return businessModuleExportManager;
    }

    public void setBusinessModuleExportManager(List<BusinessModuleExportManager> businessModuleExportManager) {
        this.businessModuleExportManager = businessModuleExportManager;
    }

    public List<BusinessFormExportManager> getExportManagerList() {
        return exportManagerList;
    }

    public void setExportManagerList(List<BusinessFormExportManager> exportManagerList) {
        this.exportManagerList = exportManagerList;
    }
}
