/* Stand-in for the platform's watermark helper: only the members this module calls. */
package com.rentedex.v3x.system.util;

import java.util.HashMap;
import java.util.Map;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.v3x.system.manager.WaterMarkSettingManager;

public class WaterMarkUtil {

    /**
     * Puts the system watermark settings into the map: "waterMarkEnable" ("true"/"false") and "waterMarkInfo" with
     * the "pc" (formPc, printPc) and "m" (formM, printM) switches.
     */
    public static void getWaterMarkSetings(Map<String, Object> settings) {
        WaterMarkSettingManager manager = (WaterMarkSettingManager) AppContext.getBean("waterMarkSettingManager");
        settings.put("waterMarkEnable", String.valueOf(manager.isEnabled()));
        Map<String, Map<String, Object>> info = new HashMap<String, Map<String, Object>>();
        Map<String, Object> pc = new HashMap<String, Object>();
        pc.put("formPc", manager.getSwitch("formPc"));
        pc.put("printPc", manager.getSwitch("printPc"));
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("formM", manager.getSwitch("formM"));
        m.put("printM", manager.getSwitch("printM"));
        info.put("pc", pc);
        info.put("m", m);
        settings.put("waterMarkInfo", info);
    }
}
