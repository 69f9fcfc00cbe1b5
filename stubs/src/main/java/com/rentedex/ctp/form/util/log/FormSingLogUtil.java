/* Stand-in for the platform's trigger failure log (one file per failure under <base folder>/formSingLog): only the
   members this module calls. */
package com.rentedex.ctp.form.util.log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.UUIDLong;

public class FormSingLogUtil {

    private static final FormSingLogUtil INSTANCE = new FormSingLogUtil();

    public static FormSingLogUtil getInstance() {
        return INSTANCE;
    }

    private File folder() {
        File f = new File(SystemEnvironment.getBaseFolder(), "formSingLog");
        if (!f.isDirectory()) {
            f.mkdirs();
        }
        return f;
    }

    /** Writes the failure (message and the trigger's context) to a new log file; its path. */
    public String saveLogForCap4(String errorMsg, Object context) {
        String day = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        File file = new File(folder(), day + "_" + UUIDLong.longUUID() + ".log");
        StringBuilder sb = new StringBuilder();
        sb.append(errorMsg == null ? "" : errorMsg).append(System.lineSeparator());
        if (context != null) {
            sb.append(context.toString()).append(System.lineSeparator());
        }
        try {
            FileUtils.writeStringToFile(file, sb.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
        return file.getAbsolutePath();
    }

    /**
     * One page of the failure logs, newest first, into the FlipInfo: maps of fileName, createDate and message. The
     * parameter "keyword" keeps only logs whose text contains it.
     */
    public FlipInfo getFormSingLogEntityList(FlipInfo fi, Map<String, Object> params) throws BusinessException {
        File[] files = folder().listFiles((dir, name) -> name.endsWith(".log"));
        List<File> list = files == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
        list.sort(Comparator.comparing(File::getName).reversed());
        String keyword = params == null || params.get("keyword") == null ? null : String.valueOf(params.get("keyword"));
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        try {
            for (File f : list) {
                String text = FileUtils.readFileToString(f, StandardCharsets.UTF_8);
                if (keyword != null && !keyword.isEmpty() && !text.contains(keyword)) {
                    continue;
                }
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                row.put("fileName", f.getName());
                row.put("createDate", new Date(f.lastModified()));
                row.put("message", text);
                rows.add(row);
            }
        } catch (IOException e) {
            throw new BusinessException("读取触发失败日志出错：" + e.getMessage(), e);
        }
        fi.setTotal(rows.size());
        int size = fi.getSize() <= 0 ? rows.size() : fi.getSize();
        int from = Math.min(rows.size(), Math.max(0, (Math.max(1, fi.getPage()) - 1) * size));
        fi.setData(new ArrayList<Map<String, Object>>(rows.subList(from, Math.min(rows.size(), from + size))));
        return fi;
    }
}
