/* Stand-in for the platform's file upload (/fileUpload.do), served by the stand-in host: only the parts the module's
 * callers rely on. A POST of one multipart file stores it through the file manager (its ctp_file row and the file
 * under the base folder) and answers {"fileId","createDate" (yyyy-MM-dd)}; method=showRTE&fileId= (with the
 * createDate of its links, when given) answers the stored file's bytes, and method=download&fileId=&createDate=
 * answers them as a download under the link's filename. */
package com.rentedex.ctp.boot;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.io.FileUtils;
import org.springframework.context.ApplicationContext;

import com.alibaba.fastjson.JSON;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.manager.FileManager;
import com.rentedex.ctp.common.po.filemanager.V3XFile;

final class FileUploadServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private final transient ApplicationContext spring;

    FileUploadServlet(ApplicationContext spring) {
        this.spring = spring;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String fileId = req.getParameter("fileId");
        String method = req.getParameter("method");
        if (!"showRTE".equals(method) && !"download".equals(method) || fileId == null || !fileId.matches("-?\\d+")) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "nothing here");
            return;
        }
        String createDate = req.getParameter("createDate");
        File file;
        V3XFile meta;
        try {
            file = files().getFile(Long.valueOf(fileId), createDate == null || createDate.isEmpty() ? new Date()
                    : new SimpleDateFormat(DATE_FORMAT).parse(createDate));
            meta = files().getV3XFile(Long.valueOf(fileId));
        } catch (BusinessException | ParseException e) {
            throw new IOException(e);
        }
        if (file == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "no stored file " + fileId);
            return;
        }
        String type = meta == null ? null : getServletContext().getMimeType(meta.getFilename());
        resp.setContentType(type == null ? "application/octet-stream" : type);
        if ("download".equals(method)) {
            resp.setHeader("Content-Disposition", "attachment; filename*=UTF-8''"
                    + URLEncoder.encode(req.getParameter("filename"), "UTF-8").replace("+", "%20"));
        }
        resp.setContentLengthLong(file.length());
        FileUtils.copyFile(file, resp.getOutputStream());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        Part upload = null;
        for (Part part : req.getParts()) {
            if (part.getSubmittedFileName() != null) {
                upload = part;
                break;
            }
        }
        if (upload == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "no file");
            return;
        }
        File temp = File.createTempFile("upload", null);
        try (InputStream in = upload.getInputStream()) {
            FileUtils.copyInputStreamToFile(in, temp);
            V3XFile stored = files().save(temp, ApplicationCategoryEnum.global,
                    new File(upload.getSubmittedFileName()).getName(), new Date(), true);
            Map<String, Object> answer = new HashMap<String, Object>();
            answer.put("fileId", String.valueOf(stored.getId()));
            answer.put("createDate", new SimpleDateFormat(DATE_FORMAT).format(stored.getCreateDate()));
            resp.setContentType("application/json;charset=UTF-8");
            resp.getWriter().write(JSON.toJSONString(answer));
        } catch (BusinessException e) {
            throw new ServletException(e);
        } finally {
            FileUtils.deleteQuietly(temp);
        }
    }

    private FileManager files() {
        return spring.getBean("fileManager", FileManager.class);
    }
}
